/*
 * Plain holder for a notification action: its kind, its identifier and its URL.
 */
package com.lorredex.push;

public class ChabokNotificationAction {
    public enum ActionType {
        Opened, Dismissed, ActionTaken;
    }

    public ActionType type;
    public String actionID;
    public String actionUrl;
}
