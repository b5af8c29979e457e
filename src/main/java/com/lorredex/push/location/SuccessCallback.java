package com.lorredex.push.location;

/**
 * Told when a location services request succeeded.
 */
public interface SuccessCallback {
    /**
     * ResultHandler calls this only for a successful status.
     */
    void onSuccess();
}
