/*
 * Robolectric tests of incoming GCM intents and the notifications they produce. One helper builds
 * a fully populated GCM intent, another starts it and waits for the expected notification count,
 * and stored event payloads are read back by decrypting a preference. The tests cover duplicate
 * and foreign-installation filtering, notification styling and the event-bus path. They also cover
 * dismiss, action and open intents, custom notification handlers, badge counting, the install
 * referrer and the protected-apps dialog.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.CheckBox;

import de.greenrobot.event.EventBus;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import rest.Installation;

/**
 * GCM messages, notifications and their opening, badges, deep links, referrer, protected apps.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * An activity other than the host one, for a notification handler to choose.
     */
    public static class OtherActivity extends Activity {
    }

    /**
     * Shadowed to count and inspect posted notifications.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a GCM receive intent aimed at GcmMessageHandler with a title, text, message id, badge
     * of 3, collapse key public/news, push payload, colors, a small icon by resource name and two
     * actions, the second without an id.
     */
    private static Intent gcm(String messageId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(Host.app(), GcmMessageHandler.class)
                .putExtra("from", "123").putExtra("title", "Sale").putExtra("message", "50% off")
                .putExtra("messageId", messageId).putExtra("androidBadge", "3").putExtra("collapse_key", "public/news")
                .putExtra("push", "{\"offer\":1}").putExtra("color", "#ff0000").putExtra("ledColor", "00ff00")
                .putExtra("smallIcon", "common_full_open_on_phone")
                .putExtra("actions", "[{\"id\":\"like\",\"title\":\"Like\",\"url\":\"example.com/like\"},{\"title\":\"No id\"}]");
    }

    /**
     * Starts the handler and waits until exactly count notifications exist, returning the newest;
     * count 1 returns the element at index 0.
     */
    private Notification notified(Intent message, int count) {
        Host.app().startService(message);
        Host.waitFor(() -> shadowOf(notifications).size() == count, "notification " + count);
        return shadowOf(notifications).getAllNotifications().get(count - 1);
    }

    /**
     * Stored event payloads are encrypted, so they are decrypted before parsing as a JSON array.
     */
    private static JSONArray storedEvents(AdpPushClient client) throws Exception {
        return new JSONArray(client.decrypt(client.getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null)));
    }

    @Test
    public void aGcmMessageBecomesANotificationOnce() {
        AdpPushClient client = Host.init();
        Notification notification = notified(gcm("m1"), 1);

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id is the last part of the collapse key public/news.
        assertEquals("news", notification.getChannelId());
        // Only the action that has an id becomes a notification action.
        assertEquals(1, notification.actions.length);
        assertEquals(R.drawable.common_full_open_on_phone, notification.getSmallIcon().getResId());
        // #ff0000 parses to opaque red, 0xffff0000.
        assertEquals(0xffff0000, notification.color);
        assertEquals(3, client.getBadge());
        // The pending in-app entry holds the user topic, here with a null user, followed by the
        // raw push payload.
        assertTrue(client.getSharedPreferences().getStringSet("pendingInAppMsgs", null)
                .contains("app/testapp/user/null/public/news_BAHDRPA_{\"offer\":1}"));

        // A repeated id, a message meant for another installation, and one with neither title nor
        // text must all be skipped, leaving one notification.
        Host.app().startService(gcm("m1"));
        Host.app().startService(gcm("m2").putExtra("deviceId", "another-installation"));
        Intent empty = gcm("m3");
        empty.removeExtra("title");
        empty.removeExtra("message");
        Host.app().startService(empty);
        Host.settle(500);
        assertEquals(1, shadowOf(notifications).size());

        // A null id with a new payload still notifies.
        notified(gcm(null).putExtra("push", "{\"offer\":2}"), 2);
        // Shared preferences are XML on disk, so the payload's quote appears as &quot;.
        Host.waitFor(() -> new String(Files.readAllBytes(Host.app().getSharedPreferencesPath(Installation.SHARED_PREFERENCES_NAME).toPath()), "UTF-8")
                .contains("offer&quot;:2"), "the second in-app message on disk");
        // A ring buffer of capacity 2 fed m1, m2 and m3 drops the oldest and keeps m2 then m3.
        RingBuffer<String> recent = new RingBuffer<>(2);
        recent.addAll(Arrays.asList("m1", "m2", "m3"));
        assertEquals(Arrays.asList("m2", "m3"), new ArrayList<>(recent));
    }

    @Test
    public void inTheBackgroundAGcmIntentOnTheBusBecomesANotification() {
        Host.init();
        // With the handler service created, its intent posted on the bus must still notify.
        Robolectric.buildService(GcmMessageHandler.class).create();
        EventBus.getDefault().post(new IntentHolder(gcm("b1")));
        Host.waitFor(() -> shadowOf(notifications).size() == 1, "the notification");

        // An id already in the connection's data cache counts as seen, so b2 is skipped.
        PushConnection.dataCache.add("b2");
        EventBus.getDefault().post(new IntentHolder(gcm("b2")));
        Host.settle(500);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void openingDismissingAndActionsReachTheReceiver() throws Exception {
        AdpPushClient client = Host.init();
        Notification notification = notified(gcm("o1"), 1);

        // Dismissing, tapping the action and opening are each recorded as stored events, checked
        // below in that order.
        notification.deleteIntent.send();
        notification.actions[0].actionIntent.send();
        Host.waitFor(() -> shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> "like".equals(i.getAction())
                && Host.app().getPackageName().equals(i.getPackage())), "the action broadcast");
        Intent url = shadowOf(Host.app()).getNextStartedActivity();
        // The action's url, given without a scheme, opens with http prepended.
        assertEquals(Uri.parse("http://example.com/like"), url.getData());

        notification.contentIntent.send();
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, "the handler activity");
        assertEquals(Host.HostActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        client.appWillOpenUrl(Uri.parse(" "));
        JSONArray stored = storedEvents(client);
        // Three entries: DISMISSED first, then the like action, then OPENED for message o1.
        assertEquals(3, stored.length());
        assertEquals("DISMISSED", stored.getJSONObject(0).getString("actionType"));
        assertEquals("like", stored.getJSONObject(1).getString("actionId"));
        assertEquals("OPENED", stored.getJSONObject(2).getString("actionType"));
        assertEquals("o1", stored.getJSONObject(2).getString("msgId"));
    }

    @Test
    public void aNotificationHandlerChoosesTheActivityAndMayStopBuildingOrOpening() throws Exception {
        AdpPushClient client = Host.init();
        // The handler sends opens to OtherActivity, declines to build when the title is stop, and
        // returns true from notificationOpened only for h2.
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public Class getActivityClass(ChabokNotification notification) {
                return OtherActivity.class;
            }

            @Override
            public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
                return !"stop".equals(notification.getTitle());
            }

            @Override
            public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
                return "h2".equals(notification.getId());
            }
        });
        notified(gcm("h1"), 1).contentIntent.send();
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, "the chosen activity");
        assertEquals(OtherActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // For h2, notificationOpened returns true and no activity starts; h3, titled stop, is
        // never built, so two notifications remain.
        notified(gcm("h2"), 2).contentIntent.send();
        Host.app().startService(gcm("h3").putExtra("title", "stop"));
        Host.settle(500);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void badgesCountInTheBackgroundAndResetInTheForeground() {
        AdpPushClient client = Host.init();
        Host.Recorder recorder = Host.record();
        // In the background each increment posts a BadgeUpdate with the running total, so the
        // second carries 2.
        client.incBadge();
        client.incBadge();
        assertEquals(2, recorder.all(BadgeUpdate.class).get(1).getBadge());

        // Coming to the foreground with auto-reset on clears the badge and keeps it at 0 through
        // further increments.
        ActivityController<Host.HostActivity> activity = Host.foreground();
        assertEquals(0, client.getBadge());
        client.incBadge();
        assertEquals(0, client.getBadge());

        activity.pause();
        // With auto-reset off the increment sticks across resume, and resetBadge sets 0 and also
        // removes the posted notification.
        client.setAutoResetBadge(false);
        client.incBadge();
        activity.resume();
        assertEquals(1, client.getBadge());
        notified(gcm("r1"), 1);
        client.resetBadge();
        assertEquals(0, client.getBadge());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theReferrerBroadcastIsKeptAndSentWithTheInstallation() throws Exception {
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();
        // A referrer broadcast without the referrer extra stores nothing.
        Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        Host.settle(100);
        assertFalse(client.getSharedPreferences().contains("CHK_RAW_INSTALL_REFERRER"));

        // The real referrer is kept, sent with the installation at registration as rawReferrer,
        // and then no longer held.
        Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news"));
        Host.foreground();
        client.register("user-1");
        Host.waitFor(() -> recorder.has(AppState.REGISTERED), "registration");
        assertEquals("utm_source=news", Host.backend.installations.get(client.getInstallationId()).getString("rawReferrer"));
        assertFalse(client.hasInstallReferrerData());
    }

    @Test
    public void protectedAppsGuideShowsOnlyWhereTheSettingsExist() {
        // Init with this manufacturer posts PROTECTED_GRANT_NEEDED; hasProtectedAppSupport is then
        // checked with the manufacturer switched.
        ShadowBuild.setManufacturer("HUAWEI");
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();
        assertTrue(recorder.has(AppState.PROTECTED_GRANT_NEEDED));
        ShadowBuild.setManufacturer("Google");
        assertFalse(client.hasProtectedAppSupport());

        Activity activity = Host.foreground().get();
        // With no activity resolving the protect settings intent no dialog appears; the
        // preferences are then cleared so the second call starts from empty ProtectedApps
        // preferences.
        client.showProtectedAppSettings(activity, "App", null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).edit().clear().commit();

        Intent settings = new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = "com.huawei.systemmanager";
        resolved.activityInfo.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        // Once the settings intent resolves, the dialog shows even with the switched manufacturer,
        // and checking its box saves skipProtectedAppsMessage as true.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(settings, resolved);
        client.showProtectedAppSettings(activity, "App", null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        assertTrue(activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppsMessage", false));
    }
}
