package com.lorredex.push.location;

/**
 * Maps one to one onto the fused provider priorities in LocationManager.startLocationUpdates.
 */
public enum LocationAccuracy {
    /**
     * Represents the most accurate location.
     */
    HIGH,

    /**
     * Represents a good accuracy that has a balance between power consumption and accuracy.
     */
    MEDIUM,
    /**
     * Represents a low power accuracy.
     */
    LOW,
    /**
     * Represents the lowest accuracy, using no power of its own.
     */
    LOWEST
}
