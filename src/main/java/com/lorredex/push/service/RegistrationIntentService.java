/*
 * Gets the GCM token on demand and uses it in two ways. onHandleIntent posts it on the EventBus,
 * while subscribe and unsubscribe fetch it again on a shared pool thread to join or leave a
 * channel's GCM topic. No token is cached, so each of these calls fetches its own. Network
 * failures are logged rather than thrown.
 */
package com.lorredex.push.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorredex.push.AdpPushClient;
import com.lorredex.push.TokenHolder;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * Gets this device's GCM token for the app's sender id and posts it on the bus as a TokenHolder,
 * with a null token when none can be had, so that registration goes on either way.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The TokenHolder is posted even when fetchToken gave null, so listeners must accept a
        // null token.
        EventBus.getDefault().post(new TokenHolder(fetchToken(this)));
    }

    private static String fetchToken(Context context) {
        try {
            // Only IOException is turned into a null token; any other exception from getToken or
            // from AdpPushClient.get propagates to the caller.
            return InstanceID.getInstance(context).getToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            Log.w(TAG, "No GCM token: " + e.getMessage());
            return null;
        }
    }

    /**
     * The GCM topic of a public channel "x" or "public/x" is "/topics/x".
     */
    private static String topic(String channel) {
        // "public/news" and "news" both map to "/topics/news". channel must not be null, or
        // startsWith throws.
        return "/topics/" + (channel.startsWith("public/") ? channel.substring("public/".length()) : channel);
    }

    public static void subscribe(String channel, Context context) {
        changeTopic(channel, context, true);
    }

    public static void unsubscribe(String channel, Context context) {
        changeTopic(channel, context, false);
    }

    private static void changeTopic(final String channel, final Context context, final boolean subscribe) {
        // Token fetching and GcmPubSub calls go over the network, so they run on AsyncTask's pool.
        // The caller returns at once and learns of the outcome only through the log.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String token = fetchToken(context);
                try {
                    // Without a token there is nothing to subscribe with, so the change is
                    // dropped; fetchToken has already logged why.
                    if (token == null)
                        return;
                    if (subscribe)
                        GcmPubSub.getInstance(context).subscribe(token, topic(channel), null);
                    else
                        GcmPubSub.getInstance(context).unsubscribe(token, topic(channel));
                } catch (IOException e) {
                    Log.w(TAG, "Couldn't change GCM topic " + channel, e);
                }
            }
        });
    }
}
