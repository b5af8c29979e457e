/*
 * Constants shared across the push package: the server host, channel names, a request code, and
 * intent extra keys for actions, dismissal and payload data.
 */
package com.lorredex.push;

public final class PushConstants {

    /**
     * This field is not final, so other code in the package can change the host at runtime.
     */
    static String serverHost = "messaging.example";

    public static final String DEFAULT_CHANNEL = "default";
    /**
     * Evaluates to "public/default".
     */
    public static final String PUBLIC_CHANNEL = "public/" + DEFAULT_CHANNEL;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;



    public static final String ACTION_ID = "CHABOK_ACTION_ID";
    public static final String ACTION_URL = "CHABOK_ACTION_URL";
    public static final String ACTION_TITLE = "CHABOK_ACTION_TITLE";
    public static final String CHABOK_ACTION_BUTTON = "CHABOK_ACTION_BUTTON";
    public static final String CHABOK_DISMISS_NOTIFICATION = "CHABOK_DISMISS_NOTIFICATION";
    public static final String CLICK_URL = "clickUrl";
    public static final String CHK_HAS_DATA = "CHK_HAS_DATA";
    public static final String CHK_USER_INFO = "CHK_USER_INFO";
    public static final String CHK_EVENT_PAYLOADS = "CHK_EVENT_PAYLOADS";
}
