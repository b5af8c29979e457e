/*
 * Test state is static and shared across tests: the backend, the started service controllers, the
 * list of started intents and the start id. reset must run first in each test, and it clears the
 * library's singletons and the EventBus. After that come record, init, foreground and register,
 * usually through registered. waitFor drives everything, starting pending services and advancing
 * the main looper in 20 ms steps until a condition holds.
 */
package com.lorredex.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the tests: starts the backend and broker stand-ins once per JVM, resets
 * the library's singletons, starts the services the library asks for and idles the main looper.
 */
public final class Host {

    /**
     * Passed to init as the handler activity and resumed by foreground to bring the app to the
     * foreground.
     */
    public static class HostActivity extends Activity {
    }

    /**
     * Records what is posted on the bus.
     */
    public static class Recorder {
        /**
         * Synchronized because events can be posted from background threads while the test thread
         * reads. all and has go through this list, and all holds its lock while iterating, as a
         * synchronized list requires.
         */
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * With EventBus's default event inheritance, a handler for Object receives every posted
         * event.
         */
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Uses equals, so it fits values such as ConnectionStatus.CONNECTED.
         */
        boolean has(Object event) {
            return events.contains(event);
        }

        <T> List<T> all(Class<T> type) {
            List<T> found = new ArrayList<>();
            synchronized (events) {
                for (Object event : events)
                    if (type.isInstance(event))
                        found.add(type.cast(event));
            }
            return found;
        }
    }

    /**
     * Made once per JVM, so every test in a run sees the same ANDROID_ID.
     */
    private static final String ANDROID_ID = Long.toHexString(Double.doubleToLongBits(Math.random()));
    /**
     * Keeps what a callback was told.
     */
    static final class Result<T> implements Callback<T> {
        /**
         * volatile because the callback may run on a pool thread while the test thread polls these
         * fields.
         */
        volatile T value;
        volatile Throwable error;
        private volatile boolean done;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
            done = true;
        }

