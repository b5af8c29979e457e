/*
 * Drives the push client through registration, guest switching, unregistering, tags, user info,
 * verification codes, notification settings, subscriptions, a server outage and events sent while
 * disconnected, then checks what the HTTPS backend kept. Each test starts from Host.reset() and
 * takes its client from Host.init() or Host.registered(). Outcomes are read from events a
 * Host.Recorder saw, from Host.Result callbacks whose await() carries the error, or from the
 * installation JSON that saved() looks up.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import backend.BackendServer;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registration and the installation jobs, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * The lookup uses the client's installation id at call time, so it follows the current
     * installation after a re-registration; ConcurrentHashMap.get throws on a null key, so call it
     * only while the client still has an id.
     */
    private static JSONObject saved(AdpPushClient client) {
        return Host.backend.installations.get(client.getInstallationId());
    }

    @Test
    public void registerSavesTheInstallationAndStartsThePushService() throws Exception {
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();
        client.setClientVersion("1.2.3");
        Host.foreground();
        client.register("user-1", new String[]{"news"});
        Host.waitFor(() -> recorder.has(AppState.REGISTERED), "registration");

        assertTrue(client.isRegistered());
        JSONObject installation = saved(client);
        assertEquals("user-1", installation.getString("userId"));
        // No com.google.android.gms package is installed in this test, so the
        // GoogleApiAvailability stub reports SERVICE_MISSING, and the installation is expected to
        // be saved without a deviceToken.
        assertFalse(installation.has("deviceToken"));
        // The subscriptions are compared as JSON text, where Android's org.json writes a slash as
        // \/, so the channel news passed to register is expected as public/news.
        assertTrue(installation.getJSONArray("subscriptions").toString().contains("public\\/news"));
        assertEquals(1, installation.getInt("launchCount"));
        assertEquals("android", installation.getString("deviceType"));
        assertEquals("1.2.3", installation.getString("clientVersion"));
        assertEquals(64, installation.getString("manufacturerId").length());
        // Only the last entry of Host.started is checked, so the condition holds once a
        // PushService START is the latest service start, not merely one among earlier ones.
        Host.waitFor(() -> {
            Intent last = Host.started.get(Host.started.size() - 1);
            return last.getComponent().getClassName().equals(PushService.class.getName()) && "START".equals(last.getAction());
        }, "PushService START");
    }

    @Test
    public void guestThenAnotherUserReregisters() throws Exception {
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();
        Host.foreground();
        client.registerAsGuest();
        Host.waitFor(() -> recorder.has(AppState.REGISTERED), "guest registration");
        String guest = client.getUserId();
        assertEquals("[\"CHABOK_GUEST\"]", saved(client).getJSONArray("tags").toString());

        // Clearing the recorded events makes the next has(AppState.REGISTERED) wait for the new
        // registration instead of matching the earlier guest one.
        recorder.events.clear();
        client.register("user-2");
        Host.waitFor(() -> recorder.has(AppState.REGISTERED), "registration as user-2");
        assertEquals("user-2", saved(client).getString("userId"));
        assertEquals(guest, saved(client).getString("reregisteredFrom"));
        // The backend's save only adds or overwrites keys, and removeTags leaves an empty array
        // rather than removing the key, so tags can be missing only if the installation saved for
        // user-2 never received any.
        assertFalse(saved(client).has("tags"));

        recorder.events.clear();
        client.registerAsGuest();
        Host.waitFor(() -> recorder.has(AppState.REGISTERED), "guest registration after user-2");
        assertEquals("[\"CHABOK_GUEST\"]", saved(client).getJSONArray("tags").toString());
        // CHK_GUI holds the guest id in encrypted form; the client's own decrypt must give back
        // the current user id.
        assertEquals(client.decrypt(client.getSharedPreferences().getString("CHK_GUI", null)), client.getUserId());

        try {
            client.register("user 3");
            fail("a user id with a space was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unregisterDeletesTheInstallationAndClearsTheIds() {
        AdpPushClient client = Host.registered("user-1", "news");
        // The id is kept before unregister because the client's copy becomes null, and the
        // deletion is checked under the old id.
        String id = client.getInstallationId();
        client.unregister();

        Host.waitFor(() -> !Host.backend.installations.containsKey(id), "the deletion");
        assertNull(client.getInstallationId());
        assertNull(client.getUserId());
        assertFalse(client.getSharedPreferences().contains("topics"));
    }

    @Test
    public void tagsChangeOnTheServerAndEmptyOnesFail() throws Exception {
        AdpPushClient client = Host.init();
        Host.Result<Object> noUser = new Host.Result<>();
        client.addTag("vip", noUser);
        // Without a user id the failure comes through the callback rather than as a thrown
        // exception.
        assertEquals("userId not initialized yet", noUser.await().error.getMessage());

        client = Host.registered("user-1");
        Host.Result<Object> empty = new Host.Result<>();
        client.removeTag(new String[]{"a", ""}, empty);
        assertEquals("removeTag: tag is empty", empty.await().error.getMessage());

        Host.Result<Object> added = new Host.Result<>();
        client.addTag(new String[]{"a", "b"}, added);
        assertNull(added.await().error);
        Host.Result<Object> removed = new Host.Result<>();
        client.removeTag("a", removed);
        assertNull(removed.await().error);
        // Trace on the backend: tags absent, addTags [a, b] gives [a, b]; removeTags [a] keeps
        // only entries not in the body, leaving [b].
        assertEquals("[\"b\"]", saved(client).getJSONArray("tags").toString());
    }

    @Test
    public void userInfoReachesTheServerAndReadsBack() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        HashMap<String, Object> info = new HashMap<>();
        info.put("name", "Ada");
        client.setUserInfo(info);

        // The upload is awaited rather than assumed done when setUserInfo returns; the backend
        // replaces userInfo with the body's object as a whole.
        Host.waitFor(() -> saved(client).has("userInfo"), "the user info");
        assertEquals("Ada", saved(client).getJSONObject("userInfo").getString("name"));
        assertEquals("Ada", client.getUserInfo().get("name"));
        try {
            client.setUserInfo(null);
            fail("a null user info was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void verificationCodesAreMadeAndChecked() {
        AdpPushClient client = Host.init();
        Host.Result<Object> requested = new Host.Result<>();
        client.requestVerificationCode("09120000001", requested);
        assertNull(requested.await().error);
        String code = Host.backend.codeSentTo("09120000001");
        Host.Result<Object> wrong = new Host.Result<>();
        // Codes are five digits, so a code with x in front can never match and the backend answers
        // 400.
        client.verifyUserCode("09120000001", "x" + code, wrong);
        assertNotNull(wrong.await().error);
        Host.Result<Object> right = new Host.Result<>();
        client.verifyUserCode("09120000001", code, right);
        assertNull(right.await().error);

        Host.Result<Object> byCall = new Host.Result<>();
        // The backend only logs the media, here call, and stores a code either way.
        client.requestVerificationCode("09120000002", "call", byCall);
        assertNull(byCall.await().error);
        assertNotNull(Host.backend.codeSentTo("09120000002"));
    }

    @Test
    public void settingsAndSubscriptionsUpdateTheInstallation() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        client.updateNotificationSettings("news", "bell.mp3", false);
        Host.waitFor(() -> saved(client).has("notificationSettings"), "the notification settings");
        JSONObject news = saved(client).getJSONObject("notificationSettings").getJSONObject("news");
        assertEquals("bell.mp3", news.getString("sound"));

        client.subscribe("sports", new Host.Result<>());
        Host.waitFor(() -> saved(client).getJSONArray("subscriptions").toString().contains("sports"), "the subscription");
        client.unsubscribe("sports", new Host.Result<>());
        Host.waitFor(() -> !saved(client).getJSONArray("subscriptions").toString().contains("sports"), "the unsubscription");
    }

    @Test
    public void withTheServerDownRegistrationFailsAndRetries() throws Exception {
        // Stopping the server makes the installation request fail, which the recorder sees as
        // FailInstallationReq.
        Host.backend.stop();
        try {
            Host.Recorder recorder = Host.record();
            AdpPushClient client = Host.init();
            Host.foreground();
            client.register("user-1");
            Host.waitFor(() -> recorder.has(EventStatus.FailInstallationReq), "the failure");
            assertFalse(client.isRegistered());
            assertEquals(1, AdpPushClient.failed_tries);
        } finally {
            // A fresh server on the same key store and port is needed for later tests; stop(0) has
            // already released port 443.
            Host.backend = new BackendServer("target/tls/server.p12", 443);
        }
    }

    @Test
    public void storedEventsGoByHttpWithoutAConnection() throws Exception {
        AdpPushClient client = Host.registered("user-1");
        PushService.performAction(Host.app(), "DISCONNECT");
        Host.waitFor(() -> !PushConnection.connection.isConnected(), "the disconnection");
        client.appWillOpenUrl(Uri.parse("app://promo/1"));

        // The backend appends each events body unchanged, so entry 0 is the first batch the client
        // posted while disconnected, with the client's own field names.
        Host.waitFor(() -> saved(client).has("events"), "the events");
        JSONObject sent = saved(client).getJSONArray("events").getJSONObject(0);
        assertEquals(64, sent.getString("sessionId").length());
        assertEquals(client.getInstallationId(), sent.getString("installationId"));
        assertEquals("app://promo/1", sent.getJSONArray("eventData").getJSONObject(0).getString("deepLinkUrl"));
    }
}
