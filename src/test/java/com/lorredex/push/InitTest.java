/*
 * Robolectric tests of client initialization. An application id without the numeric part must be
 * rejected with a message naming the app-name/number form. A valid init must expose the app and
 * sender ids, keep the sender id encrypted in shared preferences and post INITIALIZED.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Before
    public void setUp() throws Exception {
        // Clears shared host state so each test starts uninitialized.
        Host.reset();
    }

    @Test
    public void appIdMustBeNameSlashNumber() {
        try {
            AdpPushClient.init(Host.app(), Host.HostActivity.class, "testapp", "api-key", "user", "pass");
            fail("init took an application id without a number");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("app-name/number"));
        }
    }

    @Test
    public void initKeepsIdsEncryptedAndPostsInitialized() {
        Host.Recorder recorder = Host.record();
        AdpPushClient client = Host.init();

        assertEquals("testapp", client.getAppId());
        assertEquals("123", client.getSenderId());
        String stored = client.getSharedPreferences().getString("senderId", null);
        // The stored value must differ from the plain id yet decrypt back to it.
        assertNotEquals("123", stored);
        assertEquals("123", client.decrypt(stored));
        assertTrue(recorder.has(AppState.INITIALIZED));
    }
}
