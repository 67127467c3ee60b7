/*
 * Checks that a push token reported through onNewToken reaches the server's mobile record for this
 * device, even when the first try fails. The test makes the server fail a request under
 * /api/mobile, reports a new token and confirms it is not stored. It then posts evAppInitDone and
 * waits for the retry to store the token.
 */
package com.obnomex.push;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push token that Firebase reports to the app's messaging service reaches the mobile API. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void reportedTokenIsRegisteredAndAFailedRegistrationIsRetried() throws Exception {
        BaseFirebaseMessagingService service = PushTest.startApp();
        String token = "token-" + System.nanoTime();
        // Sets up the failure for the first registration; the final wait shows that the later
        // retry still gets through.
        AppHost.serverGet("admin/outage?path=/api/mobile&count=1");
        PushTest.onFirebaseThread(() -> service.onNewToken(token));
        // Right after the call, the server does not hold the new token.
        assertNotEquals(token, registeredToken());

        // The app's next init (config reload, storage ready) retries it.
        EventPoster.post("evAppInitDone", App.getInstance().getCurrentAppState());
        assertTrue(AppHost.runUntil(() -> token.equals(registeredToken()), 15000));
    }

    private static String registeredToken() {
        JSONObject mobile = AppHost.serverState().optJSONObject("mobile");
        // Records are keyed by the analytics udid; a missing mobile bucket, device or token each
        // give null.
        JSONObject app = mobile == null ? null : mobile.optJSONObject(App.getInstance().getAnalyticsConfig().getUdid());
        return app == null ? null : app.optString("token", null);
    }
}
