/*
 * Event posted through AdpPushClient when a location run ends.
 */
package com.lorredex.push.location;

public enum LocationMode {
    TRACKING_STOPPED
}
