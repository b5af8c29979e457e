/*
 * Event posted through AdpPushClient when the location client connects.
 */
package com.lorredex.push.location;

public enum LocationEvent {
    CONNECTED
}
