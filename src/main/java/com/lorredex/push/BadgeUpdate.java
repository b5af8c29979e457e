package com.lorredex.push;

/**
 * Posted on the event bus whenever the badge number is set.
 */
public final class BadgeUpdate {

    private final int badge;

    /**
     * Carries the number as set; no range check is made.
     */
    public BadgeUpdate(int badge) {
        this.badge = badge;
    }

    public final int getBadge() {
        return badge;
    }
}
