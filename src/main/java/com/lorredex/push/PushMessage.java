/*
 * Carries one push message between its JSON form and typed fields. fromJson builds an instance
 * from a received object, and toJson writes the fields back under the same key names. receivedAt
 * is the one field that is neither read from nor written to JSON; only code in this package can
 * set it, through its package-private setter.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message published to a user's channel, sent and received as JSON.
 */
public class PushMessage {

    private String id;
    private String body;
    private String user;
    private String channel;
    private long createdAt;
    private JSONObject data;
    private JSONObject notification;
    private String trackId;
    private boolean live;
    private boolean stateful;
    private boolean inApp;
    private long expireAt;
    private long receivedAt;
    private String alertTitle;
    private String alertText;

    /**
     * An absent string key reads as null rather than "", and a non-string value is turned into its
     * text, so an id sent as 42 reads as "42". Absent numbers read as 0 and absent booleans as
     * false.
     */
    public static PushMessage fromJson(JSONObject json) {
        PushMessage message = new PushMessage();
        message.id = json.optString("id", null);
        message.body = json.optString("body", null);
        message.user = json.optString("user", null);
        message.channel = json.optString("channel", null);
        message.createdAt = json.optLong("createdAt");
        // optJSONObject gives null both when the key is absent and when its value is not an
        // object, so data and notification may be null.
        message.data = json.optJSONObject("data");
        message.notification = json.optJSONObject("notification");
        message.trackId = json.optString("trackId", null);
        message.live = json.optBoolean("live");
        message.stateful = json.optBoolean("stateful");
        message.inApp = json.optBoolean("inApp");
        // A message without expireAt gets 0 here, the same value as one whose expireAt was sent as
        // 0.
        message.expireAt = json.optLong("expireAt");
        message.alertTitle = json.optString("alertTitle", null);
        message.alertText = json.optString("alertText", null);
        return message;
    }

    /**
     * org.json's put with a null value removes the key instead of storing it. Fields that are
     * null, such as a body that fromJson found absent, are therefore left out of the output rather
     * than written as JSON null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("body", body).put("user", user).put("channel", channel)
                    .put("createdAt", createdAt).put("data", data).put("notification", notification)
                    .put("trackId", trackId).put("live", live).put("stateful", stateful).put("inApp", inApp)
                    .put("expireAt", expireAt).put("alertTitle", alertTitle).put("alertText", alertText);
        } catch (JSONException e) {
            // Wraps the checked JSONException in an unchecked exception, so callers of toJson need
            // not declare or catch it.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getNotification() {
        return notification;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }

    public boolean isInApp() {
        return inApp;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    /**
     * Package-private, unlike the other setters, so the receive time is recorded only by code in
     * this package and never comes from JSON.
     */
    void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertText() {
        return alertText;
    }
}
