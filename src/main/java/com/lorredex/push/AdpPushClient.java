/*
 * Acts as the single entry point of a push client SDK. init builds one shared instance, which
 * validates the credentials, saves them encrypted in shared preferences, picks the REST and broker
 * endpoints and watches the app's foreground and background transitions. Registration runs from
 * register or registerAsGuest through _register and doRegister onto a single-thread scheduler.
 * updateRegistration then starts RegistrationIntentService, whose token comes back on the EventBus
 * as a TokenHolder and is saved with device properties through RegistrationRequest. Publishing,
 * subscriptions, events, tracking and tags go to PushConnection or to Installation calls on the
 * RestAdapter. Most state lives in one preferences file, and the EventBus carries app-state and
 * connection events between these parts.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import rest.Installation;
import rest.SaveableModel;
import rest.Repository;
import rest.RestAdapter;

import json.JsonConverter;
import json.ModelMapper;

import remoting.RemoteAdapter;

import net.melsatia.CompletionCallback;
import net.melsatia.ObjectCallback;
import net.melsatia.RequestInterceptor;

import com.lorredex.push.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpPushClient {

    public static final String TAG = AdpPushClient.class.getName();
    public static final String SDK_VERSION = "2.16.0";
    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";
    /**
     * Manifest meta-data key read by isBadgeEnabled; the value "disable", in any letter case,
     * turns launcher badge counts off.
     */
    public static final String USE_BADGE_COUNT = "com.lorredex.push.client.BadgeCount";
    /**
     * Manifest meta-data key read by isAdvertisingIdEnabled; the value "disable", in any letter
     * case, stops the advertising id from being read.
     */
    public static final String ADVERTISING_ID_ENABLED = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";
    public static final int PUSH_NOTIFICATION_UPDATE = 2;
    /**
     * Preference keys for the launch counter and the last launch time, both written by
     * updateLaunchStats and read back for installation saves.
     */
    public static final String APPLICATION_LAUNCH = "AppLaunched";
    public static final String APPLICATION_LAUNCH_TS = "AppLaunchTs";
    /**
     * Preference key under which validateAndPopulate stores the handler activity's class name.
     */
    public static final String ACTIVITY_KEY = "MainActivityClassName";
    /**
     * Upper bound for retryRegistrationBackoff: once failed_tries passes 10, no further retry is
     * scheduled until _register sets the counter back to zero.
     */
    private static final int TOTAL_RETRIES = 10;

    /**
     * Static, and set from the context's package name on the first init just before the
     * constructor runs.
     */
    public static String packageName;
    /**
     * One thread runs both the delayed registration step from doRegister and the backoff retries,
     * so these tasks run one after another and never overlap.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set through setSticky. When true, shouldBeSticky returns true whatever the push-service
     * support; being static, it holds for the whole process.
     */
    private static boolean FORCE_STICKY = false;
    /**
     * Count of consecutive registration failures that drives retryRegistrationBackoff; it is
     * static and package-visible, and _register resets it to zero.
     */
    static int failed_tries = 0;
    /**
     * Ids of messages already shown as notifications: hasNotified checks it, addNotifiedMessage
     * adds to it and saves it under "notifs", and validateAndPopulate reloads it at start-up. It
     * is created with a capacity argument of 200.
     */
    private static Collection<String> notifs = new RingBuffer<>(200);


    /**
     * Instance of this class
     */
    private static AdpPushClient pushClientInstance = null;

    /**
     * Host-supplied handlers read by notifyNewMessage, getNotifActivityClass, notificationOpened
     * and prepareNotification. Being a HashSet, it stores a duplicate handler only once and has no
     * defined iteration order.
     */
    Set<NotificationHandler> handlers = new HashSet<>();

    /**
     * Carries the isReregister flag from updateRegistration across the asynchronous token round
     * trip to onEvent(TokenHolder), which passes it to saveInstallation and then clears it.
     */
    private boolean restartServiceState = false;

    private String senderId;
    private String appId;
    private String apiKey;

    private HashMap<String, Object> userInfo = new HashMap<>();

    /**
     * Subscribed topics in the stored naming: public channels keep their "public/" prefix and
     * private ones lose "private/". The array is always replaced as a whole, never edited in
     * place, and unregister resets it to just "default".
     */
    private String[] channels = {"default"};
    /**
     * Per-channel settings shaped as {channel: {sound, alert}}, loaded from and saved to the
     * "notificationSettings" preference as JSON text; null until something is set or loaded.
     */
    private JSONObject notificationSettings;
    private RestAdapter adapter;

    /**
     * registeredOnce makes the delayed task in doRegister stop early, and _register clears it.
     * registering blocks a second registration while one is under way.
     */
    boolean registeredOnce = false;
    boolean registering = false;
    /**
     * isNewInstall and isLaunched are sent with every installation save and every installation
     * update.
     */
    boolean isNewInstall = false;
    boolean isLaunched = false;

    private Context context;
    private Activity currentActivity;
    private Class activityClass;
    private String defaultTracker;
    /**
     * In-memory user id, set only by _register. doRegister, addTag and removeTag require it, while
     * getUserId reads the encrypted copy from preferences instead.
     */
    private String userId;
    private ForegroundManager foreground;

    /**
     * Defaults to true and is changed only through setSecure; it selects the HTTPS API URL and
     * broker port 4443 in initializeAdapter.
     */
    private boolean useSecure = true;
    /**
     * True from construction until the first foreground callback has recorded the launch and
     * started registration.
     */
    private boolean isFreshStart = false;
    /**
     * Overwritten from the "useDev" preference, which defaults to true, each time
     * initializeAdapter runs.
     */
    private boolean useDev = true;
    /**
     * Milliseconds since the epoch at the client's first run on this device, kept in the
     * "installDate" preference.
     */
    private long installDate;

    /**
     * -1 means "not set": getNotificationIcon then falls back to the app icon, and
     * getNotificationIconSilhouette falls back to getNotificationIcon.
     */
    private int notificationIcon = -1;
    private int notificationIconSilhouette = -1;
    EventBus eventBus = EventBus.getDefault();

    /**
     * Supplies queued event data, which saveInstallation and updateInstallation attach under
     * "eventData" when present.
     */
    private PushEventHandler communicateFallbackMachine = PushEventHandler.getInstance();

    /**
     * Tag that beforeSend adds to every request while a guest user id is stored.
     */
    private static final String GUEST_TAG = "CHABOK_GUEST";

    /**
     * Returns instance of Push Client
     *
     * @param context
     * @param handlerActivity
     * @param app_id
     * @param api_key
     * @return AdpPushClient single instance of AdpPushClient
     */
    public static AdpPushClient init(Context context, Class handlerActivity, String app_id, String api_key, String username, String password) {
        // Double-checked creation. The outer test skips the lock once an instance exists, and the
        // inner test stops a thread that waited on the lock from building a second one. Later
        // calls ignore all arguments and return the first instance, and INITIALIZED is posted only
        // once.
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    packageName = context.getPackageName();
                    pushClientInstance = new AdpPushClient(context, handlerActivity, app_id, api_key, username, password);
                    /* initialzed */
                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }
        return pushClientInstance;
    }

    /**
     * Throws IllegalStateException until init has created the instance.
     */
    public static synchronized AdpPushClient get() {
        if (pushClientInstance == null)
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to call AdpPushClient.init in your Application class onCreate(). Please see https://docs.example/android-setup");
        return pushClientInstance;
    }

    /**
     * Singleton constructor
     *
     * @param context
     * @param handlerActivity
     * @param app_id
     * @param api_key
     */
    private AdpPushClient(Context context, Class handlerActivity, String app_id, String api_key, String username, String password) {
        Log.i(TAG, "Creating a new AdpPushClient instance");

        try {
            // Loads and initializes the AsyncTask class on the thread that builds the client. Any
            // failure is swallowed, so construction continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        isFreshStart = true;
        // Must run first: it stores the context, and every preference read and encrypt call below
        // depends on it.
        validateAndPopulate(context, handlerActivity, app_id, api_key, username, password);

        // Registering this instance lets the public onEvent methods receive IntentHolder and
        // TokenHolder posts.
        eventBus.register(this);
        // The result is stored as "noGCM". isGCMSupported, and through it shouldBeSticky, reads
        // that flag on the next check and in the foreground listener, so this store has to come
        // first.
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        } else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        // PROTECTED_GRANT_NEEDED is posted only when the client runs sticky and the device maker
        // matches hasProtectedAppSupport.
        if (shouldBeSticky() && hasProtectedAppSupport()){
            eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
        }

        foreground = ForegroundManager.get(getApplicationContext());
        foreground.addListener(new AppListener() {
            @Override
            public void onBecameForeground(Class activityClass) {

                // Only the first foreground transition after construction counts a launch, posts
                // LAUNCH (plus INSTALL on a new install) and starts registration. isFreshStart is
                // then cleared, so later transitions skip this block.
                if (isFreshStart) {
                    updateLaunchStats();
                    eventBus.post(AppState.LAUNCH);

                    if (isNewInstall) {
                        eventBus.post(AppState.INSTALL);
                    }
                    doRegister();
                    isFreshStart = false;
                }
                if (isAutoResetBadge())
                    resetBadge();
                // PushService gets the START action on every foreground transition. In non-sticky
                // mode any pending background alarm is then cancelled.
                PushService.performAction(getApplicationContext(), "START");
                if (!shouldBeSticky()) {
                    resetBackgroundTimer();
                }
                eventBus.post(AppState.FOREGROUND);
            }

            @Override
            public void onBecameBackground() {
                // In non-sticky mode, going to the background arms the alarm from
                // startBackgroundTimer. Sticky mode leaves the service running without it.
                if (!shouldBeSticky()) {
                    startBackgroundTimer();
                }
                eventBus.post(AppState.BACKGROUND);
            }
        });

        // The cast fails when the context is not an Application. The exception is swallowed, and
        // currentActivity can then only be set through setCurrentActivity.
        try {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // The last resumed activity is what checkPlayServices uses for its dialog and
                    // getDeviceScreenResolution uses to read the display.
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } catch (Exception e) {

        }

        // Runs last because it needs appId and apiKey, which validateAndPopulate filled in.
        initializeAdapter();
    }

    /**
     * True while the id is held in the notified-message buffer, including ids reloaded from
     * preferences at start-up.
     */
    static boolean hasNotified(String s) {
        return notifs.contains(s);
    }

    private void initializeAdapter() {
        // Endpoints are chosen in four steps, each later step overriding the earlier ones. First
        // plain HTTP on port 80 with broker port 1880. Then HTTPS on 443 with a per-app subdomain
        // and broker 4443 when useSecure is set. Then the development host over HTTP when useDev
        // is set. Finally the development host over HTTPS when both are set. With the defaults
        // (both true) the last step wins.
        String url = "http://" + PushConstants.serverHost + ":80/api/";

        String host = PushConstants.serverHost;
        String brokerPort = ":1880";

        useDev = getSharedPreferences().getBoolean("useDev", true);

        if (useSecure) {
            String subdomain = "";
            // The subdomain is the app id up to the first "-demo", plus a dot: "shop-demo" and
            // "shop" both give "shop.". The listed app ids get no subdomain.
            if (appId.equalsIgnoreCase("chabok-demo") || appId.equalsIgnoreCase("adp-nms-push") || appId.equalsIgnoreCase("chabok-demo"))
                subdomain = "";
            else
                subdomain = appId.split("-demo")[0] + ".";
            url = "https://" + subdomain + PushConstants.serverHost + ":443/api/";
            host = subdomain + PushConstants.serverHost;
            brokerPort = ":4443";
        }

        if (useDev) {
            url = "http://sandbox.push.example:80/api/";
            host = "sandbox.push.example";
            brokerPort = ":1880";
        }

        if (useDev && useSecure) {
            url = "https://sandbox.push.example:443/api/";
            host = "sandbox.push.example";
            brokerPort = ":4443";
        }

        // Saves the broker host, port and secure flag to preferences; only the REST URL goes to
        // the adapter below.
        getSharedPreferences().edit()
                .putString("host", host)
                .putString("port", brokerPort)
                .putBoolean("useSecure", useSecure)
                .apply();

        // Each call replaces the adapter, so doRegister, setDevelopment and setSecure all switch
        // servers through here. The API key becomes the adapter's access token.
        adapter = new RestAdapter(getApplicationContext(), url);
        adapter.setAccessToken(apiKey);
    }

    /**
     * Validate params and set fields
     *
     * @param context
     * @param handlerActivity
     * @param app_id
     * @param api_key
     */
    private void validateAndPopulate(Context context, Class handlerActivity, String app_id, String api_key, String username, String password) {
        // The checks run in a fixed order and throw IllegalArgumentException on the first null.
        // The context is stored before anything else because getSharedPreferences and encrypt need
        // it.
        if (context == null)
            throw new IllegalArgumentException("No Context passed, PushClient needs your application context");
        this.context = context;

        if (handlerActivity == null)
            throw new IllegalArgumentException("No Handler Activity Class passed, PushClient needs a work on a activity");
        this.activityClass = handlerActivity;
        getSharedPreferences().edit().putString(ACTIVITY_KEY, getActivityClass().getName()).apply();

        if (username == null)
            throw new IllegalArgumentException("Please provide your username");
        // The credentials are saved only in encrypted form, and the plain values are not kept in
        // fields.
        username = encrypt(username);
        getSharedPreferences().edit().putString("username", username).apply();

        if (password == null)
            throw new IllegalArgumentException("Please provide your password");
        password = encrypt(password);
        getSharedPreferences().edit().putString("password", password).apply();

        if (app_id == null)
            throw new IllegalArgumentException("Pleas provide your application ID");

        // Splits "name/number": for example "shop/123456" gives appId "shop" and senderId
        // "123456". No slash, as in "shop", or more than one, as in "a/b/c", throws. The API key
        // is not checked.
        String[] parts = app_id.split("/");
        if (parts.length != 2)
            throw new IllegalArgumentException("Application ID should be in `app-name/number` format");

        appId = parts[0];
        this.apiKey = api_key;
        senderId = parts[1];

        getSharedPreferences().edit().putString("applicationId", encrypt(appId)).apply();

        getSharedPreferences().edit().putString("senderId", encrypt(senderId)).apply();

        // Restores the stored topics, falling back to the initial {"default"}, and copies them
        // into the channels array.
        Set<String> allTopics = getSharedPreferences().getStringSet("topics", new HashSet<>(Arrays.asList(channels)));
        channels = allTopics.toArray(new String[allTopics.size()]);

        String storedSettings = getSharedPreferences().getString("notificationSettings", null);
        if (storedSettings != null) {
            try {
                notificationSettings = new JSONObject(storedSettings);
            } catch (JSONException e) {
                // unreadable settings are left unset
            }
        }

        // Message ids notified in earlier runs are merged into the static buffer, so hasNotified
        // still knows them after a restart.
        Set<String> notifs = getSharedPreferences().getStringSet("notifs", null);
        if (notifs != null) {
            AdpPushClient.notifs.addAll(notifs);
        }

        // Counts as a new install until the installation flag has been stored in preferences.
        isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);
        installDate = getSharedPreferences().getLong("installDate", -1);
        // The first run stores the current time, so installDate stays fixed across later launches.
        if (installDate == -1) {
            long time = System.currentTimeMillis();
            getSharedPreferences().edit().putLong("installDate", time).apply();
            installDate = time;
        }
    }

    /**
     * Cancel the background Timer
     */
    private void resetBackgroundTimer() {
        // Cancelling works because getBackgroundIntent rebuilds an equal PendingIntent (same
        // service, action and request code 0), which AlarmManager matches to the one armed by
        // startBackgroundTimer.
        final AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(getBackgroundIntent());
    }

    /**
     * Start the background Timer
     */
    private void startBackgroundTimer() {
        final AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        // Fires 170000 ms (2 min 50 s) of elapsed real time after going to the background, waking
        // the device, and delivers the BackgroundTimeExceeded action to PushService.
        PendingIntent pi = getBackgroundIntent();
        // From KitKat on, set is inexact, so setExact keeps the delay precise; older releases
        // already fire exactly with set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000L, pi);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000L, pi);
        }
    }

    /**
     * Create background pending intent
     *
     * @return
     */
    private PendingIntent getBackgroundIntent() {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), PushService.class);
        i.setAction("BackgroundTimeExceeded");

        // With flags 0, a matching PendingIntent that already exists is reused, so repeated calls
        // return the same alarm target.
        return PendingIntent.getService(getApplicationContext(), 0, i, 0);
    }

    /**
     * Handle incoming GCM messages, ignored while in foreground
     *
     * @param i
     */


    public void onEvent(final IntentHolder i) {
        Log.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + i.getIntent().getExtras());

        if (isForeground()) {
            Log.w(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
            return;
        }

        // In the background, the message id is checked against the messages PushConnection has
        // already received. A NotificationInfo is then posted carrying that flag, so its receiver
        // can tell whether the live connection already delivered the message.
        isReceivedMessage(i.getIntent().getExtras().getString("messageId"), new Callback() {
            @Override
            public void onSuccess(Object o) {
                boolean isReceived = (boolean) o;
                eventBus.post(new NotificationInfo(AdpPushClient.this, i.getIntent(), true, isReceived));
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });

    }

    /**
     * This method is used to publish the message on the target user or channel or both. It should have user and channel information, as
     * passed user and channel in HashMap parameters had changed to a PushMessage object. Callback will be called on publish result.
     *
     * @param msg message which should have user or channel information with body
     * @param clbk
     */
    public void publish(PushMessage msg, Callback clbk) {
        // A slash in either the user or the channel fails the callback, and nothing is sent.
        // Unlike the other overloads, the message keeps whatever id and createdAt the caller set.
        if (msg.getUser().contains("/") || msg.getChannel().contains("/")) {
            clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushConnection.getInstance(getApplicationContext()).publish(msg, clbk);
    }

    /**
     * This method is used to publish the message on the target channel. Callback will be called on publish result.
     *
     * @param channel target channel name
     * @param msg text body of the message
     * @param clbk
     */
    public void publish(String channel, String msg, Callback clbk) {
        // Only the channel is checked for slashes. The message gets a random UUID id and the
        // current time before PushConnection sends it.
        if (channel.contains("/")) {
            clbk.onFailure(new Throwable("Channel should not contain slashes"));
            return;
        }
        PushMessage message = new PushMessage();
        message.setId(UUID.randomUUID().toString());
        message.setCreatedAt(System.currentTimeMillis());
        message.setBody(msg);
        message.setChannel(channel);
        PushConnection.getInstance(getApplicationContext()).publish(message, clbk);
    }

    /**
     * This method is used to publish the message on the target user or channel or both. It should have user and/or channel information. Callback will
     * be called on publish result.
     *
     * @param user target user id
     * @param channel target channel name
     * @param msg text body of the message
     * @param clbk
     */
    public void publish(String user, String channel, String msg, Callback clbk) {
        // Same as the two-argument form with the user added; both names are checked for slashes
        // first.
        if (channel.contains("/") || user.contains("/")) {
            clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushMessage message = new PushMessage();
        message.setId(UUID.randomUUID().toString());
        message.setCreatedAt(System.currentTimeMillis());
        message.setBody(msg);
        message.setChannel(channel);
        message.setUser(user);
        PushConnection.getInstance(getApplicationContext()).publish(message, clbk);
    }

    /**
     * publishMessageEvent will send a message event (e.g. `delivered`) to server
     *
     * not for public usage
     *
     * @param id
     */
    void publishMessageEvent(String type, final String id) {

        try {

            /* id has different meanings in different contexts! */

            JSONObject ev = new JSONObject();
            // The event body holds only a timestamp. It is sent live and not stateful, and any
            // failure is logged instead of thrown.
            ev.put("ts", System.currentTimeMillis());

            emit(MessageType.event, type, id, ev, true, false);

        } catch (Exception ex) {
            Log.e(TAG, "Couldnt publish message event " + id, ex);

        }
    }

    /**
     * Publishes a custom event. this will buffer all messages once disconnected and then
     * send on user re-connection
     *
     * @param name    Name of the event
     * @param message data external data
     */
    public void publishEvent(String name, JSONObject message) {
        // Defaults to live and not stateful.
        publishEvent(name, message, true, false);
    }

    public void publishEvent(String name, JSONObject message, boolean live) {
        publishEvent(name, message, live, false);
    }

    public void publishEvent(final String name, final JSONObject message, final boolean live, final boolean stateful) {
        JSONObject event = new JSONObject();
        try {
            // Two cases send the caller's own JSON as the event, writing id and createdAt into
            // that same object: the name "geo", and "matchUserFeedback" for the two listed app
            // ids. Every other event wraps the message under "data" in a new object.
            boolean isMatchFeedback = name.contentEquals("matchUserFeedback") && (AdpPushClient.get().getAppId().contentEquals("90-dev") || AdpPushClient.get().getAppId().contentEquals("90-demo"));

            if (name.contentEquals("geo") || isMatchFeedback) {
                message.put("id", UUID.randomUUID().toString());
                message.put("createdAt", System.currentTimeMillis());
                event = message;
            } else {
                event.put("id", UUID.randomUUID().toString());
                event.put("createdAt", System.currentTimeMillis());
                if (message != null)
                    event.put("data", message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an installation id, the event waits in a one-shot EventBus subscriber. On the
        // first CONNECTED status it is emitted with the id then available, and the subscriber
        // unregisters itself; other statuses leave it waiting.
        if (getInstallationId() == null) {
            final JSONObject finalEvent = event;
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(MessageType.event, name, getInstallationId(), finalEvent, live, stateful);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            emit(MessageType.event, name, getInstallationId(), event, live, stateful);
        }
    }

    /**
     * Builds the topic from the message type and sends the JSON text (an empty string for a null
     * message) through PushConnection. The send callback ignores both outcomes.
     */
    private void emit(MessageType type, String channel, String id, JSONObject message, boolean live, boolean stateful) {

        String payload = "";
        if (message != null) {
            payload = message.toString();
        }

        PushConnection connection = PushConnection.getInstance(getApplicationContext());
        String topic;
        switch (type) {
            case event:
                topic = connection.eventChannel(channel, id);
                break;
            // Track topics are built here as app/<appId>/track/<name>/<id>; event and any other
            // type use PushConnection.eventChannel.
            case track:
                topic = "app/" + connection.appId + "/track/" + channel + "/" + id;
                break;
            default:
                topic = connection.eventChannel(channel, id);
                break;
        }
        connection.sendMessage(topic, payload, live, stateful, new Callback() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * Answers at once through the callback. The instance call before the static lookup has its
     * result discarded.
     */
    private void isReceivedMessage(String msgId, Callback callback) {
        PushConnection.getInstance(getApplicationContext());
        callback.onSuccess(PushConnection.isMessageReceived(msgId));
    }

    /**
     * To get connection status
     *
     * @param clbk
     */
    public void getStatus(Callback<ConnectionStatus> clbk) {
        // When PushService is not running, the status is DISCONNECTED without asking the
        // connection.
        if (!PushService.isRunning(getApplicationContext())) {
            clbk.onSuccess(ConnectionStatus.DISCONNECTED);
            return;
        }
        clbk.onSuccess(PushConnection.getInstance(getApplicationContext()).getStatus());
    }

    /**
     * Subscribe to a channel
     *
     * @param channel target channel name
     * @param clbk
     */
    public void subscribe(String channel, Callback clbk) {
        // Non-live by default.
        subscribe(channel, false, clbk);
    }

    /**
     * Subscribe to a channel
     *
     * @param channel target channel name
     * @param live
     * @param clbk
     */
    public void subscribe(String channel, boolean live, Callback clbk) {
        // A non-live subscription is saved: its stored-name form is added to the topics, channels
        // is rebuilt, the installation is updated, and the channel also goes to
        // RegistrationIntentService unless it is private. Live subscriptions reach only
        // PushConnection.
        if (!live) {
            Set<String> allTopics = new HashSet<>(Arrays.asList(channels));
            allTopics.add(convertChannelName2OldConvention(channel));
            getSharedPreferences().edit().putStringSet("topics", allTopics).apply();
            channels = allTopics.toArray(new String[allTopics.size()]);
            updateInstallation(new HashMap<String, Object>());
            // The test amounts to "does not start with private/": "news" and "public/news" pass,
            // while "private/alerts" does not.
            if (channel.startsWith("public/") || !channel.startsWith("private/"))
                RegistrationIntentService.subscribe(channel, getApplicationContext());
        }
        PushConnection.getInstance(getApplicationContext()).subscribeChannel(channel, live, clbk);
    }

    /**
     * Maps the public naming to the stored one: "private/alerts" becomes "alerts", "public/news"
     * stays as it is, and a bare "news" becomes "public/news". convertChannelName2newConvention
     * reverses the mapping.
     */
    private String convertChannelName2OldConvention(String channel) {
        if (channel.startsWith("private/"))
            return channel.substring(channel.indexOf("/") + 1);
        else if (channel.startsWith("public/"))
            return channel;
        else
            return "public/" + channel;
    }

    /**
     * Unsubscribe from a channel
     *
     * @param channel target channel name
     * @param clbk
     */
    public void unsubscribe(String channel, Callback clbk) {

        // Unlike subscribe there is no live variant. The stored name is always removed and the
        // installation updated, and non-private channels are unsubscribed through
        // RegistrationIntentService before PushConnection.
        Set<String> allTopics = new HashSet<>(Arrays.asList(channels));
        allTopics.remove(convertChannelName2OldConvention(channel));

        getSharedPreferences().edit().putStringSet("topics", allTopics).apply();
        channels = allTopics.toArray(new String[allTopics.size()]);
        updateInstallation(new HashMap<String, Object>());

        if (channel.startsWith("public/") || !channel.startsWith("private/"))
            RegistrationIntentService.unsubscribe(channel, getApplicationContext());
        PushConnection.getInstance(getApplicationContext()).unsubscribeChannel(channel, clbk);
    }

    /**
     * Update Notification Setting
     *
     * @param channel topic name
     * @param sound notification sound name
     * @param showAlert show alert or just play sound in background
     */
    public void updateNotificationSettings(String channel, String sound, boolean showAlert) {
        // The channel's entry is replaced and saved as JSON text, and the full map from
        // getNotificationSettings is sent with an installation update. A JSONException skips the
        // save and the update.
        if (notificationSettings == null)
            notificationSettings = new JSONObject();

        JSONObject sets = new JSONObject();

        /* Remove channel from settings */
        notificationSettings.remove(channel);

        try {
            sets.put("sound", sound);
            sets.put("alert", showAlert);
            notificationSettings.put(channel, sets);
            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();
            HashMap<String, Object> data = new HashMap<>();
            HashMap ns = getNotificationSettings();
            if (ns != null) {
                data.put("notificationSettings", ns);
            }

            updateInstallation(data);
        } catch (JSONException e) {
            // the settings are left as they were
        }
    }


    /**
     * Set a push listener
     *
     * @param listener
     */
    public AdpPushClient addListener(Object listener) {

        // An object already on the bus is not registered again, so calling this twice with the
        // same listener is harmless.
        if (!eventBus.isRegistered(listener))
            eventBus.register(listener);

        return this;
    }

    public AdpPushClient notify(Object listener) {

        // Posts any object to the shared bus, where every subscriber for its type receives it.
        if (eventBus != null)
            eventBus.post(listener);

        return this;
    }


    /**
     * Remove a push listener
     *
     * @param listener
     */
    public AdpPushClient removeListener(Object listener) {
        if (eventBus.isRegistered(listener)) {
            eventBus.unregister(listener);
        }
        return this;
    }

    /**
     * Set a push listener
     *
     * @param listener
     */
    public AdpPushClient setPushListener(Object listener) {
        return addListener(listener);
    }

    /**
     * Remove a push listener
     *
     * @param listener
     */
    public AdpPushClient removePushListener(Object listener) {
        return removeListener(listener);
    }

    /**
     * Register to the push server
     *
     * @param userId unique ID for the user
     */
    public AdpPushClient register(String userId) {
        // Registers with no extra topics.
        return register(userId, new String[0]);
    }

    /**
     * Register to the push server with initial topics
     *
     * @param userId unique ID for the user
     * @param channels initial topics
     */
    public AdpPushClient register(String userId, String[] channels) {
        // The user id must be non-blank, must not be the text "null", and must pass isValid.
        if (userId == null || userId.trim().equals("") || userId.trim().equals("null"))
            throw new IllegalArgumentException("Please provide a user ID to register with push server: " + userId);

        if (!isValid(userId)) {
            throw new IllegalArgumentException("User ID is not valid: " + userId);
        }

        // Registering under any id other than the stored guest id deletes the guest id, so the
        // user stops counting as a guest.
        if (!userId.equals(getGuestUserId())) {
            setGuestUserId(null);
        }

        return _register(userId, channels);
    }


    /**
     * Reuses the stored guest id, or makes one from a random UUID without dashes: 36 characters
     * minus 4 dashes gives 32 hex characters, exactly the longest id isValid allows.
     */
    public AdpPushClient registerAsGuest() {
        String guestUserId = getGuestUserId();
        if (guestUserId == null) {
            guestUserId = UUID.randomUUID().toString().replace("-", "");
            setGuestUserId(guestUserId);
        }

        // Calls _register directly, bypassing register's guest-id reset.
        return _register(guestUserId, new String[0]);
    }

    /**
     * Reregister user with new user id
     *
     * @param newUserId
     * @return
     */
    private AdpPushClient reRegister(String newUserId) {
        return reRegister(newUserId, new String[0]);
    }

    /**
     * Reregister user with new user id and initial topics
     *
     * @param newUserId
     * @param newTopics
     * @return
     */
    private AdpPushClient reRegister(String newUserId, String[] newTopics) {
        // The old user id is saved encrypted under "reregisteredFrom", so the next
        // saveInstallation reports it once. unregister(true) then removes the stored user,
        // installation id and topics, keeping the server installation and the guest id. _register
        // then finds no stored user, so it does not loop back here, and starts the topics from
        // {"default"} plus newTopics.
        getSharedPreferences().edit().putString("reregisteredFrom", encrypt(this.userId)).apply();
        unregister(true);
        this._register(newUserId, newTopics);
        return this;
    }


    /**
     * Register user to the push server
     *
     * @param userId unique ID for the user
     */
    private AdpPushClient _register(String userId, String[] newTopics) {
        if (userId == null || userId.trim().equals("") || userId.trim().equals("null"))
            throw new IllegalArgumentException("Please provide a user ID to register with push server: " + userId);

        if (!isValid(userId)) {
            throw new IllegalArgumentException("User ID is not valid: " + userId);
        }

        // While a registration is in progress this call does nothing, and its new topics are
        // dropped.
        if (registering) {
            Log.w(TAG, "Already in registering...");
            return this;
        }

        // A different stored user goes through reRegister. The comparison ignores case, so "Alice"
        // after "alice" counts as the same user and keeps the stored record.
        String oldUserId = getUserId();
        if (oldUserId != null && !userId.equalsIgnoreCase(oldUserId)) {
            return reRegister(userId, newTopics);
        }

        // Clearing registeredOnce lets the delayed task in doRegister go ahead.
        registeredOnce = false;
        this.userId = userId;
        getSharedPreferences().edit().putString("userId", encrypt(this.userId)).apply();

        // New topics are converted to the stored naming and merged, and the subscription state is
        // marked dirty if any was missing. For example, channels {"default"} with newTopics
        // {"news"} gives {"default", "public/news"} and sets the dirty flag.
        Set<String> allTopics = new HashSet<>(Arrays.asList(channels));

        List<String> newPubTopics = new ArrayList<>();
        boolean newTopic = false;
        for (String s : newTopics) {
            s = convertChannelName2OldConvention(s);
            newPubTopics.add(s);
            if (!allTopics.contains(s))
                newTopic = true;
        }
        allTopics.addAll(newPubTopics);

        if (newTopic)
            makeSubsDirty();

        getSharedPreferences().edit().putStringSet("topics", allTopics).apply();
        channels = allTopics.toArray(new String[allTopics.size()]);

        // An explicit registration resets the backoff, so retryRegistrationBackoff counts from one
        // again.
        failed_tries = 0;

        // noGCM is checked again on each registration rather than only at construction.
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        } else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        // Starts the asynchronous install-referrer read. Its callback saves the result, and a
        // later saveInstallation picks it up.
        getApplicationInstallReferrer();

        doRegister();
        return this;
    }

    /**
     * Accepts 3 to 32 characters with no whitespace, '#', '+', '/', '*' or backslash: "ab" and
     * "john doe" fail, while "john_doe" passes.
     */
    private boolean isValid(String userId) {
        if (TextUtils.isEmpty(userId))
            return false;

        if (userId.length() < 3 || userId.length() > 32)
            return false;

        final String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";
        if (userId.matches(REGEX))
            return false;

        return true;

    }


    private void doRegister() {
        doRegister(false);
    }

    /**
     * Registers with the push server and GCM
     */
    private void doRegister(final boolean isReregister) {
        // Needs the in-memory userId, which only _register sets. The fresh-start call from the
        // foreground listener logs and returns if register has not yet run in this process.
        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            return;
        }

        // registering is set before the task is queued and cleared on the task's early returns. On
        // the path that goes on to updateRegistration, this method does not clear it.
        if (registering) {
            return;
        }
        registering = true;
        eventBus.post(AppState.REGISTERING);

        // Rebuilding the adapter picks up a changed useDev preference before the server is
        // contacted.
        initializeAdapter(); /* switch server if needed */

        // Runs 250 ms later on the single worker thread, and gives up if registration has already
        // succeeded or the app has gone to the background by then.
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (registeredOnce) {
                    registering = false;
                    return;
                }

                if (!foreground.isForeground()) {
                    registering = false;
                    return;
                }

                updateRegistration(isReregister);
            }
        }, 250L, TimeUnit.MILLISECONDS);

    }

    /**
     * Check if application is connected or not
     *
     * @return boolean active connection or not
     */
    public boolean isConnected() {
        // Reports the REST adapter's connection state, not the push connection's; false when no
        // adapter exists.
        if (adapter != null && adapter.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Stops this instance from receiving bus events and asks the foreground manager to remove its
     * listeners. The singleton instance itself stays in place.
     */
    public void dismiss() {
        eventBus.unregister(this);
        getForegroundManager().removeListeners();
    }

    private void cleanData() {
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Sets the "subscriptionDirty" flag, which unregister removes again.
     */
    void makeSubsDirty() {
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    /**
     * Both SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED count as usable. For any other code, a
     * resolution dialog is shown on the last resumed activity when the error is user-resolvable
     * and such an activity is known. The method returns false either way, without waiting for the
     * user.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (currentActivity != null) {
                    // Registration runs on a worker thread, and a dialog is shown on the UI thread.
                    final Activity activity = currentActivity;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apiAvailability.getErrorDialog(activity, resultCode, PushConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    });
                }
            }

            Log.i(AdpPushClient.TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * Initialize and start registering to the push server
     */
    private AdpPushClient updateRegistration(boolean isReregister) {
        /**
         * We have to create Installation here
         * and store deviceToken into it.
         */

        Installation installation = new Installation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        // Kept in a field because the save happens later, in onEvent(TokenHolder), once the
        // registration service reports a token.
        restartServiceState = isReregister;

        registerInBackground(installation);

        return this;
    }

    /**
     * Runs only when the manifest allows advertising ids and Play Services is usable. In that case
     * the tracking-enabled flag is always set (false when unknown), while the ad id is set only
     * when one is found.
     */
    private void fetchAndSetAdId(Installation installation) {
        if (isAdvertisingIdEnabled() && checkPlayServices()) {
            try {
                String playAdId = getPlayAdId(context);
                if (playAdId != null) {
                    installation.setAdId(playAdId);
                }

                Boolean playTrackingEnabled = isPlayTrackingEnabled(context);
                installation.setAdIdEnabled(playTrackingEnabled);

            } catch (Exception e) {
                Log.e(TAG, "Exception happen for get advertisingId doInBackground: -----> ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the placeholder token "---" and the ad id on this installation, then starts
     * RegistrationIntentService, whose token arrives later through onEvent(TokenHolder).
     */
    private void registerInBackground(final Installation installation) {
        installation.setDeviceToken("---");

        fetchAndSetAdId(installation);

        getApplicationContext().startService(new Intent(getApplicationContext(), RegistrationIntentService.class));

    }

    /**
     * Builds a fresh local installation and sets the token on a pool thread. onPostExecute, on the
     * main thread, then saves it with the restartServiceState captured by updateRegistration and
     * clears that flag.
     */
    public void onEvent(final TokenHolder tk) {
        final Installation installation = getLocalInstallation();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                installation.setDeviceToken(tk.getToken());
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    saveInstallation(installation, restartServiceState);
                    restartServiceState = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Save an installation on server
     *
     * @param installation
     * @param isReregister
     */
    private void saveInstallation(final Installation installation, final boolean isReregister) {
        // Gathers launch, referrer, device, OS, Play Services, notification and install details
        // into one property map, then hands it with the installation to RegistrationRequest on the
        // thread pool.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("launchCount", getAppLaunchCount());
        properties.put("launchTime", getAppLaunchTime());

        // The referrer fields are sent only when all three referrer keys are stored and the
        // referrer reads back as non-null.
        if (hasInstallReferrerData()) {
            final String referrer = getInstallReferrer();
            if (referrer != null) {
                properties.put("referrer", referrer);
                properties.put("refClickTs", getInstallReferrerClickTs());
                properties.put("refBeginTs", getInstallReferrerInstallBeginTs());
            }
        }

        // The raw referrer is the one recorded by sendInstallReferrer, kept apart from the one
        // read by getApplicationInstallReferrer.
        if (getRawInstallReferrer() != null) {
            properties.put("rawReferrer", getRawInstallReferrer());
            properties.put("rawRefClickTs", getRawInstallReferrerClickTs());
        }

        if(!(defaultTracker == null || defaultTracker.trim().isEmpty())){
            properties.put("defaultTracker", defaultTracker);
        }

        final JSONArray eventData = communicateFallbackMachine.getReadyToSendEventData();
        if (eventData != null) {
            properties.put("eventData", eventData);
        }

        properties.put("deviceId", getDeviceId());

        final String uniqueId = getUniqueID();
        if (uniqueId != null && !uniqueId.trim().equals("")) {
            properties.put("uniqueId", uniqueId);
        }

        boolean playVersionFound = checkPlayServices();

        // -1 marks missing or unusable Play Services. Otherwise the installed Play Services
        // versionCode is sent, and the key is left out if that lookup throws.
        if (!playVersionFound) {
            properties.put("gpsVersionFound", -1);
        } else {
            try {
                if (context != null && context.getPackageManager() != null) {
                    int playVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                    properties.put("gpsVersionFound", playVersion);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The Play Services version that the linked library requires, sent next to the installed
        // one.
        int requiredPlayServices = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        properties.put("gpsVersionRequired", requiredPlayServices);

        properties.put("connection", NetworkUtils.getNetworkClass(getApplicationContext()));
        properties.put("osVersion", Build.VERSION.RELEASE);
        properties.put("deviceManufacturer", Build.MANUFACTURER);
        properties.put("deviceModel", Build.MODEL);
        properties.put("osBuild", Build.ID);
        properties.put("locale", Locale.getDefault());
        properties.put("clientVersion", getClientVersion());
        properties.put("launched", isLaunched);
        properties.put("newInstall", isNewInstall);

        HashMap ns = getNotificationSettings();
        if (ns != null) {
            properties.put("notificationSettings", ns);
        }


        properties.put("installSource", getInstallSource());
        properties.put("installDate", installDate);

        String resolution = getDeviceScreenResolution();
        if (resolution != null) {
            properties.put("screenResolution", resolution);
        }

        // getReregisteredFrom deletes its key as it reads, so the previous user id goes out with
        // only one save after a reregistration.
        String reregisteredFrom = getReregisteredFrom();
        if (reregisteredFrom != null) {
            properties.put("reregisteredFrom", reregisteredFrom);
        }

        if (context != null && context.getPackageName() != null) {
            properties.put("appBundleId", context.getPackageName());
        }

        // tokenStatus is ALLOWED or DENIED depending on whether notifications are enabled for the
        // app; a failure leaves the key out.
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this.context);
            if (manager.areNotificationsEnabled()) {
                properties.put("tokenStatus", "ALLOWED");
            } else {
                properties.put("tokenStatus", "DENIED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        properties.put("isProduction", true);

        new RegistrationRequest(this, installation, properties, isReregister).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns Request Interceptor for chabok entities
     *
     * @return
     */
    final RequestInterceptor beforeSend() {
        // The interceptor edits each request it is attached to before sending. For a guest, a tags
        // list holding only GUEST_TAG replaces any existing tags. A manufacturerId from
        // getManufacturerId is added when one can be computed. Any exception is printed, and the
        // request goes out with whatever had been added by then.
        return new RequestInterceptor() {

            @Override
            public Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> requestData) {

                try {

                    // Adding GuestUserId tag
                    if (isGuestUser()) {
                        ArrayList<String> gTags = new ArrayList<>();
                        gTags.add(GUEST_TAG);
                        requestData.put("tags", gTags);
                    }

                    /* prepare data for manufacturer id generation */
                    long launchTs = getAppLaunchTime();
                    // Only the length of this JSON text is used. The regex replaces each backslash
                    // plus the character after it with a single slash, so an escaped pair counts
                    // as one character: "a\/b" (4 characters) becomes "a/b" (3).
                    String installationPayload = JsonConverter.toJson(requestData);
                    installationPayload = installationPayload.replaceAll("(\\\\.)","/");
                    Integer payloadLength = installationPayload.length();
                    // A request without "deviceType" throws here and gets no manufacturerId.
                    String deviceType = requestData.get("deviceType").toString();
                    // A missing ANDROID_ID becomes an empty string, so the id can still be
                    // computed.
                    String uniqueId = getUniqueID();
                    if (uniqueId == null) {
                        uniqueId = "";
                    }

                    /* generate manufacturer id */
                    String manId = getManufacturerId(getUserId(), uniqueId, deviceType, launchTs, payloadLength);
                    if (manId != null) {
                        requestData.put("manufacturerId", manId);
                    }

                } catch (JSONException je){
                    je.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                return requestData;
            }
        };
    }

    /**
     * Up to three rounds. Each round tries PlayServicesHelper first, then ReflectionHelper when
     * that gives null or throws. The loop stops at the first non-null id and returns null if all
     * six tries fail.
     */
    private String getPlayAdId(Context c) {
        String adId = null;
        for (int i = 0; i < 3; i++) {
            try {
                adId = PlayServicesHelper.getGooglePlayServicesInfo(c).getGpsAdid();
                if (adId != null)
                    break;
            } catch (Exception e) {
            }
            adId = ReflectionHelper.getAdId(c);
            if (adId != null)
                break;
        }
        return adId;
    }

    /**
     * Same three-round retry as getPlayAdId; a value still unknown after all rounds is reported as
     * false.
     */
    private boolean isPlayTrackingEnabled(Context c) {
        Boolean isTrackingEnabled = null;
        for (int i = 0; i < 3; i++) {
            try {
                isTrackingEnabled = PlayServicesHelper.getGooglePlayServicesInfo(c).isTrackingEnabled();
                if (isTrackingEnabled != null)
                    break;
            } catch (Exception e) {
            }
            isTrackingEnabled = ReflectionHelper.isTrackingEnabled(c);
            if (isTrackingEnabled != null)
                break;
        }
        if (isTrackingEnabled == null)
            return false;

        return isTrackingEnabled;
    }

    /**
     * Returns the installer package name recorded by the package manager, or "notSet" when the
     * context, package name or installer is missing or the lookup throws.
     */
    private String getInstallSource() {
        try {
            if (this.context == null || this.context.getPackageManager() == null)
                return "notSet";

            PackageManager pckm = this.context.getPackageManager();
            String installationSource;
            if (this.context.getPackageName() == null || (installationSource = pckm.getInstallerPackageName(this.context.getPackageName())) == null)
                return "notSet";
            return installationSource;
        } catch (Exception e) {
            e.printStackTrace();
            return "notSet";
        }
    }

    /**
     * Needs a resumed activity and returns null without one. It starts from getMetrics, then reads
     * the raw size through reflected getRawWidth/getRawHeight on API 14 to 16, and through
     * getRealSize on API 17 and above. A failing reflective call keeps the earlier numbers. A 1080
     * by 1920 screen gives "1080x1920".
     */
    @Nullable
    private String getDeviceScreenResolution() {
        if (this.currentActivity == null)
            return null;

        Display display = this.currentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int mWidthPixels = metrics.widthPixels;
        int mHeightPixels = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                mWidthPixels = realSize.x;
                mHeightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        return mWidthPixels + "x" + mHeightPixels;
    }

    /**
     * Converts the JSON settings into nested HashMaps, or returns null when no settings are
     * loaded. The alert value is stored as a boolean but comes back as text: {"news": {"sound":
     * "ding", "alert": true}} gives {news={alert=true, sound=ding}}, where true is the string
     * "true".
     */
    HashMap<String, HashMap> getNotificationSettings() {
        if (this.notificationSettings != null) {
            HashMap<String, HashMap> notifSettings = new HashMap<>();
            Iterator<String> keysItr = this.notificationSettings.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                JSONObject value = this.notificationSettings.optJSONObject(key);
                HashMap<String, String> v = new HashMap<>();
                v.put("alert", value.optString("alert", null));
                v.put("sound", value.optString("sound", null));
                notifSettings.put(key, v);
            }

            return notifSettings;
        }
        return null;
    }

    /**
     * Schedules doRegister after max(2^n, 32) seconds, where n is the incremented failed_tries.
     * Tries 1 to 5 wait 32 s, try 6 waits 64 s and try 10 waits 1024 s; an eleventh failure
     * schedules nothing.
     */
    final void retryRegistrationBackoff() {
        failed_tries++;

        if (failed_tries > TOTAL_RETRIES)
            return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                doRegister();
            }
        };

        /* failed_tries modifies the multiplier */
        long interval = (long) Math.max(Math.pow(2, failed_tries), 32);

        worker.schedule(task, interval, TimeUnit.SECONDS);
    }

    /**
     * Returns device id
     *
     * @return String device id
     */
    @Deprecated
    private String getDeviceId() {
        // The hardware serial from Build.SERIAL, which saveInstallation sends as deviceId.
        return Build.SERIAL;
    }

    /**
     * Returns unique id
     *
     * @return String unique id or null
     */
    private String getUniqueID() {
        // ANDROID_ID. The same value salts encrypt and decrypt, so the stored encrypted values
        // depend on it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A version set through setClientVersion takes priority. Otherwise the app's versionName is
     * read, and the result is null if that lookup fails.
     */
    public String getClientVersion() {
        String version = decrypt(getSharedPreferences().getString("clientVersion", null));
        if (version == null) {
            try {
                PackageInfo packageInfo = getApplicationContext().getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    public void setClientVersion(String version) {
        getSharedPreferences().edit().putString("clientVersion", encrypt(version)).apply();
    }

    public void incBadge() {
        /* we only inc badge on background */
        if (get().isForeground())
            return;

        // Reads the stored count and writes count + 1 through setBadge: 3 becomes 4, and the
        // launcher icon shows 4 when badges are enabled.
        int badge = getSharedPreferences().getInt("androidBadge", 0);
        badge++;
        setBadge(badge);
    }

    /**
     * False when the manifest meta-data USE_BADGE_COUNT is "disable" (in any letter case) or the
     * launcher has no badge counter. True otherwise, including when the context is missing or the
     * package or meta-data lookup fails.
     */
    boolean isBadgeEnabled() {
        try {
            if (this.context == null)
                return true;
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String setting = metaData.getString(USE_BADGE_COUNT);
                if (setting != null && setting.toLowerCase().equals("disable")) {
                    return false;
                }
            }

            if (!ShortcutBadger.isBadgeCounterSupported(context))
                return false;

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);

        } catch (NullPointerException e) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", e);
        }
        return true;
    }

    /**
     * Same meta-data check as isBadgeEnabled but with ADVERTISING_ID_ENABLED and no launcher test;
     * any lookup failure leaves ad ids enabled.
     */
    boolean isAdvertisingIdEnabled() {
        try {
            if (this.context == null)
                return true;
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String setting = metaData.getString(ADVERTISING_ID_ENABLED);
                if (setting != null && setting.toLowerCase().equals("disable")) {
                    return false;
                }
            }

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", e);

        } catch (NullPointerException e) {
            Log.e(TAG, "isAdvertisingIdEnabled: NullPointerException -->", e);
        }
        return true;
    }

    /**
     * Runs once per process, from the first foreground transition: it bumps the launch count,
     * stamps the launch time and marks the process as launched for the next installation save.
     */
    private void updateLaunchStats() {
        int currentLaunch = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        currentLaunch++;
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, currentLaunch).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
        isLaunched = true;
    }

    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    /**
     * Returns the current time until a launch has been recorded.
     */
    public long getAppLaunchTime() {
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    /**
     * Read-once: the value is decrypted and its key removed, so a second call returns null.
     */
    public String getReregisteredFrom() {
        String val = decrypt(getSharedPreferences().getString("reregisteredFrom", null));
        getSharedPreferences().edit().remove("reregisteredFrom").apply();

        return val;
    }

    /**
     * Get current badge number
     *
     * @return
     */
    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Set current badge number
     *
     * @param badge Intended value for badge
     * @return this AdpPushClient
     */
    AdpPushClient setBadge(int badge) {
        // Stores the count, posts a BadgeUpdate for listeners, and updates the launcher icon only
        // when isBadgeEnabled allows it.
        getSharedPreferences().edit().putInt("androidBadge", badge).apply();
        eventBus.post(new BadgeUpdate(badge));
        if (isBadgeEnabled())
            ShortcutBadger.applyCount(getApplicationContext(), badge);

        return this;
    }

    /**
     * Reset current badge number to zero
     *
     * @return this AdpPushClient
     */
    public AdpPushClient resetBadge() {
        // Cancels every notification this app has posted before zeroing the counters. It runs on
        // each foreground transition while auto reset is on.
        final NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        /* set unseen to 0 */
        getSharedPreferences().edit().putInt("androidUnseenBadge", 0).apply();

        /* set badge default to 0 */
        return setBadge(0);
    }

    /**
     * Shortcut for unregister(false)
     */
    public void unregister() {
        unregister(false);
    }

    /**
     * Unregister User from the push server
     *
     * @param isReregister
     */
    private void unregister(boolean isReregister) {
        // Sends DISCONNECT to PushService first. A full unregister also deletes the server
        // installation, only logging the result, and removes the guest id; a reregister keeps
        // both. Either way the user, installation id, topics, dirty flag and listed caches are
        // removed, and channels goes back to {"default"}.
        PushService.performAction(getApplicationContext(), "DISCONNECT");

        if (!isReregister) {
            deleteInstallation(new Callback<Installation>() {
                @Override
                public void onSuccess(Installation installation) {
                    Log.w(TAG, "Deleted " + installation.getId() + ": " + installation);
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.e(TAG, "Delete Error " + e);
                }
            });
        }

        getSharedPreferences().edit().remove("userId").apply();
        if (!isReregister)
            getSharedPreferences().edit().remove("CHK_GUI").apply();
        getSharedPreferences().edit().remove("installationId").apply();
        getSharedPreferences().edit().remove("topics").apply();
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();
        channels = new String[]{"default"};
    }

    public String getInstallationId() {
        // The id is stored encrypted as a JSON array and its first element is returned. The result
        // is null when nothing is stored or the JSON cannot be parsed.
        String storedJsonArray = decrypt(getSharedPreferences().getString("installationId", null));
        String idStr = null;
        if (storedJsonArray != null) {
            try {
                idStr = (String) new JSONArray(storedJsonArray).get(0);
            } catch (JSONException e) {
                idStr = null;
            }
        }

        return idStr;
    }

    /**
     * Builds a model from a fresh Installation. If that model has no id, the method returns
     * without calling the callback; otherwise the server delete reports back through it.
     */
    private void deleteInstallation(final Callback clbk) {
        Repository<SaveableModel> repo = adapter.createRepository("installation");
        Context context = getApplicationContext();
        final Installation installation = new Installation(context, adapter);
        Map map = ModelMapper.getProperties(installation, false, false);
        final SaveableModel iModel = repo.createModel(map);

        if (iModel.getId() == null)
            return;

        iModel.destroy(new CompletionCallback() {
            @Override
            public void onSuccess() {
                clbk.onSuccess(installation);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    /**
     * Fire-and-forget form whose callback ignores both outcomes.
     */
    private void updateInstallation(Map<String, Object> properties) {
        updateInstallation(properties, new Callback<Installation>() {
            @Override
            public void onSuccess(Installation installation) {
                /* TODO: do we need that? */
            }

            @Override
            public void onFailure(Throwable e) {
                /* TODO: Handle errors! */
            }
        });
    }

    /**
     * Update installation with new properties
     *
     * @param properties
     * @param clbk
     */
    private void updateInstallation(Map<String, Object> properties, final Callback<Installation> clbk) {
        // Posts UpdatingInstallation, then builds an installation from the current app id, SDK
        // version, stored user and channels. The launch flags, launch time, ANDROID_ID (when
        // present) and any queued event data are added to the caller's map, which is changed in
        // place.
        eventBus.post(EventStatus.UpdatingInstallation);
        Context context = getApplicationContext();
        final Installation installation = new Installation(context, adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        /* Append extra things to device properties */
        properties.put("launched", isLaunched);
        properties.put("newInstall", isNewInstall);
        properties.put("launchTime", getAppLaunchTime());

        final String uniqueId = getUniqueID();
        if (uniqueId == null || uniqueId.isEmpty()) {
            //do nothing
        } else {
            properties.put("uniqueId", getUniqueID());
        }

        JSONArray eventData = communicateFallbackMachine.getReadyToSendEventData();
        if (eventData != null) {
            properties.put("eventData", eventData);
        }

        updateInstallation(installation, properties, clbk);
    }

    /**
     * Builds an installation from current state, with no device token or extra properties. Tags,
     * events, user info and token saving all use it.
     */
    private Installation getLocalInstallation() {
        Context context = getApplicationContext();
        final Installation installation = new Installation(context, adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);
        return installation;
    }

    /**
     * Update installation with new properties
     *
     * @param installation
     * @param properties
     * @param clbk
     */
    private void updateInstallation(final Installation installation, final Map<String, ?> properties, final Callback<Installation> clbk) {
        // The installation's properties become a saveable model with the extra properties merged
        // over them. InstallationRequest then sends it on the thread pool and reports to the
        // callback.
        Repository<SaveableModel> repo = adapter.createRepository("installation");
        Map map = ModelMapper.getProperties(installation, false, false);
        SaveableModel iModel = repo.createModel(map);
        iModel.putAll(properties);

        /* Trigger ON_SUCCESS or ON_ERROR if needed */
        new InstallationRequest(this, iModel, clbk, installation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Send verification code to mobile number
     *
     * @param mobile number
     * @param clbk
     * @deprecated
     */
    public void requestVerificationCode(String mobile, String method, final Callback clbk) {
        // Calls the remote static method requestCode on the verification repository with userId,
        // appId and media set from the arguments. The string result or the error goes to the
        // callback.
        Repository<SaveableModel> repo = adapter.createRepository("verification");
        Map<String, Object> data = new HashMap<>();
        data.put("userId", mobile);
        data.put("appId", appId);
        data.put("media", method);

        repo.invokeStaticMethod("requestCode", data, new RemoteAdapter.StringCallback() {
            @Override
            public void onSuccess(String s) {
                clbk.onSuccess(s);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    /**
     * Send verification code to mobile number
     *
     * @param mobile number
     * @param clbk
     */
    private void requestCode(String mobile, final Callback clbk) {
        // Uses the repository's own requestCode call and passes the returned model to the
        // callback.
        Repository<SaveableModel> repo = adapter.createRepository("verification");
        repo.requestCode(mobile, new ObjectCallback<SaveableModel>() {
            @Override
            public void onSuccess(SaveableModel object) {
                clbk.onSuccess(object);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    /**
     * Send verification code to mobile number
     *
     * @param mobile number
     * @param clbk
     */
    public void requestVerificationCode(String mobile, Callback clbk) {
        requestCode(mobile, clbk);
    }

    /**
     * Verify a user based on user id and verification code
     *
     * @param userId to verify
     * @param code verification code
     * @param clbk
     */
    public void verifyUserCode(String userId, String code, final Callback clbk) {
        // Calls the remote verifyCode method with the user id and code; the callback receives the
        // server's string reply.
        Repository<SaveableModel> repo = adapter.createRepository("verification");
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("code", code);

        repo.invokeStaticMethod("verifyCode", data, new RemoteAdapter.StringCallback() {
            @Override
            public void onSuccess(String s) {
                clbk.onSuccess(s);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    /**
     * Return true if it's a fresh start.
     *
     * @return boolean represents AdpPushClient is initialized or not
     */
    boolean isFreshStart() {
        return isFreshStart;
    }

    /**
     * Return true if our app is in the foreground or not
     * In some cases it might be helpful to know
     * weather the app is in the foreground or not.
     *
     * @return state of our app
     */
    public boolean isForeground() {
        return getForegroundManager().isForeground();
    }

    /**
     * True only while the app is in the foreground and the active activity is the handler activity
     * given to init.
     */
    public boolean isFocused(){
        if (isForeground() && getActivityClass().getName().equals(getForegroundManager().getActiveActivityClassName())){
            return true;
        }
        return false;
    }

    /**
     * Return true if our app is in the background or not
     *
     * @return state of our app
     */
    public boolean isBackground() {
        return getForegroundManager().isBackground();
    }

    /**
     * Adds the listener to the same foreground manager the constructor uses.
     */
    public AdpPushClient addAppListener(AppListener listener) {
        getForegroundManager().addListener(listener);
        return this;
    }

    /**
     * Returns foreground manger
     *
     * @return ForegroundManager instance
     */
    private ForegroundManager getForegroundManager() {
        return this.foreground;
    }

    /**
     * Get MainActivity class
     *
     * @return Class
     */
    public Class getActivityClass() {
        return activityClass;
    }

    /**
     * Return global application context
     *
     * @return {Context}
     */
    final Context getApplicationContext() {
        return this.context;
    }

    /**
     * Returns application sender id
     *
     * @return String
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * Returns last registered user id
     *
     * @return String
     */
    public String getUserId() {
        // Decrypts the stored id, which can differ from the userId field: the stored copy survives
        // restarts, while the field is set only by _register.
        String userId = decrypt(getSharedPreferences().getString("userId", null));
        return userId;
    }

    /**
     * Set this to to trun off/on autu reset badge
     */
    public void setAutoResetBadge(boolean flag) {
        // Saved flag read by isAutoResetBadge. It defaults to true, so badges reset on every
        // foreground transition unless turned off.
        getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", flag).apply();
    }

    /**Check auto reset badge
     * Set this to to trun off/on autu reset badge
     */
    public boolean isAutoResetBadge() {
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    /**
     * Return boolean regarding to user registeration status
     *
     * @return boolean
     */
    public boolean isRegistered() {
        // Checks the raw stored value without decrypting, so any stored installation id counts as
        // registered.
        String oldInstallation = getSharedPreferences().getString("installationId", null);
        if (oldInstallation == null) {
            return false;
        }
        return true;
    }

    public String getAppId() {
        return appId;
    }

    public int getNotificationIcon() {
        // A value of -1 falls back to the application icon from the package manager, and to -1
        // again if that lookup fails.
        if (notificationIcon == -1) {
            try {
                PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

                return getApplicationContext().getPackageManager().getApplicationInfo(packageInfo.packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }

        } else
            return notificationIcon;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIconSilhouette() {
        // Falls back to the regular notification icon when no silhouette was set.
        if (notificationIconSilhouette == -1)
            return getNotificationIcon();

        return notificationIconSilhouette;
    }

    public void setNotificationIconSilhouette(int notificationIconSvg) {
        this.notificationIconSilhouette = notificationIconSvg;
    }

    /**
     * A stored guest id is what makes the user a guest; registering under another id deletes it.
     */
    private boolean isGuestUser() {
        if (getGuestUserId() != null) {
            return true;
        } else {
            return false;
        }
    }

    private void setGuestUserId(String id) {
        if (id == null) {
            getSharedPreferences().edit().remove("CHK_GUI").apply();
        } else {
            getSharedPreferences().edit().putString("CHK_GUI", encrypt(id)).apply();
        }
    }

    private String getGuestUserId() {
        // The guest id is kept encrypted under "CHK_GUI", and unregister(false) also removes it.
        String id = getSharedPreferences().getString("CHK_GUI", null);
        return id == null ? null : decrypt(id);
    }

    /**
     * Return user information (parameter of push profile)
     *
     */
    public HashMap<String, Object> getUserInfo() {
        // Reloads from preferences on every call, so a map set earlier is replaced by the stored
        // copy, or by an empty map when nothing is stored.
        try {
            this.userInfo = loadMap("CHK_USER_INFO");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.userInfo;
    }

    /**
     * Set user information (parameter of push profile)
     *
     * @param userInfo User information
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {

        // Null is refused; an empty map is how the data is cleared. The map is stored encrypted as
        // JSON and, when an installation id exists, sent to the server with a callback that
        // ignores the result.
        if (userInfo == null) {
            throw new IllegalArgumentException("userInfo parameter should has a value. To removing userInfo data, provide an empty HashMap");
        }

        this.userInfo = userInfo;

        try {
            JSONObject jsonObjectData = new JSONObject(this.userInfo);
            getSharedPreferences().edit().putString("CHK_USER_INFO", encrypt(jsonObjectData.toString())).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }


        if (isRegistered()) {
            Installation ins = getLocalInstallation();
            ins.userInfo(getInstallationId(), this.userInfo, new Callback() {
                @Override
                public void onSuccess(Object o) {
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });

        }
    }

    /**
     * Returns an empty map when the key is missing. Otherwise it decrypts the text and copies each
     * top-level JSON entry, so nested values stay JSON objects or arrays. A failure part-way keeps
     * the entries already copied.
     */
    private HashMap<String, Object> loadMap(String key) {
        HashMap<String, Object> outputMap = new HashMap<>();
        try {

            String jsonString = getSharedPreferences().getString(key, null);

            if (jsonString != null) {
                jsonString = decrypt(jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Held only in memory; saveInstallation sends it as defaultTracker unless it is blank.
     */
    public void setDefaultTracker(String defaultTracker){
        this.defaultTracker = defaultTracker;
    }

    /**
     * Saves the flag and rebuilds the adapter at once, so the switch also holds after a restart.
     */
    public AdpPushClient setDevelopment(boolean flag) {
        this.useDev = flag;
        getSharedPreferences().edit().putBoolean("useDev", this.useDev).apply();

        initializeAdapter();
        return this;
    }

    /**
     * Sets the static flag for the whole process. It takes effect at the next foreground or
     * background transition, where shouldBeSticky is checked.
     */
    public AdpPushClient setSticky(boolean flag) {
        FORCE_STICKY = flag;
        return this;
    }

    /**
     * Uses "+" as the installation id and subscribes non-live.
     */
    public void subscribeEvent(String eventName, Callback callback){
        subscribeEvent(eventName, "+", false, callback);
    }

    public void subscribeEvent(String eventName, boolean live, Callback callback){
        subscribeEvent(eventName, "+", live, callback);
    }

    public void subscribeEvent(String eventName, String installationId, Callback callback){
        subscribeEvent(eventName, installationId, false, callback);
    }

    /**
     * Every overload ends here, in PushConnection.subscribeToEvent.
     */
    public void subscribeEvent(String eventName, String installationId, boolean live, Callback callback){
        PushConnection.getInstance(getApplicationContext()).subscribeToEvent(eventName, installationId, live, callback);
    }

    public void unsubscribeEvent(String eventName, Callback callback){
        unsubscribeEvent(eventName, "+", callback);
    }

    public void unsubscribeEvent(String eventName, String installationId, Callback callback){
        PushConnection.getInstance(getApplicationContext()).unsubscribeEvent(eventName, installationId, callback);
    }

    /**
     * Wraps the message under "data" with a new id and createdAt and emits it as a track message,
     * always live. Like publishEvent, it waits for the first CONNECTED status when no installation
     * id exists yet.
     */
    public void track(String ev, JSONObject message) {
        JSONObject event = new JSONObject();
        try {
            event.put("id", UUID.randomUUID().toString());
            event.put("createdAt", System.currentTimeMillis());
            if (message != null)
                event.put("data", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(MessageType.track, ev, getInstallationId(), event, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            emit(MessageType.track, ev, getInstallationId(), event, true, false);
        }
    }

    /**
     * Sends client event data under the clientEvent name, using the channel argument as the JSON
     * id. It defers until the first CONNECTED status, as track does, when no installation id
     * exists.
     */
    void publishClientEvents(final String channel, JSONArray eventData) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", channel);
            object.put("createdAt", System.currentTimeMillis());
            if (eventData != null) {
                object.put("eventData", eventData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getInstallationId() == null) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        emit(MessageType.event, "clientEvent", getInstallationId(), object, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            emit(MessageType.event, "clientEvent", getInstallationId(), object, true, false);
        }
    }


    /**
     * Saved flag read through deliveryTopicEnabled, which defaults to false.
     */
    public AdpPushClient enableDeliveryTopic(){
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }    
    

    public AdpPushClient disableDeliveryTopic(){
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    public boolean deliveryTopicEnabled(){
        return getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }

    private AdpPushClient setSecure(boolean flag) {
        this.useSecure = flag;
        initializeAdapter();
        return this;
    }

    /**
     * Returns the channels in the public naming: stored "public/news" gives "news", stored
     * "alerts" gives "private/alerts", and "default" gives "private/default".
     */
    public String[] getSubscriptions() {
        List<String> newChannels = new ArrayList<>();
        for (String channel : channels) {
            channel = convertChannelName2newConvention(channel);
            newChannels.add(channel);
        }
        return newChannels.toArray(new String[newChannels.size()]);
    }

    private String convertChannelName2newConvention(String channel) {
        if (channel.startsWith("private/"))
            return channel;
        else if (channel.startsWith("public/"))
            return channel.substring(channel.indexOf("/") + 1);
        else
            return "private/" + channel;
    }

    /**
     * Every call fetches the private preferences file named by Installation, which holds all of
     * this client's saved state.
     */
    SharedPreferences getSharedPreferences() {
       return this.getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lets the app supply the current activity when the lifecycle hook could not be installed.
     */
    public AdpPushClient setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        return this;
    }

    /**
     * Ids already notified are dropped. Each handler may return an activity class; with several
     * non-null answers, the last one in the set's iteration order wins. The notification is then
     * built on a pool thread, and the id is not added to the notified set here.
     */
    void notifyNewMessage(PushMessage message) {
        Class clazz = activityClass;
        if (hasNotified(message.getId())) {
            return;
        }

        for (NotificationHandler h : handlers) {
            ChabokNotification notif = new ChabokNotification(message, 0);
            Class theirs;
            if ((theirs = h.getActivityClass(notif)) != null) {
                clazz = theirs;
            }
        }

        Class finalClazz = clazz;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                GcmMessageHandler.sendNotification(getApplicationContext(), finalClazz, new ChabokNotification(message, 0));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds the id and rewrites the whole buffer into the "notifs" preference set; returns the
     * buffer's add result.
     */
    boolean addNotifiedMessage(String messageId) {
        boolean val = notifs.add(messageId);
        getSharedPreferences().edit().putStringSet("notifs", new HashSet<>(Arrays.asList(notifs.toArray(new String[notifs.size()])))).apply();
        return val;
    }


    /**
     * Chooses the activity the same way as notifyNewMessage, but from push extras. The title falls
     * back to messageFrom, and androidBadge is parsed as an integer with "0" as the default, so a
     * non-numeric value throws NumberFormatException.
     */
    Class getNotifActivityClass(Bundle extras) throws ClassNotFoundException {
        Class clazz = activityClass;

        String title = extras.getString("title"); // notifications will have title
        if (title == null) {
           title = extras.getString("messageFrom");
        }

        for (NotificationHandler h : handlers) {

            ChabokNotification gcmNotif = new ChabokNotification(
                    extras.getString("messageId"),
                    title,
                    extras.getString("message"),
                    Integer.valueOf(extras.getString("androidBadge", "0")),
                    extras);

            Class theirs;
            if ((theirs = h.getActivityClass(gcmNotif)) != null) {
                clazz = theirs;
            }
        }
        return clazz;
    }

    /**
     * Every handler is called, but only the last one's answer is returned; with no handlers the
     * result is false.
     */
    boolean notificationOpened(Bundle extras, ChabokNotificationAction action) {
        String title = extras.getString("title"); // notifications will have title
        if (title == null)
            title = extras.getString("messageFrom");
        boolean result = false;
        for (NotificationHandler h : handlers) {

            ChabokNotification gcmNotif = new ChabokNotification(
                    extras.getString("messageId"),
                    title,
                    extras.getString("message"),
                    Integer.valueOf(extras.getString("androidBadge", "0")),
                    extras);
            result = h.notificationOpened(gcmNotif, action);
        }
        return result;
    }


    /**
     * True only if every handler returns true, and true when there are none. The non-short-circuit
     * &= still runs each handler's buildNotification after one has returned false.
     */
    boolean prepareNotification(ChabokNotification pushMessage, NotificationCompat.Builder builder) {
        boolean defaultAction = true;
        for (NotificationHandler h : handlers) {
            defaultAction &= h.buildNotification(pushMessage, builder);
        }

        return defaultAction;
    }

    public void addNotificationHandler(NotificationHandler handler) {
        handlers.add(handler);
    }

    /**
     * Set current clicked Deep Link URL
     *
     * @param uri link
     */
    public void appWillOpenUrl(Uri uri) {

        // Null or blank links are ignored. Otherwise a GotDeepLink CommunicateEvent holding type
        // 0, the click time and the URL is posted on the bus.
        if (uri == null || uri.toString().trim().isEmpty()) {
            return;
        }

        long ts = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        try {
            data.put("type", 0);
            data.put("deepLinkClickTs", ts);
            data.put("deepLinkUrl", uri.toString());

            CommunicateEvent communicateEvent = new CommunicateEvent(data, EventStatus.GotDeepLink);
           

            eventBus.post(communicateEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check Protected Apps support
     * Huawei Protected Apps and xiaomi AutoStart
     *
     * @return boolean
     */
    public boolean hasProtectedAppSupport() {
        // True when Build.MANUFACTURER, lower-cased, contains either of the two listed maker
        // names. The constructor uses it to decide whether to post PROTECTED_GRANT_NEEDED.
        String manufacturer = getDeviceManufacturer().toLowerCase();
        if (TextUtils.isEmpty(manufacturer) ||
                (
                        !manufacturer.contains("huawei") &&
                                !manufacturer.contains("xiaomi")
                )
        )
            return false;

        return true;
    }

    /**
     * get device manufacturer
     *
     * @return {String} device Manufacturer
     */
    private String getDeviceManufacturer() {
        String deviceMan = android.os.Build.MANUFACTURER;
        Log.d("deviceMan", deviceMan);
        return deviceMan;
    }

    /**
     * A null or empty title or message falls back to built-in text, and the default message is
     * formatted with appName; showGuide handles the dialog.
     */
    public void showProtectedAppSettings(Activity ctx, String appName, String title, String msg) {
        title = (title != null && !title.isEmpty()) ? title : "برنامه‌های محافظت شده";
        msg = (msg != null && !msg.isEmpty()) ? msg : String.format("برنامه %s برای کارکرد درست می‌بایست در لیست برنامه‌های محافظت شده فعال شود.%n", appName);
        showGuide(ctx, title, msg);
    }

    /**
     * Shows nothing once the skip flag is set in the separate "ProtectedApps" preferences. If the
     * protected-apps screen cannot be resolved, the flag is set for good. Otherwise a dialog
     * offers to open that screen, with a checkbox whose state is written to the flag each time it
     * changes.
     */
    private void showGuide(final Activity ctx, final String title, String msg) {

        SharedPreferences s = ctx.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        final boolean skipProtectedAppsMessage = s.getBoolean("skipProtectedAppsMessage", false);
        if (skipProtectedAppsMessage) {
            return;
        }

        final SharedPreferences.Editor editor = s.edit();

        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (!isCallable(intent)) {
            editor.putBoolean("skipProtectedAppsMessage", true);
            editor.apply();
            return;
        }

        CheckBox dontShowAgain = new CheckBox(getApplicationContext());
        dontShowAgain.setTextColor(0xFF000000);
        dontShowAgain.setText("     دیگر این پیام را نشان نده");
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("skipProtectedAppsMessage", isChecked);
                editor.apply();
            }
        });
        new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(msg)
                .setView(dontShowAgain)
                .setPositiveButton("برو به برنامه‌های محافظت شده", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        huaweiProtectedApps();
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Starts the protected-apps screen with the shell's am command, adding --user and the serial
     * from getUserSerial on API 17 and above. A failure to run the command is ignored.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Looks up the current user's serial by reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser. A missing service, any reflective failure or a null
     * serial gives an empty string.
     */
    private String getUserSerial() {
        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    /**
     * Derives a PBEWithMD5AndDES key from a fixed passphrase, uses this device's ANDROID_ID bytes
     * as the salt with 20 iterations, and returns Base64 without line breaks. A null input
     * encrypts an empty byte array. Any failure returns the input unchanged.
     */
    public String encrypt(String s) {
        try {
            byte[] cleartext = s != null ? s.getBytes("UTF-8") : new byte[0];

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray()));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20));

            return new String(Base64.encode(pbeCipher.doFinal(cleartext), Base64.NO_WRAP), "UTF-8");

        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Null returns null. Otherwise the text is Base64-decoded and decrypted with the same key and
     * salt as encrypt. Any failure, including text that was never encrypted, returns the input as
     * it is.
     */
    public String decrypt(String s) {

        if (s == null)
            return s;

        byte[] encrypted;
        try {
            encrypted = s != null ? Base64.decode(s, Base64.DEFAULT) : new byte[0];

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray()));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20));

            return new String(pbeCipher.doFinal(encrypted), "UTF-8");

        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Sticky when forced through setSticky, or when Play Services was found unusable and the noGCM
     * flag is set.
     */
    boolean shouldBeSticky() {
        if (FORCE_STICKY)
            return true;

        /* if push is not supported at all, fallback to normal service */
        if (!isGCMSupported()) {
            return true;
        }

        return false;
    }


    /**
     * Reads the flag stored by the constructor and by _register; true until a check has recorded
     * noGCM.
     */
    public boolean isGCMSupported() {
        if (!getSharedPreferences().getBoolean("noGCM", false)) {
            return true;
        }
        return false;
    }

    /**
     * Add tag to installation
     *
     * @param tag   tag to add
     * @param callback   call back function
     */
    public void addTag(String tag, Callback callback) {
        // Requires the in-memory userId from _register. A missing user or an empty tag fails the
        // callback without any server call; otherwise the single tag is passed on as a one-element
        // array.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            String msg = "addTag: tag is empty";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        String[] tags = {tag};
        this.addTag(tags, callback);
    }

    /**
     * Add tag to installation
     *
     * @param tags       tags to add
     * @param callback   call back function
     */
    public void addTag(String[] tags, Callback callback) {
        // One empty tag rejects the whole array; otherwise the local installation sends all of
        // them.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String msg = "addTags: tag is empty";
                Log.e(TAG, msg);
                callback.onFailure(new Throwable(msg));
                return;
            }
        }
        getLocalInstallation().addTag(tags, callback);
    }

    /**
     * Remove tag from installation
     *
     * @param tag   tag to remove
     * @param callback   call back function
     */
    public void removeTag(String tag, Callback callback) {
        // Same checks as addTag, then forwards the single tag as a one-element array.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            String msg = "removeTag: tag is empty";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        String[] tags = {tag};
        this.removeTag(tags, callback);
    }

    /**
     * Remove tag from installation
     *
     * @param tags       tags to remove
     * @param callback   call back function
     */
    public void removeTag(String[] tags, Callback callback) {
        // One empty tag rejects the whole array before the local installation is asked to remove
        // any.
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String msg = "removeTag: tag is empty";
                Log.e(TAG, msg);
                callback.onFailure(new Throwable(msg));
                return;
            }
        }
        getLocalInstallation().removeTag(tags, callback);
    }

    /**
     * Send event data with the installation
     *
     * @param attributes    source data
     * @param clbk   call back function
     */
    void sendEventData(Map<String, Object> attributes, Callback clbk) {
        // Null attributes fail the callback; otherwise the local installation's events call sends
        // them.
        if (attributes == null) {
            String msg = "Please provide a data parameter";
            Log.e(TAG, msg);
            clbk.onFailure(new Throwable(msg));
            return;
        }
        getLocalInstallation().events(attributes, clbk);
    }

    /**
     * All three referrer keys must be present; getApplicationInstallReferrer writes them together.
     */
    boolean hasInstallReferrerData() {
        if (!getSharedPreferences().contains("CHK_INSTALL_REFERRER") ||
                !getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS") ||
                !getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS")) {
            return false;
        }
        return true;
    }

    /**
     * Stored encrypted; null when absent.
     */
    String getInstallReferrer() {
        String val = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        if (val == null)
            return null;
        return this.decrypt(val);
    }

    /**
     * The timestamps are stored as encrypted decimal text and read back as 0 when absent.
     */
    long getInstallReferrerClickTs() {
        String val = getSharedPreferences().getString("CHK_INSTALL_REF_CLICK_TS", null);
        if (val == null)
            return 0;
        return Long.valueOf(this.decrypt(val));
    }

    long getInstallReferrerInstallBeginTs() {
        String val = getSharedPreferences().getString("CHK_INSTALL_REF_BEGIN_TS", null);
        if (val == null)
            return 0;
        return Long.valueOf(this.decrypt(val));
    }

    /**
     * Reads the install referrer asynchronously through InstallReferrerHelper. The callback
     * ignores a null referrer and skips the writes when all three stored values already match.
     */
    void getApplicationInstallReferrer() {
        new InstallReferrerHelper(this.context, new InstallReferrerCallback() {
            @Override
            public void onInstallReferrerRead(String referrer, long clickTs, long beginTs) {

                if (referrer == null)
                    return;

                if (hasInstallReferrerData() &&
                        clickTs == getInstallReferrerClickTs() &&
                        beginTs == getInstallReferrerInstallBeginTs() &&
                        referrer.equals(getInstallReferrer())) {
                    return;
                }

                getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", encrypt(referrer)).apply();
                getSharedPreferences().edit().putString("CHK_INSTALL_REF_CLICK_TS", encrypt(Long.toString(clickTs))).apply();
                getSharedPreferences().edit().putString("CHK_INSTALL_REF_BEGIN_TS", encrypt(Long.toString(beginTs))).apply();
            }
        });
    }

    /**
     * Records a referrer passed in from outside, taking the time of this call as its click time.
     * The given context replaces the stored one before preferences are touched, and a null or
     * empty referrer is ignored.
     */
    void sendInstallReferrer(String referrer, Context context) {
        long ts = System.currentTimeMillis();

        if (referrer == null || referrer.length() == 0) return;
        this.context = context;
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER", encrypt(referrer)).apply();
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REF_CLICK_TS", encrypt(Long.toString(ts))).apply();
    }

    private String getRawInstallReferrer() {
        String val = getSharedPreferences().getString("CHK_RAW_INSTALL_REFERRER", null);
        if (val == null) return val;
        return decrypt(val);
    }

    private long getRawInstallReferrerClickTs() {
        String val = getSharedPreferences().getString("CHK_RAW_INSTALL_REF_CLICK_TS", null);
        if (val == null)
            return 0;
        return Long.valueOf(this.decrypt(val));
    }

    @SuppressWarnings("unused")
    private Map<String, String> getRawInstallReferrerParams() {
        String referrerToParse;
        referrerToParse = getRawInstallReferrer();
        try {
            referrerToParse = URLDecoder.decode(referrerToParse, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            referrerToParse = "malformed";
        } catch (IllegalArgumentException e) {
            referrerToParse = "malformed";
        } catch (Exception e) {
            referrerToParse = "malformed";
        }

        //Try to parse referrerToParse with common UrlQuerySanitizer
        //In this way ill formatted conventional parameters will be ignored by sanitizer
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrerToParse);

        List<UrlQuerySanitizer.ParameterValuePair> parametersList = sanitizer.getParameterList();
        HashMap<String, String> extraParameters = new HashMap<>();
        for (UrlQuerySanitizer.ParameterValuePair parametersValuePair : parametersList) {
            extraParameters.put(parametersValuePair.mParameter, parametersValuePair.mValue);
        }
        return extraParameters;
    }

    /**
     * Builds an id from the launch time, device type, payload length, user id and ANDROID_ID. Any
     * exception returns null, which beforeSend treats as no id.
     */
    String getManufacturerId(String userId, String uniqueId, String deviceType, long time, Integer payloadLength) {
        try {
            /* Get evaluator on the device type - used to calculate positionStep  */
            int deviceTypeEvaluator = 2;
            // The third character's code becomes the evaluator: deviceType "abc" gives 'c', which
            // is 99. Shorter strings keep 2.
            if (deviceType.length() > 2) {
                deviceTypeEvaluator = deviceType.charAt(2);
            }

            /* Get evaluator on the timestamp - used to calculate timestampStep and timeToSplit */
            String timestamp = Long.toString(time);
            // timestampStep is the last non-zero digit, read from the end, or 9 when every digit
            // is zero: 1234567890120 gives 2.
            char[] timestampCharacters = timestamp.toCharArray();
            int timestampStep = 9;
            for (int i = timestampCharacters.length - 1; i >= 0; i--) {
                String digit = Character.toString(timestampCharacters[i]);
                if (!digit.contains("0")) {
                    timestampStep = Integer.parseInt(digit);
                    break;
                }
            }

            /* Calculate positionStep */
            int positionStep = deviceTypeEvaluator % timestampStep;

            /* Calculate timeToSplit */
            int timeToSplit = Integer.parseInt(Character.toString(timestamp.charAt(timestamp.length() - 3)));

            /* Split timestamp digits to head and tail */
            char[] digits = timestamp.toCharArray();
            // Traced on that example, positionStep is 99 % 2 = 1, and timeToSplit is the third
            // digit from the end, 1. The digits are cut after timeToSplit places: head [1], tail
            // [2,3,4,5,6,7,8,9,0,1,2,0].
            long[] headAndTail = new long[digits.length];
            for (int i = 0; i < digits.length; i++) {
                headAndTail[i] = Character.getNumericValue(digits[i]);
            }
            List<Long> timestampHead = IdHelper.toList(Arrays.copyOfRange(headAndTail, 0, timeToSplit));
            List<Long> timestampTail = IdHelper.toList(Arrays.copyOfRange(headAndTail, timeToSplit, timestamp.length()));

            /* Create merged timestamp */
            timestampHead.add((long) positionStep);
            // positionStep sits between head and tail: "1" + "1" + "234567890120" gives
            // "11234567890120".
            timestampHead.addAll(timestampTail);

            /* Merge back to one string */
            StringBuilder str = new StringBuilder();
            for (Long aTimestampHead : timestampHead) {
                str.append(Long.toString(aTimestampHead));
            }
            String mergedTimestamp = str.toString();

            /* Insert payload length at the middle of timestamp */
            StringBuilder stringBuilder = new StringBuilder(mergedTimestamp);
            // The payload length goes in at half the merged length: a length of 57 at index 7
            // gives "1123456577890120".
            stringBuilder.insert(mergedTimestamp.length() / 2, payloadLength);
            mergedTimestamp = stringBuilder.toString();


            /* Join the user id, the unique id and the time */
            String joinedInformation;
            // The user id, ANDROID_ID and raw time, joined by IdHelper.separator, are put in front
            // of the merged digits and passed to IdHelper.hash.
            if (userId != null && uniqueId != null && timestamp != null) {
                String[] parts = new String[]{userId, uniqueId, timestamp};
                joinedInformation = TextUtils.join(IdHelper.separator(), parts);
            } else joinedInformation = "";

            /* Generate checksum */
            return IdHelper.hash(joinedInformation + mergedTimestamp);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
