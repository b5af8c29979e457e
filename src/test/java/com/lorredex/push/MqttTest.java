/*
 * Robolectric tests of the push connection against a real MQTT broker, driving the client through
 * Host helpers and watching topics with Host.Observer. They cover service actions and broadcasts
 * that connect or drop the connection, screen and network handling, and publishing with duplicate
 * suppression. They also cover channel and event subscriptions, tracked events that go by HTTP
 * when disconnected, messages cached offline until reconnect, and stored client events cleared
 * after delivery. Callbacks land in Host.Result objects whose await blocks until the callback
 * fires.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PushConnection over MQTT against mosquitto.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Turns the callback-style getStatus into a direct value by blocking on the Result.
     */
    private static ConnectionStatus status(AdpPushClient client) {
        Host.Result<ConnectionStatus> result = new Host.Result<>();
        client.getStatus(result);
        return result.await().value;
    }

    /**
     * Fires a service action and waits on the shared static connection until it reaches the
     * expected state; the action name doubles as the wait's description.
     */
    private static void act(String action, boolean connected) {
        PushService.performAction(Host.app(), action);
        Host.waitFor(() -> PushConnection.connection.isConnected() == connected, action);
    }

    @Test
    public void serviceActionsConnectAndDisconnect() {
        // Before registration the connection is down; registering posts exactly CONNECTING then
        // CONNECTED, in that order.
        assertEquals(ConnectionStatus.DISCONNECTED, status(Host.init()));
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.registered("user-1");
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), recorder.all(ConnectionStatus.class));
        assertEquals(ConnectionStatus.CONNECTED, status(client));

        // DISCONNECT, STOP and BackgroundTimeExceeded leave the connection down, while RECONNECT,
        // RESTART and KEEP_ALIVE bring or keep it up.
        act("DISCONNECT", false);
        assertEquals(ConnectionStatus.DISCONNECTED, status(client));
        act("RECONNECT", true);
        act("STOP", false);
        act("RESTART", true);
        act("KEEP_ALIVE", true);
        act("BackgroundTimeExceeded", false);
        // After BackgroundTimeExceeded dropped it, the boot-completed broadcast alone must
        // reconnect.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.waitFor(() -> PushConnection.connection.isConnected(), "the boot broadcast");
        act("DISCONNECT", false);
        // The package's own restart action, sent as a plain broadcast, reconnects too.
        Host.app().sendBroadcast(new Intent("com.lorredex.push.service.RESTART"));
        Host.waitFor(() -> PushConnection.connection.isConnected(), "the restart broadcast");
    }

    @Test
    public void networkAndScreenChangesActThroughTheirHandlers() {
        Host.registered("user-1");
        act("DISCONNECT", false);
        // With a network available, a connectivity change reconnects a disconnected client.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> PushConnection.connection.isConnected(), "a reconnection on network change");

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> !PushConnection.isScreenOn(), "screen off");
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(PushConnection::isScreenOn, "screen on");

        act("DISCONNECT", false);
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same broadcast must not reconnect; 500 ms of settling gives
        // any reconnect time to show up.
        shadowOf(manager).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(500);
        assertFalse(PushConnection.connection.isConnected());
    }

    @Test
    public void aPublishedMessageReachesTheRecipientOnceAndIsNotified() throws Exception {
        // The client registers with private/news and then publishes to its own user id on news, so
        // it is both sender and recipient.
        AdpPushClient client = Host.registered("user-1", "private/news");
        Host.Recorder recorder = Host.record();
        Host.Result<Object> sent = new Host.Result<>();
        client.publish("user-1", "news", "hello", sent);
        // On success the publish callback reports true as its value.
        assertEquals(true, sent.await().value);

        Host.waitFor(() -> recorder.all(PushMessage.class).size() == 1, "the message");
        PushMessage received = recorder.all(PushMessage.class).get(0);
        assertEquals("hello", received.getBody());
        assertTrue(received.getReceivedAt() > 0);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).size() == 1, "the notification");

        // Round-tripping through JSON keeps the message id, so republishing must not deliver a
        // second copy. The two-argument publish to news adds none either, and a channel containing
        // a slash fails with an error.
        PushMessage again = PushMessage.fromJson(new JSONObject(received.toJson().toString()));
        client.publish(again, new Host.Result<>());
        client.publish("news", "to all", new Host.Result<>());
        Host.Result<Object> slash = new Host.Result<>();
        client.publish("a/b", "x", slash);
        assertNotNull(slash.await().error);
        Host.settle(500);
        assertEquals(1, recorder.all(PushMessage.class).size());
    }

    @Test
    public void subscriptionsChangeOnTheBroker() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        Host.Recorder recorder = Host.record();
        Host.Result<Object> live = new Host.Result<>();
        // The true flag makes sports a subscription that getSubscriptions leaves out, while
        // weather, without it, is listed; both still receive messages.
        client.subscribe("sports", true, live);
        Host.Result<Object> stored = new Host.Result<>();
        client.subscribe("weather", stored);
        assertNotNull(live.await().value);
        assertNotNull(stored.await().value);
        assertTrue(Arrays.asList(client.getSubscriptions()).contains("weather"));
        assertFalse(Arrays.asList(client.getSubscriptions()).contains("sports"));

        // The observer listens on an unused topic and serves as a second client that publishes
        // with QoS 1, not retained, to the public user topics.
        Host.Observer broker = new Host.Observer("app/testapp/none");
        broker.client.publish("app/testapp/user/public/sports", "{\"id\":\"s1\"}".getBytes(), 1, false);
        broker.client.publish("app/testapp/user/public/weather", "{\"id\":\"w1\"}".getBytes(), 1, false);
        Host.waitFor(() -> recorder.all(PushMessage.class).size() == 2, "both channels");

        Host.Result<Object> unsubscribed = new Host.Result<>();
        client.unsubscribe("sports", unsubscribed);
        assertNotNull(unsubscribed.await().value);
        // After unsubscribing, a new sports message must not arrive, so the count stays at the two
        // earlier ones.
        broker.client.publish("app/testapp/user/public/sports", "{\"id\":\"s2\"}".getBytes(), 1, false);
        Host.settle(500);
        assertEquals(2, recorder.all(PushMessage.class).size());
    }

    @Test
    public void eventsReachTheirSubscribersUntilUnsubscribed() throws Exception {
        Host.Recorder recorder = Host.record();
        Host.Observer broker = new Host.Observer("app/testapp/event/#");
        AdpPushClient client = Host.init();
        Host.foreground();
        // Published before registration, this event is held and goes out on
        // event/early/<installationId> once the connection is up.
        client.publishEvent("early", new JSONObject().put("n", 0));
        client.register("user-1");
        Host.waitFor(() -> broker.saw("event/early/" + client.getInstallationId()), "the event kept for the connection");

        String id = client.getInstallationId();
        Host.Result<Object> any = new Host.Result<>();
        client.subscribeEvent("score", any);
        Host.Result<Object> mine = new Host.Result<>();
        client.subscribeEvent("score", id, mine);
        assertNotNull(any.await().value);
        assertNotNull(mine.await().value);
        client.publishEvent("score", new JSONObject().put("n", 1));
        // Subscribed both to any sender and to its own id, the client still gets the event once,
        // on event/score/<id>, with its data intact.
        Host.waitFor(() -> recorder.all(PushMessage.class).size() == 1, "the event");
        PushMessage event = recorder.all(PushMessage.class).get(0);
        assertEquals("event/score/" + id, event.getChannel());
        assertEquals(1, event.getData().getInt("n"));

        Host.Result<Object> offAny = new Host.Result<>();
        client.unsubscribeEvent("score", offAny);
        Host.Result<Object> offMine = new Host.Result<>();
        client.unsubscribeEvent("score", id, offMine);
        assertNotNull(offAny.await().value);
        assertNotNull(offMine.await().value);
        client.publishEvent("score", new JSONObject().put("n", 2));
        // After both unsubscribes the second event still reaches the broker, but no new message
        // reaches the client.
        Host.waitFor(() -> broker.saw("\"n\":2"), "the second event on the broker");
        Host.settle(300);
        assertEquals(1, recorder.all(PushMessage.class).size());
    }

    @Test
    public void trackedEventsGoToTheTrackTopicOrByHttp() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        Host.Observer broker = new Host.Observer("app/testapp/track/#");
        // While connected, a tracked event is published to
        // app/testapp/track/<name>/<installationId>.
        client.track("purchase", new JSONObject().put("sku", "A1"));
        Host.waitFor(() -> broker.saw("app/testapp/track/purchase/" + client.getInstallationId()), "the tracked event");
        assertTrue(broker.saw("\"sku\":\"A1\""));

        act("DISCONNECT", false);
        // Once disconnected, the event goes by HTTP to the fake backend, nested under
        // events[0].eventData[0] with the payload at data.data, and the stored copy is cleared
        // after sending.
        client.track("refund", new JSONObject().put("sku", "A2"));
        JSONObject installation = Host.backend.installations.get(client.getInstallationId());
        Host.waitFor(() -> installation.has("events"), "the event by HTTP");
        JSONObject sent = installation.getJSONArray("events").getJSONObject(0).getJSONArray("eventData").getJSONObject(0);
        assertEquals("A2", sent.getJSONObject("data").getJSONObject("data").getString("sku"));
        assertTrue(sent.getString("topic").contains("/track/refund/"));
        Host.waitFor(() -> !EventStorage.hasData(), "the sent event to be cleared");
    }

    @Test
    public void messagesPublishedWhileDisconnectedGoOnReconnect() {
        AdpPushClient client = Host.registered("user-1", "private/news");
        Host.Recorder recorder = Host.record();
        act("DISCONNECT", false);
        Host.Result<Object> kept = new Host.Result<>();
        // Publishing while disconnected reports an error but keeps the message as one entry of the
        // offlineCache string set in shared preferences.
        client.publish("user-1", "news", "later", kept);
        assertNotNull(kept.await().error);
        assertEquals(1, client.getSharedPreferences().getStringSet("offlineCache", null).size());

        // Reconnecting sends the cached message to its recipient and removes the offlineCache key
        // entirely.
        act("RECONNECT", true);
        Host.waitFor(() -> recorder.all(PushMessage.class).size() == 1, "the kept message");
        assertEquals("later", recorder.all(PushMessage.class).get(0).getBody());
        assertFalse(client.getSharedPreferences().contains("offlineCache"));
    }

    @Test
    public void storedClientEventsArePublishedAndClearedOnDelivery() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        Host.Observer broker = new Host.Observer("app/testapp/event/clientEvent/#");
        // Opening a URL publishes a client event whose JSON carries the slash escaped as \/, and
        // the stored event is cleared once delivered.
        client.appWillOpenUrl(Uri.parse("app://promo/2"));
        Host.waitFor(() -> broker.saw("promo\\/2"), "the client event");
        Host.waitFor(() -> !EventStorage.hasData(), "the stored event to be cleared");
    }
}
