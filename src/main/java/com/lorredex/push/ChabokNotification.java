/*
 * Holds what a notification shows and where it came from. The message constructor copies the id,
 * alert title and body, and also keeps the message itself, its track id, and its channel as the
 * topic name. The extras constructor leaves those three null for the setters to fill. Only the
 * track id, topic name, sound and alert flag can change after construction.
 */
package com.lorredex.push;

import android.os.Bundle;

/**
 * A notification about to be shown: from a GCM message (its extras) or from a received PushMessage.
 */
public class ChabokNotification {

    private final String id;
    private final String title;
    private final String text;
    private final int badge;
    private final Bundle extras;
    private PushMessage message;
    private String trackId;
    private String topicName;
    private String sound;
    /**
     * Starts true, so a notification alerts unless setAlert(false) is called.
     */
    private boolean alert = true;

    public ChabokNotification(PushMessage message, int badge) {
        // Delegates with null extras, so getExtras returns null for any notification built from a
        // message.
        this(message.getId(), message.getAlertTitle(), message.getBody(), badge, null);
        this.message = message;
        this.trackId = message.getTrackId();
        this.topicName = message.getChannel();
    }

    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.badge = badge;
        this.extras = extras;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBadge() {
        return badge;
    }

    public Bundle getExtras() {
        return extras;
    }

    public PushMessage getMessage() {
        return message;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
