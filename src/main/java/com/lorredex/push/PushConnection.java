/*
 * Owns the single MQTT client to the push broker and keeps it connected, subscribed and fed. start
 * checks registration and network, then BrokerConnection.connect sets CONNECTING and queues
 * connectNow on a single worker thread. That worker builds a client from the stored preferences,
 * subscribes every wanted topic and flushes the offline cache. Every status change is posted on
 * the EventBus, and onEvent arms or cancels the keep-alive alarm for a given status. Failures and
 * lost connections close the client and, when a handler is set, queue a RECONNECT with a growing
 * delay. Incoming messages are deduplicated by id through dataCache, posted to the bus and, on
 * user channels, turned into notifications.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MQTT connection to the push broker, hosted by PushService. Topics live under
 * "app/<appId>/": a user's channel is "user/<userId>/<channel>" (public channels have the user
 * "public"), an event "event/<name>/<installationId>" and a tracked event
 * "track/<event>/<installationId>".
 */
public class PushConnection {
    public static final String TAG = PushConnection.class.getName();

    private static final int RECONNECT = 1;
    /**
     * Four minutes in milliseconds (4 * 60 * 1000 = 240000), used both as the first delay and as
     * the repeat interval of the keep-alive alarm.
     */
    private static final long KEEP_ALIVE_INTERVAL = 4 * 60 * 1000L;

    static PushConnection instance;
    /**
     * The broker connection, created by PushService; null while the service has not run.
     */
    static BrokerConnection connection;
    /**
     * Ids of the messages received so far, kept in the preferences as "dataCache".
     */
    static final Set<String> dataCache = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Counted as on until initialize reads PowerManager.
     */
    static boolean screenOn = true;

    /**
     * A single thread, so connectNow and the syncs queued by refreshSubscriptions run one after
     * another in submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    final Context context;
    final EventBus eventBus = EventBus.getDefault();
    String appId;
    WifiManager wifiManager;
    AlarmManager alarmManager;
    ConnectionHandler<PushConnection> handler;
    NetworkConnectionIntentReceiver networkReceiver;
    BroadcastReceiver screenReceiver;
    /**
     * Volatile because the worker writes it in connectNow and closeClient while other threads read
     * it in publish, the tasks and isConnected.
     */
    volatile MqttAsyncClient client;

    /**
     * Topics subscribed besides the stored channels (live channels and events), with their QoS.
     */
    private final Map<String, Integer> extraTopics = new ConcurrentHashMap<>();
    /**
     * Changed only through setStatus, which also posts each new value.
     */
    private volatile ConnectionStatus status = ConnectionStatus.NOT_INITIALIZED;
    /**
     * Counts failed attempts since the last success; it drives the backoff in scheduleReconnect
     * and is reset by a successful connectNow or by resetState.
     */
    private int retries;

    private PushConnection(Context context) {
        this.context = context;
        // appId is read again in initialize, so topic names follow the client's current app id
        // from then on.
        this.appId = AdpPushClient.get().getAppId();
    }

