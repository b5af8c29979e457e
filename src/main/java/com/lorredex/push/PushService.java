/*
 * Android service that hosts the push connection. onCreate wires the PushConnection singleton to
 * system services, receivers, the event bus and a cached data set. onStartCommand maps intent
 * actions to start, restart, keep-alive, reconnect, disconnect and stop. Other code starts the
 * service through performAction, which puts an action string into an explicit intent.
 * AdpPushClient.shouldBeSticky decides whether the platform recreates the service after it is
 * killed.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.List;
import java.util.Set;

public class PushService extends Service {
    private static final String TAG = PushService.class.getName();

    public static void performAction(Context context, String action) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Scans running services for this class name, so the answer covers only what the platform
     * still reports to this app.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushConnection instance = PushConnection.getInstance(this);
        instance.initialize();
        instance.wifiManager = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
        instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);
        instance.resetState();
        instance.cancelReconnect();
        // Restores the string set saved under dataCache into the static PushConnection.dataCache.
        Set stringSet = instance.getPreferences().getStringSet("dataCache", null);
        if (stringSet != null) {
            PushConnection.dataCache.addAll(stringSet);
        }
        instance.eventBus.register(instance);
        instance.handler = instance.new ConnectionHandler<>(instance);
        // The network receiver registers itself when constructed, so it is created only while none
        // exists.
        if (instance.networkReceiver == null) {
            instance.networkReceiver = new NetworkConnectionIntentReceiver(instance.context, new ConnectivityChangeHandler(instance));
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // A new screen receiver is created and registered on every onCreate.
        instance.screenReceiver = new ScreenStateReceiver(instance);
        instance.context.registerReceiver(instance.screenReceiver, filter);
        // The broker connection is static and kept across service instances; it is created only
        // when absent.
        if (PushConnection.connection == null) {
            PushConnection.connection = instance.new BrokerConnection();
        }
        // Runs last, once the receivers, the handler and the broker connection exist.
        instance.onServiceCreated();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the platform sends when it recreates a sticky service, or an intent
        // without an action starts the connection.
        if (intent == null || intent.getAction() == null) {
            PushConnection.getInstance(this).start();
        } else {
            switch (intent.getAction()) {
                case "RESTART":
                    PushConnection connection = PushConnection.getInstance(this);
                    // RESTART does nothing without a network. Otherwise a connecting or connected
                    // client is disconnected first, then RestartTask runs on the shared thread
                    // pool.
                    if (NetworkUtils.isConnected(connection.context)) {
                        if (null != PushConnection.connection && (PushConnection.connection.isConnecting() || PushConnection.connection.isConnected())) {
                            PushConnection.connection.disconnectExistingClient();
                        }
                        connection.new RestartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    }
                    break;
                case "KEEP_ALIVE":
                    PushConnection conn = PushConnection.getInstance(this);
                    // Keep-alive runs only while connected.
                    if (PushConnection.connection.isConnected())
                        conn.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    break;
                case "START":
                    PushConnection.getInstance(this).start();
                    break;
                case "RECONNECT":
                    PushConnection.getInstance(this).reconnect();
                    break;
                case "DISCONNECT":
                    // DISCONNECT cancels any scheduled reconnect and resets state before dropping
                    // the client, and leaves the service itself running.
                    PushConnection.getInstance(this).cancelReconnect();
                    PushConnection.getInstance(this).resetState();
                    if (null != PushConnection.connection) {
                        PushConnection.connection.disconnectExistingClient();
                    }
                    break;
                case "STOP":
                // BackgroundTimeExceeded is handled exactly like STOP.
                case "BackgroundTimeExceeded":
                    PushConnection.getInstance(this).stop();
                    break;
                default:
                    break;
            }
        }
        // START_STICKY asks the platform to recreate the service after it is killed, which arrives
        // here with a null intent.
        return AdpPushClient.get().shouldBeSticky() ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the connection and dismisses the client before the default
        // handling runs.
        PushConnection.getInstance(this).stop();
        AdpPushClient.get().dismiss();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        PushConnection.getInstance(this).stop();
        AdpPushClient.get().dismiss();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the default handling runs; unlike onLowMemory, trim levels stop nothing.
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        PushConnection.getInstance(this).stop();
        super.onDestroy();
    }
}
