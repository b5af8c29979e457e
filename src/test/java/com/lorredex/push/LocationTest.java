/*
 * Robolectric tests of the location manager, with the shadow platform location manager feeding
 * simulated GPS fixes. Each test resets the host, connects the manager with a recording listener,
 * and checks where a fix goes: the event recorder, the listener, the last location, callback
 * intents and the broker's geo topic. Fine-location permission gates the single-location request,
 * tracking stops once its duration has run out, and geofences from push messages notify on entry
 * until their count is spent.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.lorredex.push.location.LocationEvent;
import com.lorredex.push.location.LocationManager;
import com.lorredex.push.location.LocationMode;
import com.lorredex.push.location.OnLocationUpdateListener;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Location tracking and geofences, with Robolectric playing the device's location provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * A service with no behaviour; it only serves as the component of a callback intent that the
     * test then finds among Host.started.
     */
    public static class CallbackService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Records callbacks in arrival order: the string connected, each Location, and the string
     * geofences. Tests read entries by index and expect the connection at index 0.
     */
    public static class Listener implements OnLocationUpdateListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onConnected(Bundle bundle) {
            calls.add("connected");
        }

        @Override
        public void onSuspended() {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        @Override
        public void onLocationUpdated(Location location) {
            calls.add(location);
        }

        @Override
        public void onGeofencesRegisteredSuccessful() {
            calls.add("geofences");
        }
    }

    private final Listener listener = new Listener();
    private ShadowLocationManager provider;

    /**
     * Registers a package named com.google.android.gms with the shadow package manager, and keeps
     * the shadow of the platform location manager so fixes can be simulated.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(Host.app().getPackageManager()).installPackage(playServices);
        provider = shadowOf((android.location.LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The recorder exists before init, so a CONNECTED event posted during init is still captured.
     */
    private LocationManager connected() {
        Host.Recorder recorder = Host.record();
        LocationManager manager = LocationManager.init(Host.app());
        manager.addListener(listener);
        Host.waitFor(() -> recorder.has(LocationEvent.CONNECTED), "the api client");
        return manager;
    }

    /**
     * Simulates a GPS fix with 5 m accuracy stamped now. It then settles background work, runs
     * main-looper tasks due within 2 seconds, and settles again so callbacks posted by those tasks
     * also finish.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        provider.simulateLocation(location);
        Host.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Host.settle(100);
    }

    @Test
    public void initConnectsTheApiClient() {
        Host.init();
        connected();
        assertEquals("connected", listener.calls.get(0));
    }

    @Test
    public void aSingleLocationIsSentEverywhereOnlyWithPermission() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        Host.Observer broker = new Host.Observer("app/testapp/event/geo/#");
        LocationManager manager = connected();
        // Without ACCESS_FINE_LOCATION this request must register no pending intent with the
        // provider.
        manager.requestSingleLocation(null);
        Host.settle(100);
        assertTrue(provider.getLocationUpdatePendingIntents().isEmpty());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Recording starts only after the grant, so the first Location recorded is the fix below.
        Host.Recorder recorder = Host.record();
        manager.addCallbackIntent(new Intent(Host.app(), CallbackService.class));
        manager.requestSingleLocation(null);
        Host.settle(100);
        fix(35.7, 51.4);

        assertTrue(recorder.has(LocationMode.TRACKING_STOPPED));
        Location sent = recorder.all(Location.class).get(0);
        assertEquals(35.7, sent.getLatitude(), 0);
        // Index 1 because the connected entry sits at index 0; the same object reaches the
        // listener and getLastLocation.
        assertSame(sent, listener.calls.get(1));
        assertSame(sent, manager.getLastLocation());
        Intent callback = Host.started.stream()
                .filter(i -> i.getComponent().getClassName().equals(CallbackService.class.getName())).findFirst().get();
        assertEquals(51.4, ((Location) callback.getParcelableExtra(LocationManager.LOCATION_KEY)).getLongitude(), 0);
        Host.waitFor(() -> broker.saw("\"lat\":35.7"), "the geo event");
        assertTrue(broker.saw("event/geo/" + client.getInstallationId()));
    }

    @Test
    public void trackingFollowsTheStoredIntervalUntilTheDurationHasPassed() throws Exception {
        Host.init();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.Recorder recorder = Host.record();
        LocationManager manager = connected();
        // The assertions show the second argument becomes a 10000 ms interval and the third a 5 m
        // minimum distance; the first is the duration the sleep below outlasts.
        manager.startTrackingMe(1, 10, 5);
        Host.settle(100);
        fix(35.7, 51.4);

        android.location.LocationRequest request = provider.getLocationRequests(android.location.LocationManager.GPS_PROVIDER).get(0);
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(5, request.getMinUpdateDistanceMeters(), 0);
        // A fix inside the duration posts no LocationMode change.
        assertEquals(0, recorder.all(LocationMode.class).size());

        // Sleeping 1.1 s passes the duration of 1, so the next fix stops tracking while still
        // becoming the last location.
        Thread.sleep(1100);
        fix(35.8, 51.5);
        assertTrue(recorder.has(LocationMode.TRACKING_STOPPED));
        assertEquals(35.8, manager.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void geofencesFromMessagesNotifyUntilTheirCountIsUsedUp() throws Exception {
        Host.init();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connected();
        long later = System.currentTimeMillis() + 60000;
        // expire:1 is a time long past, so old should never notify; home expires a minute from
        // now.
        EventBus.getDefault().post(geofence("{id:'old', center:[35.7, 51.4], r:100, count:1, expire:1}"));
        EventBus.getDefault().post(geofence("{id:'home', center:[35.7, 51.4], r:100, count:1, enter:'Welcome', exit:'Bye', expire:" + later + "}"));
        Host.settle(100);
        // Both posts yield one registration callback, so the listener holds exactly connected and
        // geofences.
        assertEquals("geofences", listener.calls.get(1));
        assertEquals(2, listener.calls.size());

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        fix(35.7, 51.4);
        Host.waitFor(() -> shadowOf(notifications).size() == 1, "the enter notification");
        Notification entered = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("home", entered.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome", entered.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notifications.getNotificationChannel(entered.getChannelId()) != null);

        // One degree of latitude north is about 111 km, far outside the 100 m radius. With count 1
        // already used, leaving posts no Bye notification and Welcome stays.
        fix(36.7, 51.4);
        Host.settle(300);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Welcome", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Wraps the lenient JSON, whose single quotes and bare keys org.json accepts, as data.geofence
     * of a message whose id is the string's hash code.
     */
    private static PushMessage geofence(String json) throws Exception {
        return PushMessage.fromJson(new JSONObject().put("id", json.hashCode() + "").put("data", new JSONObject().put("geofence", new JSONObject(json))));
    }
}