    public static synchronized PushConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PushConnection(context.getApplicationContext());
        }
        return instance;
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    static boolean isMessageReceived(String messageId) {
        // A null id never counts as received, so a message without an id is never dropped as a
        // duplicate.
        return messageId != null && dataCache.contains(messageId);
    }

    static boolean isDuplicate(String messageId) {
        return isMessageReceived(messageId);
    }

    void initialize() {
        appId = AdpPushClient.get().getAppId();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the screen is counted as on.
        screenOn = powerManager == null || powerManager.isInteractive();
    }

    void onServiceCreated() {
        Log.i(TAG, "Push service created, connection " + status);
    }

    SharedPreferences getPreferences() {
        return AdpPushClient.get().getSharedPreferences();
    }

    ConnectionStatus getStatus() {
        return status;
    }

    /**
     * True while the device has a network.
     */
    boolean isConnected() {
        return NetworkUtils.isConnected(context);
    }

    private boolean isBrokerConnected() {
        return connection != null && connection.isConnected();
    }

    void resetState() {
        retries = 0;
    }

    void cancelReconnect() {
        if (handler != null) {
            handler.removeMessages(RECONNECT);
        }
    }

    /**
     * Connects once registered, with a network, unless a connection is up or on its way.
     */
    void start() {
        // Returns quietly when PushService has not created the connection, or when one is up or
        // still connecting, so repeated calls never start a second client.
        if (connection == null || connection.isConnected() || connection.isConnecting())
            return;
        if (AdpPushClient.get().getInstallationId() == null) {
            Log.w(TAG, "Not registered yet, not connecting");
            return;
        }
        // Without a network, no retry is scheduled from here; a later start or reconnect must try
        // again.
        if (!isConnected())
            return;
        connection.connect();
    }

    void reconnect() {
        // Drops any pending RECONNECT so that the timer does not fire another attempt after this
        // one.
        cancelReconnect();
        start();
    }

    void stop() {
        cancelReconnect();
        if (connection != null) {
            connection.disconnectExistingClient();
        }
    }

    private void scheduleReconnect() {
        // With no handler or no network, no retry is queued at all.
        if (handler == null || !isConnected())
            return;
        // Doubles per failure and caps at 60 s: retries 0 to 5 give 1, 2, 4, 8, 16 and 32 s, and
        // from 6 on, 1<<6 = 64 is clamped to 60 s. The inner min also keeps the shift small
        // however high retries climbs.
        long delay = Math.min(1L << Math.min(retries++, 6), 60L) * 1000L;
        handler.sendEmptyMessageDelayed(RECONNECT, delay);
    }

    private void setStatus(ConnectionStatus newStatus) {
        status = newStatus;
        // Posted on every call, even when the status did not change.
        eventBus.post(newStatus);
    }

    /**
     * Keeps the connection alive through PushService's KEEP_ALIVE while connected.
     */
    public void onEvent(ConnectionStatus connectionStatus) {
        if (alarmManager == null)
            return;
        Intent intent = new Intent(context, PushService.class).setAction("KEEP_ALIVE");
        // The same request code and intent give an equal PendingIntent each time, so cancel finds
        // the alarm that was set on CONNECTED, and setRepeating replaces it rather than adding a
        // second one.
        PendingIntent keepAlive = PendingIntent.getService(context, 2, intent, 0);
        // Other statuses, such as CONNECTING or SOCKET_TIMEOUT, leave the alarm as it is.
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, keepAlive);
        } else if (connectionStatus == ConnectionStatus.DISCONNECTED) {
            alarmManager.cancel(keepAlive);
        }
    }

    String eventChannel(String name, String id) {
        return "app/" + appId + "/event/" + name + "/" + id;
    }

    private String userChannel(String user, String channel) {
        return "app/" + appId + "/user/" + user + "/" + channel;
    }

    /**
     * A channel in the new convention: "private/x" is the user's own channel x, "x" or "public/x"
     * the public channel x.
     */
    private String channelTopic(String channel) {
        // With user id u7, "private/news" becomes "app/<appId>/user/u7/news", while "news" and
        // "public/news" both become "app/<appId>/user/public/news".
        if (channel.startsWith("private/"))
            return userChannel(AdpPushClient.get().getUserId(), channel.substring("private/".length()));
        return userChannel("public", channel.startsWith("public/") ? channel.substring("public/".length()) : channel);
    }

    /**
     * Every topic that should be subscribed: the stored channels (in the old convention, where
     * "public/x" is public and "x" the user's own) and the extra topics.
     */
    private Map<String, Integer> wantedTopics() {
        Map<String, Integer> topics = new HashMap<>();
        // The default applies only when the key is absent; a stored empty set subscribes to no
        // channels.
        Set<String> channels = getPreferences().getStringSet("topics", Collections.singleton(PushConstants.DEFAULT_CHANNEL));
        for (String channel : channels) {
            // A stored "news" is the user's own channel, so it is prefixed with "private/" before
            // channelTopic, while "public/news" stays public; each channel gets QoS 1.
            topics.put(channel.startsWith("public/") ? channelTopic(channel) : channelTopic("private/" + channel), 1);
        }
        // Added last, so an extra topic with the same name overrides a stored channel's QoS 1;
        // e.g. a live subscription to a stored channel ends up with QoS 0.
        topics.putAll(extraTopics);
        return topics;
    }

    /**
     * Subscribes every wanted topic on the broker; subscribing again is harmless.
     */
    void syncSubscriptions() throws MqttException {
        Map<String, Integer> topics = wantedTopics();
        String[] names = topics.keySet().toArray(new String[0]);
        int[] qos = new int[names.length];
        for (int i = 0; i < names.length; i++)
            qos[i] = topics.get(names[i]);
        // An empty map skips the broker call but still clears the dirty flag.
        if (names.length > 0)
            client.subscribe(names, qos).waitForCompletion();
        // Cleared only after waitForCompletion returns, so an exception leaves subscriptionDirty
        // as it was.
        getPreferences().edit().remove("subscriptionDirty").apply();
    }

    static void refreshSubscriptions() {
        // Copied to a local so the runnable keeps the instance read here.
        final PushConnection connection = instance;
        if (connection == null || !connection.isBrokerConnected())
            return;
        // Runs on the worker, after any connect already queued there.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.syncSubscriptions();
                } catch (Exception e) {
                    Log.w(TAG, "Couldn't refresh subscriptions", e);
                }
            }
        });
    }

    /**
     * Not live: also subscribed again on every connection while stored in the client's topics.
     */
    void subscribeChannel(String channel, boolean live, Callback clbk) {
        String topic = channelTopic(channel);
        // Live channels are kept only in memory, with QoS 0, until unsubscribed; non-live ones are
        // resubscribed on reconnect only if they are in the stored topics.
        if (live)
            extraTopics.put(topic, 0);
        subscribeTopic(topic, clbk);
    }

    void unsubscribeChannel(String channel, Callback clbk) {
        unsubscribeTopic(channelTopic(channel), clbk);
    }

    void subscribeToEvent(String eventName, String installationId, boolean live, Callback callback) {
        String topic = eventChannel(eventName, installationId);
        // Events always go into extraTopics, with QoS 0 when live and 1 otherwise, so both kinds
        // are subscribed again on each connection.
        extraTopics.put(topic, live ? 0 : 1);
        subscribeTopic(topic, callback);
    }

    void unsubscribeEvent(String eventName, String installationId, Callback callback) {
        unsubscribeTopic(eventChannel(eventName, installationId), callback);
    }

    /**
     * The tasks run one at a time, so that no sync puts back a topic a later task took away. While
     * disconnected the subscription is made with the next connection.
     */
    private void subscribeTopic(String topic, Callback callback) {
        if (isBrokerConnected())
            new SubscribeTask(this, topic, callback).execute();
        else
            callback.onSuccess(false);
    }

    private void unsubscribeTopic(String topic, Callback callback) {
        // Removed before the broker call, so even if the unsubscribe fails, the next sync does not
        // add the topic back through extraTopics.
        extraTopics.remove(topic);
        if (isBrokerConnected())
            new UnsubscribeTask(this, topic, callback).execute();
        else
            callback.onSuccess(false);
    }

    /**
     * Sends to the recipient's channel, or the public channel when the message names no user.
     */
    void publish(PushMessage message, Callback clbk) {
        // E.g. a message with no user on channel "news" goes to "app/<appId>/user/public/news".
        String user = message.getUser() == null ? "public" : message.getUser();
        sendMessage(userChannel(user, message.getChannel()), message.toJson().toString(), message.isLive(), message.isStateful(), clbk);
    }

    /**
     * Live messages go at most once (QoS 0), others at least once (QoS 1); stateful ones are
     * retained by the broker. While disconnected a tracked event goes to the HTTP fallback and
     * anything else is kept in "offlineCache" until the next connection.
     */
    void sendMessage(String topic, final String payload, boolean live, boolean stateful, final Callback clbk) {
        if (!isBrokerConnected()) {
            // Kept before the failure callback, so the caller is told it failed while the message
            // still goes out on the next connection.
            keepUnsent(topic, payload, live, stateful);
            clbk.onFailure(new IllegalStateException("Not connected, the message is sent on the next connection"));
            return;
        }
        // Only events named clientEvent get a PublishDelivered bus event when the publish
        // succeeds.
        final boolean clientEvent = topic.contains("/event/clientEvent/");
        MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        message.setQos(live ? 0 : 1);
        message.setRetained(stateful);
        try {
            // Completion reaches clbk through the listener; errors thrown by publish itself go to
            // the catch instead.
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    clbk.onSuccess(true);
                    if (clientEvent)
                        post(payload, EventStatus.PublishDelivered);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    clbk.onFailure(e);
                }
            });
        } catch (Exception e) {
            clbk.onFailure(e);
        }
    }

    private void post(String json, EventStatus eventStatus) {
        try {
            eventBus.post(new CommunicateEvent(new JSONObject(json), eventStatus));
        } catch (JSONException e) {
            Log.w(TAG, "Not JSON: " + json, e);
        }
    }

    private void keepUnsent(String topic, String payload, boolean live, boolean stateful) {
        try {
            if (topic.contains("/track/")) {
                // A tracked event is not cached; it goes to the bus as {type: 2, topic, data}, and
                // a payload that is not JSON ends in the catch and is not kept.
                JSONObject event = new JSONObject().put("type", 2).put("topic", topic).put("data", new JSONObject(payload));
                post(event.toString(), EventStatus.NotConnectedToPushTrackEvent);
                return;
            }
            JSONObject entry = new JSONObject().put("topic", topic).put("payload", payload).put("live", live).put("stateful", stateful);
            // Locked so that two sends cannot read the same set and each write back only its own
            // entry.
            synchronized (this) {
                // Copied into a new HashSet because the set returned by getStringSet must not be
                // modified, and a new instance makes the editor store the change.
                Set<String> cached = new HashSet<>(getPreferences().getStringSet("offlineCache", Collections.<String>emptySet()));
                // Because the cache is a set, identical entries collapse: the same payload sent to
                // the same topic twice is kept once.
                cached.add(entry.toString());
                getPreferences().edit().putStringSet("offlineCache", cached).apply();
            }
        } catch (JSONException e) {
            Log.w(TAG, "Couldn't keep the message for " + topic, e);
        }
    }

    /**
     * Sends what was kept while disconnected; an event whose id went to the HTTP fallback is
     * dropped.
     */
    private void sendOfflineCache() {
        Set<String> cached;
        synchronized (this) {
            // Read and removed under the same lock as keepUnsent, so an entry added meanwhile
            // either lands in this batch or stays for the next.
            cached = getPreferences().getStringSet("offlineCache", null);
            getPreferences().edit().remove("offlineCache").apply();
        }
        if (cached == null)
            return;
        for (String kept : cached) {
            try {
                JSONObject entry = new JSONObject(kept);
                String payload = entry.getString("payload");
                // If the broker drops again partway through the loop, sendMessage puts the entry
                // back in offlineCache, so removing the cache first loses nothing.
                if (!PushEventHandler.getInstance().ignoreRetryPublishEvent(payload))
                    sendMessage(entry.getString("topic"), payload, entry.getBoolean("live"), entry.getBoolean("stateful"), new PublishCallback(this));
            } catch (JSONException e) {
                Log.w(TAG, "Dropped a kept message that is not JSON: " + kept, e);
            }
        }
    }

    /**
     * A message on a channel reaches the bus as a PushMessage and becomes a notification; one on
     * an event topic reaches the bus only, with the topic under "app/<appId>/" as its channel.
     * Messages already received are dropped.
     */
    private void onMessage(String topic, MqttMessage mqttMessage) throws JSONException {
        PushMessage message = PushMessage.fromJson(new JSONObject(new String(mqttMessage.getPayload(), StandardCharsets.UTF_8)));
        // A message whose id is already in dataCache, e.g. a QoS 1 redelivery, is dropped without
        // any event.
        if (isDuplicate(message.getId()))
            return;
        if (message.getId() != null) {
            dataCache.add(message.getId());
            // Stores a copy of the whole set under "dataCache" with each new id.
            getPreferences().edit().putStringSet("dataCache", new HashSet<>(dataCache)).apply();
        }
        message.setReceivedAt(System.currentTimeMillis());
        // With appId 42, a message on "app/42/event/delivery/x" gets the channel
        // "event/delivery/x" and reaches only the bus; one on "app/42/user/public/news" keeps its
        // own channel when it has one.
        boolean onChannel = topic.startsWith("app/" + appId + "/user/");
        if (!onChannel || message.getChannel() == null)
            message.setChannel(topic.substring(("app/" + appId + "/").length()));
        eventBus.post(message);
        if (onChannel)
            AdpPushClient.get().notifyNewMessage(message);
        // A delivery event is published for each received message that has an id, when the client
        // enables it.
        if (message.getId() != null && AdpPushClient.get().deliveryTopicEnabled())
            AdpPushClient.get().publishMessageEvent("delivery", message.getId());
    }

    /**
     * One client connection to the broker at a time.
     */
    class BrokerConnection implements MqttCallback {
        /**
         * Set before connect returns and cleared only in connectNow or disconnectExistingClient,
         * so start refuses a second connect in the meantime.
         */
        private volatile boolean connecting;

        boolean isConnected() {
            // Read once into a local, since closeClient can null the field between the check and
            // the call.
            MqttAsyncClient current = client;
            return current != null && current.isConnected();
        }

        boolean isConnecting() {
            return connecting;
        }

        void connect() {
            connecting = true;
            // Posted on the caller's thread before the work is queued.
            setStatus(ConnectionStatus.CONNECTING);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    connectNow();
                }
            });
        }

        /**
         * Broker host, port and TLS as AdpPushClient.initializeAdapter wrote them; user and
         * password as init stored them; the installation id is the client id.
         */
        private void connectNow() {
            AdpPushClient push = AdpPushClient.get();
            SharedPreferences preferences = getPreferences();
            String uri = (preferences.getBoolean("useSecure", true) ? "ssl://" : "tcp://")
                    + preferences.getString("host", PushConstants.serverHost) + preferences.getString("port", ":1880");
            try {
                // The installation id is the MQTT client id; MemoryPersistence keeps in-flight
                // state in memory only.
                MqttAsyncClient newClient = new MqttAsyncClient(uri, push.getInstallationId(), new MemoryPersistence());
                newClient.setCallback(this);
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(push.decrypt(preferences.getString("username", null)));
                options.setPassword(push.decrypt(preferences.getString("password", "")).toCharArray());
                // With a clean session the broker forgets subscriptions on disconnect, which is
                // why syncSubscriptions runs after every connect.
                options.setCleanSession(true);
                options.setConnectionTimeout(10);
                // Assigned before connecting, so syncSubscriptions, which uses the field,
                // subscribes on this client, and closeClient in the catch also closes it.
                client = newClient;
                newClient.connect(options).waitForCompletion();
                syncSubscriptions();
                connecting = false;
                retries = 0;
                // CONNECTED is set only after the subscriptions succeed; a failed sync counts as a
                // failed connection.
                setStatus(ConnectionStatus.CONNECTED);
            } catch (Exception e) {
                Log.w(TAG, "Couldn't connect to " + uri, e);
                // A client timeout, such as one caused by the 10 s connection timeout above,
                // becomes SOCKET_TIMEOUT; any other error becomes DISCONNECTED.
                boolean timedOut = e instanceof MqttException && ((MqttException) e).getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT;
                closeClient();
                connecting = false;
                setStatus(timedOut ? ConnectionStatus.SOCKET_TIMEOUT : ConnectionStatus.DISCONNECTED);
                scheduleReconnect();
                return;
            }
            // Runs only after CONNECTED, so the kept messages are published rather than cached
            // again.
            sendOfflineCache();
        }

        void disconnectExistingClient() {
            connecting = false;
            closeClient();
            setStatus(ConnectionStatus.DISCONNECTED);
        }

        private void closeClient() {
            MqttAsyncClient current = client;
            // Cleared before closing, so isConnected and publishers see no client while it shuts
            // down.
            client = null;
            if (current == null)
                return;
            try {
                if (current.isConnected())
                    current.disconnect(0).waitForCompletion(2000);
                current.close();
            } catch (MqttException e) {
                Log.w(TAG, "Couldn't close the client", e);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.w(TAG, "Connection lost", cause);
            closeClient();
            // Going to DISCONNECTED also cancels the keep-alive alarm through onEvent.
            setStatus(ConnectionStatus.DISCONNECTED);
            scheduleReconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // Errors are logged here, so one bad payload never propagates out of
                // messageArrived into Paho.
                onMessage(topic, message);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't handle a message on " + topic, e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Reconnects when RECONNECT comes due on the main looper.
     */
    class ConnectionHandler<T extends PushConnection> extends Handler {
        /**
         * A WeakReference, so a pending RECONNECT does not keep the connection object alive.
         */
        private final WeakReference<T> owner;

        ConnectionHandler(T owner) {
            // Uses the main looper, so reconnect and start run on the main thread while the
            // connect itself still goes to the worker.
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            T connection = owner.get();
            if (connection != null && message.what == RECONNECT)
                connection.reconnect();
        }
    }

    /**
     * Connects again, after PushService dropped the old connection.
     */
    class RestartTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // Runs start on an AsyncTask background thread, with all of start's checks.
            start();
            return null;
        }
    }

    /**
     * Pings the broker over the live connection.
     */
    class KeepAliveTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Reads the field once; with no client there is nothing to ping.
                MqttAsyncClient current = client;
                if (current != null)
                    current.checkPing(null, null);
            } catch (MqttException e) {
                Log.w(TAG, "Keep-alive failed", e);
            }
            return null;
        }
    }
}
