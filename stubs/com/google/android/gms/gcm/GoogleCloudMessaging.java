package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging's client (not served): the scope of GCM tokens.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
