/*
 * Checks client settings end to end: switching to production servers with a default tracker,
 * publishing delivery reports and using a custom notification icon, and the alarm that drops the
 * broker connection once the app goes to the background. Outcomes are read from a Host.Recorder, a
 * Host.Observer, posted notifications or the backend's saved installation.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Client settings: development or production servers, default tracker, delivery topic, icons and
 * the background timer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void productionServersAndTheDefaultTracker() throws Exception {
        Host.Recorder recorder = Host.record();
        // setDevelopment returns the client, and with false the stored host becomes the production
        // broker address checked next.
        AdpPushClient client = Host.init().setDevelopment(false);
        client.setDefaultTracker("campaign-x");
        assertEquals("testapp.messaging.example", client.getSharedPreferences().getString("host", null));
        Host.foreground();
        client.register("user-1");
        Host.waitFor(() -> recorder.has(ConnectionStatus.CONNECTED), "the production broker");
        JSONObject installation = Host.backend.installations.get(client.getInstallationId());
        assertEquals("campaign-x", installation.getString("defaultTracker"));
    }

    @Test
    public void deliveriesArePublishedAndIconsUsed() throws Exception {
        AdpPushClient client = Host.registered("user-1", "private/news");
        client.enableDeliveryTopic();
        // The # wildcard lets the observer see every delivery topic; the one expected ends with
        // the message id d1.
        Host.Observer broker = new Host.Observer("app/testapp/event/delivery/#");
        PushMessage message = new PushMessage();
        message.setId("d1");
        message.setUser("user-1");
        message.setChannel("news");
        client.publish(message, new Host.Result<>());
        Host.waitFor(() -> broker.saw("app/testapp/event/delivery/d1"), "the delivery");

        client.setNotificationIconSilhouette(R.drawable.common_full_open_on_phone);
        assertEquals(R.drawable.common_full_open_on_phone, notified("Hi", "news").getSmallIcon().getResId());
    }

    private static Notification notified(String title, String topic) {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup below matches on the title alone, so each call needs a distinct title;
        // messageId reuses the title.
        Host.app().startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(Host.app(), GcmMessageHandler.class)
                .putExtra("title", title).putExtra("messageId", title).putExtra("collapse_key", topic));
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))), "the notification " + title);
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    @Test
    public void inTheBackgroundTheTimerStopsTheConnection() throws Exception {
        // Installing this package makes the GoogleApiAvailability stub report SUCCESS, unlike the
        // other tests.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(Host.app().getPackageManager()).installPackage(playServices);
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();
        ActivityController<Host.HostActivity> activity = Host.foreground();
        client.register("user-1");
        Host.waitFor(() -> recorder.has(ConnectionStatus.CONNECTED), "the connection");

        activity.pause();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // The alarm whose pending intent has the action BackgroundTimeExceeded is fired at once
        // with send() instead of waiting for it; get() throws if no such alarm was scheduled after
        // the pause.
        shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> "BackgroundTimeExceeded".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().get().operation.send();
        Host.waitFor(() -> !PushConnection.connection.isConnected(), "the background timer");
    }
}
