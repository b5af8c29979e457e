package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

/**
 * Stand-in for GCM's topic client (not served): checks the token and topic name as GCM does and
 * fails without Play services; there is no GCM server here to hold the subscription.
 */
public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * The extras are ignored here; GCM sends them with the subscription request.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        check(registrationToken, topic);
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        check(registrationToken, topic);
    }

    private void check(String registrationToken, String topic) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IllegalArgumentException("Invalid registration token");
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
