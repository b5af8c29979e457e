/*
 * A Robolectric test that drives the push client from start to finish. App.onCreate initialises
 * the client before the test body runs. The test then adds a listener, sets up an activity and
 * registers "alice". It waits for CONNECTED, then subscribes to and publishes on "news", and waits
 * until that message comes back and a notification is posted. Each asynchronous call takes a
 * Host.Result as its callback, and its value is read through await before printing.
 */
package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example host app: an Application that calls AdpPushClient.init as an app does, and one activity.
 * Robolectric loads the app; this class plays the rest of Android (it starts the services the
 * library asks for and idles the main looper) and prints what comes back.
 * Run with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.App.class)
public class ExampleApp {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Runs inside Application.onCreate, so the client already exists when run calls
            // AdpPushClient.get.
            AdpPushClient.init(this, MainActivity.class, "demo/1001", "demo-api-key", "demo-user", "demo-password");
        }
    }

    public static class MainActivity extends Activity {
    }

    public static class Listener {
        /**
         * Both fields are volatile because bus events can arrive on another thread, such as the
         * connection's worker, while run polls them from its lambdas.
         */
        volatile boolean connected;
        volatile PushMessage received;

        public void onEvent(ConnectionStatus status) {
            System.out.println("Connection: " + status);
            // The |= keeps connected true once any CONNECTED arrives, so a later DISCONNECTED
            // event does not clear it.
            connected |= status == ConnectionStatus.CONNECTED;
        }

        public void onEvent(PushMessage message) {
            received = message;
        }
    }

    @Test
    public void run() throws Exception {
        Host.startStandIns();
        AdpPushClient client = AdpPushClient.get();
        Listener listener = new Listener();
        client.addListener(listener);
        // setup takes the activity through create, start and resume before anything is registered.
        Robolectric.buildActivity(MainActivity.class).setup();

        client.register("alice");
        // Waits for the connection first, because PushConnection reports false or failure for
        // subscriptions and publishes made while the broker is not connected.
        Host.waitFor(() -> listener.connected, "the connection");
        Host.Result<Object> subscribed = new Host.Result<>();
        client.subscribe("news", subscribed);
        System.out.println("Subscribed to news: " + subscribed.await().value);
        Host.Result<Object> published = new Host.Result<>();
        client.publish("news", "Hello from the example", published);
        System.out.println("Published: " + published.await().value);

        // The message published to "news" comes back through the subscription and reaches the
        // listener as a PushMessage.
        Host.waitFor(() -> listener.received != null, "the message");
        System.out.println("Received: " + listener.received.toJson());
        NotificationManager notifications = (NotificationManager) client.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously after the message arrives, so the test polls
        // the shadow until one is present.
        Host.waitFor(() -> shadowOf(notifications).size() > 0, "the notification");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("Notification on channel " + notification.getChannelId() + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        Host.Result<ConnectionStatus> status = new Host.Result<>();
        client.getStatus(status);
        System.out.println("Status: " + status.await().value);
        System.out.println("Installation id: " + client.getInstallationId());
    }
}
