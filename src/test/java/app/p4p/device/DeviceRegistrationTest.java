/*
 * Starts the app against the local server and follows device registration from the app's side and
 * from the server's side. It reads the server's state through AppHost.serverState and its request
 * log from a file. The test compares the app id the registry holds with the one the server stored
 * and checks it is not saved in plain text. It then checks that later requests carry the id, and
 * that a server-side reset is taken up at the next registration.
 */
package app.p4p.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The app registers its device with the server on start and keeps the app id it gets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Gives an empty object when the server state has no "devices" map.
     */
    private static JSONObject device(String udid) {
        JSONObject devices = AppHost.serverState().optJSONObject("devices");
        return devices == null ? new JSONObject() : devices.optJSONObject(udid);
    }

    /**
     * The log lies under STUB_RUN_DIR when that variable is set, otherwise under stubs/server/run
     * relative to the working directory.
     */
    private static String serverLog() throws Exception {
        String runDir = System.getenv("STUB_RUN_DIR");
        return new String(Files.readAllBytes(new File(runDir != null ? new File(runDir) : new File("stubs/server/run"), "server.log").toPath()), "UTF-8");
    }

    @Test
    public void startRegistersTheDeviceKeepsItsAppIdEncryptedAndFollowsAReset() throws Exception {
        // The log length is taken before the app starts, so only requests made by this test are
        // searched.
        int logStart = serverLog().length();
        AppHost.mountStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
        DeviceRegistry registry = App.getInstance().getAccountManager();
        String udid = DeviceRegistry.getDeviceId();
        assertTrue(AppHost.runUntil(() -> registry.getUserId() != null && registry.getUserId().appId != null
                && App.getInstance().getPrefs().contains("uidModel"), 30000));
        String appId = registry.getUserId().appId;
        assertEquals(appId, device(udid).optString("appId"));
        // The saved "uidModel" preference must not contain the app id as plain text.
        assertFalse(App.getInstance().getPrefs().getString("uidModel", "").contains(appId));
        // Later requests name the app id (e.g. the purchase status).
        assertTrue(AppHost.runUntil(() -> {
            try {
                // Checked exceptions are wrapped, since the lambda passed to runUntil cannot throw
                // them.
                return serverLog().substring(logStart).contains("appid=" + appId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000));

        // The server resets the device: at its next registration the app takes the new id and confirms.
        String newAppId = new JSONObject(AppHost.serverGet("admin/device/reset?udid=" + udid)).getString("appId");
        // Posting evAppInitDone with the current app state starts the next registration without
        // restarting the app.
        EventPoster.post("evAppInitDone", App.getInstance().getCurrentAppState());
        // The server's "reset" flag goes away only once the app confirms, so both conditions
        // together show that the new id was taken up.
        assertTrue(AppHost.runUntil(() -> newAppId.equals(registry.getUserId().appId) && !device(udid).has("reset"), 15000));
    }
}
