/*
 * Reads the Play install referrer once and hands it to a callback, retrying a limited number of
 * times on failures. Construction schedules startConnection on a timer thread at once. The client
 * then reports back through onInstallReferrerSetupFinished or
 * onInstallReferrerServiceDisconnected. These either deliver the referrer details and close, or go
 * through retryConnection, which schedules startConnection again after three seconds. The client,
 * read flag and retry count are shared between the timer thread and the listener callbacks, and
 * cancelling the timer ends the attempts.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallReferrerHelper implements InstallReferrerStateListener {

    private final Context context;
    private final InstallReferrerCallback callback;
    /**
     * Set only after the callback has received the referrer. It is checked before a new client is
     * built and before any retry.
     */
    private final AtomicBoolean referrerRead;
    private Timer timer = new Timer();
    /**
     * Number of delayed retries scheduled so far. retryConnection lets it reach 2 at most.
     */
    private int retryCount;

    private InstallReferrerClient referrerClient;

    public InstallReferrerHelper(Context context, InstallReferrerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.referrerRead = new AtomicBoolean(false);
        // A delay of 0 runs the first connection attempt on the timer's background thread rather
        // than inside the constructor.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startConnection();
            }
        }, 0);
        this.retryCount = 0;
    }

    public void startConnection() {
        // An existing client is restarted through reflection. Only if that throws is it closed and
        // a new client built.
        if (referrerClient != null) {
            try {
                ReflectionHelper.invokeMethod(referrerClient, "startConnection");
                return;
            } catch (Exception e) {
                // falls back to building a fresh client below
            }
        }

        closeReferrerClient();

        // After a successful read, a later timer task only closes the old client and stops here.
        if (referrerRead.get()) {
            return;
        }

        if (null == context) {
            return;
        }

        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    private void closeReferrerClient() {
        if (null == referrerClient) {
            return;
        }
        try {
            ReflectionHelper.invokeMethod(referrerClient, "endConnection");
        } catch (Exception e) {
            // the client is dropped either way
        }
        referrerClient = null;
    }


    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        boolean shouldRetry = false;
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                shouldRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                shouldRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                shouldRetry = true;
                break;
            // The details are read and delivered before the flag is set. A RemoteException leaves
            // the flag unset and leads to a retry.
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    String referrer = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                    callback.onInstallReferrerRead(referrer, referrerClickTime, appInstallTime);
                    referrerRead.set(true);
                } catch (RemoteException e) {
                    shouldRetry = true;
                }
                break;
            default:
                // unexpected response code: the connection is closed
        }

        // FEATURE_NOT_SUPPORTED, unknown codes and a successful read all end the work: the client
        // is closed and the timer stops.
        if (shouldRetry) {
            retryConnection();
        } else {
            closeReferrerClient();
            timer.cancel();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        retryConnection();
    }

    // At most two retries, three seconds apart
    private void retryConnection() {
        if (referrerRead.get()) {
            closeReferrerClient();
            timer.cancel();
            return;
        }

        // With retryCount at 0 or 1 a retry is scheduled. At 2, 2+1 exceeds 2, so the helper gives
        // up after two retries.
        if (retryCount + 1 > 2) {
            closeReferrerClient();
            timer.cancel();
            return;
        }

        retryCount++;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startConnection();
            }
        }, 3000L);
    }
}