        Result<T> await() {
            // Polls through waitFor, so services and the main looper keep running while it waits.
            // It fails the test after the 20 s limit.
            waitFor(() -> done, "the callback");
            return this;
        }
    }

    /**
     * A plain MQTT client on the broker, to see what the library publishes and to publish to it.
     */
    static final class Observer {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        final MqttClient client;

        Observer(String topicFilter) throws MqttException {
            // A random client id keeps several observers from sharing an id, since an MQTT broker
            // drops an older connection when a new one uses the same id.
            client = new MqttClient("ssl://sandbox.push.example:4443", "observer-" + Math.random(), new MemoryPersistence());
            client.connect();
            // Each message is stored as "topic payload", so saw can match text in either part.
            client.subscribe(topicFilter, (topic, message) -> seen.add(topic + " " + new String(message.getPayload(), "UTF-8")));
        }

        boolean saw(String text) {
            synchronized (seen) {
                for (String message : seen)
                    if (message.contains(text))
                        return true;
            }
            return false;
        }
    }

    /**
     * Null until the first startStandIns call, then kept for the rest of the JVM.
     */
    static BackendServer backend;
    /**
     * Keyed by class name so that a second start of the same service reuses the instance already
     * created, instead of creating another.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Every service intent the library started, in order.
     */
    static final List<Intent> started = Collections.synchronizedList(new ArrayList<>());
    /**
     * Increases with each startCommand; reset does not clear it.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The backend server in this JVM and mosquitto, once. The device's clock reads the wall-clock
     * time (Robolectric's would start near zero).
     */
    static void startStandIns() throws Exception {
        // Set on every call, before the check below, so each test starts from the current
        // wall-clock time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        if (backend == null) {
            backend = new BackendServer("target/tls/server.p12", 443);
            Process broker = new ProcessBuilder("mosquitto", "-c", "target/tls/mosquitto.conf")
                    .redirectErrorStream(true).redirectOutput(new File("target/tls/mosquitto.log")).start();
            // Stops the broker process when the JVM exits and waits for it to end.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                broker.destroy();
                try {
                    broker.waitFor();
                } catch (InterruptedException ignored) {
                }
            }));
            // Polls until port 4443 accepts a TCP connection, for up to 20 s.
            waitFor(() -> {
                try (Socket ignored = new Socket("127.0.0.1", 4443)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, "the broker");
        }
    }

    static void reset() throws Exception {
        startStandIns();
        // a device has an ANDROID_ID, and Android's provider of PBEWithMD5AndDES is BouncyCastle
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // getProviders()[1] is the second provider. BouncyCastle is removed first, because
        // insertProviderAt does nothing for a provider already installed, and then inserted at
        // 1-based position 2, ahead of SUN. After that the second provider is no longer SUN, so
        // this runs once per JVM.
        if (Security.getProviders()[1].getName().equals("SUN")) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 2);
        }
        // The old client is disconnected before its reference is dropped, so it does not stay
        // connected into the next test.
        if (PushConnection.connection != null)
            PushConnection.connection.disconnectExistingClient();
        PushConnection.instance = null;
        PushConnection.connection = null;
        PushConnection.dataCache.clear();
        set(AdpPushClient.class, "pushClientInstance", null);
        set(AdpPushClient.class, "FORCE_STICKY", false);
        AdpPushClient.failed_tries = 0;
        set(PushEventHandler.class, "instance", null);
        set(EventBus.class, "defaultInstance", null);
        set(com.lorredex.push.location.LocationManager.class, "instance", null);
        // Clearing the controllers makes the next test create its services fresh.
        services.clear();
        started.clear();
    }

    /**
     * Sets static fields only, since null is passed as the instance. Private fields are made
     * reachable first, and a field name that no longer exists throws NoSuchFieldException.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Recorder record() {
        Recorder recorder = new Recorder();
        // Registers on whatever default bus exists now. Called after reset, that is the new bus,
        // so the recorder sees the events that init and register post.
        EventBus.getDefault().register(recorder);
        return recorder;
    }

    static AdpPushClient init() {
        return AdpPushClient.init(app(), HostActivity.class, "testapp/123", "api-key", "user", "pass");
    }

    /**
     * The handler activity resumed: the app comes to the foreground.
     */
    static ActivityController<HostActivity> foreground() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    /**
     * init, foreground and register the user, then wait for the connection.
     */
    static AdpPushClient registered(String userId, String... channels) {
        Recorder recorder = record();
        AdpPushClient client = init();
        foreground();
        client.register(userId, channels);
        // The recorder is registered before init, so a CONNECTED posted early is not missed.
        waitFor(() -> recorder.has(ConnectionStatus.CONNECTED), "connected");
        return client;
    }

    /**
     * Starts the services the library asked for, as Android would.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so this drains the queue,
        // including services started while earlier ones ran.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            try {
                Class cls = Class.forName(name);
                if (IntentService.class.isAssignableFrom(cls)) {
                    // Each intent gets a new IntentService instance that handles it synchronously
                    // on the test thread; the instance is not kept.
                    Robolectric.buildIntentService(cls, intent).create().handleIntent();
                    continue;
                }
                ServiceController<?> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                    services.put(name, controller);
                    // Builds a list of every service created so far and sets it on the shadow
                    // ActivityManager, so that it reports them as running.
                    List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                    for (String service : services.keySet()) {
                        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                        info.service = new ComponentName(app(), service);
                        running.add(info);
                    }
                    shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
                }
                // Every start, including the first, delivers onStartCommand with flags 0 and the
                // next start id.
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                // This exception is caught in waitFor and rethrown as an AssertionError.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Plays Android (services, main looper) until the condition holds, for up to 20 seconds. The
     * clock of instrumented code is Robolectric's: each round of 20 ms moves it on as much.
     */
    static void waitFor(Callable<Boolean> condition, String what) {
        try {
            // There are at most 1000 rounds, each moving Robolectric's clock 20 ms and sleeping 20
            // ms of real time. That is 20 s of device time and at least 20 s of real time. The
            // condition is checked after services and the looper have run, so a condition already
            // met passes in the first round.
            for (int round = 0; round < 1000; round++) {
                runServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call())
                    return;
                // The real sleep gives background threads, such as network and MQTT ones, time to
                // make progress.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or from a service is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Plays Android for a while, for things that must not happen.
     */
    static void settle(long millis) {
        int[] rounds = {0};
        // Each round adds 20 ms: settle(100) returns after 5 rounds, and settle(20000) passes on
        // the last round. Any larger value reaches the round limit and fails the test.
        waitFor(() -> ++rounds[0] * 20 >= millis, "time to pass");
    }
}
