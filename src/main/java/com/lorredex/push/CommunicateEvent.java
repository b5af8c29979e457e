/*
 * Pairs an event payload with its status so it can be posted on the event bus and handled by
 * PushEventHandler.
 */
package com.lorredex.push;

import org.json.JSONObject;

final class CommunicateEvent {
    public JSONObject data;
    public EventStatus status;

    public CommunicateEvent(JSONObject data, EventStatus status) {
        this.data = data;
        this.status = status;
    }
}
