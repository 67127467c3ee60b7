package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** How a sync merges a device's own values with those the server has from the user's other devices. */
@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /** A device of the account; its requests name this app's id as well. */
    private static CloudManager device(String name, String account) {
        JSONObject parameters = App.getInstance().getCurrentAppState().getConfig().getParameters();
        return new CloudManager(new File(App.getInstance().getFilesDir(), name), "secret", "key", parameters.optString("PITCService"),
                parameters.optString("PITCContentUrl"), App.getInstance().getAccountManager().getUserId().appId, account);
    }

    /** Held here: the event queue keeps its listeners only weakly. */
    private static EventListener synced;

    private static void sync(CloudManager manager) throws InterruptedException {
        boolean[] done = {false};
        synced = (name, task) -> !(done[0] = ((SyncTask) task).manager == manager && ((SyncTask) task).status == 2);
        EventPoster.register("evCloudManagerSync", synced);
        manager.syncNow();
        assertTrue(AppHost.runUntil(() -> done[0], 15000));
    }

    @Test
    public void syncSendsLocalChangesAndDeletionsAndTakesTheOtherDevicesOnes() throws Exception {
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getAccountManager().getUserId() != null, 30000));
        String account = "S-rule-" + System.nanoTime();
        CloudManager phone = device("phone", account);
        CloudManager tablet = device("tablet", account);

        phone.createValue("bmp_1003_1", "10");
        phone.createValue("bmp_1003_2", "11");
        sync(phone);
        sync(tablet);
        assertEquals("10", tablet.getValue("bmp_1003_1").getValue());

        // The tablet deletes one mark and sets a last-read page; the phone then gets both changes.
        tablet.getValue("bmp_1003_1").markDeleted();
        tablet.createValue("lrp_1003", "4");
        sync(tablet);
        assertNull(tablet.getValue("bmp_1003_1"));
        phone.createValue("bmp_1003_5", "12");
        sync(phone);
        assertNull(phone.getValue("bmp_1003_1"));
        assertEquals("4", phone.getValue("lrp_1003").getValue());
        assertEquals("11", phone.getValue("bmp_1003_2").getValue());
        assertTrue(phone.getValue("bmp_1003_5").synced);
    }
}
