/*
 * Saves a DeviceRegistry user id with UidSaveTask and reads it into a fresh registry with
 * UidLoadTask, without any server. It checks that the id loads back equal, that the stored
 * preference hides the app id, and that absent SSO fields stay null.
 */
package app.p4p.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obnomex.p4p.core.App;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user id the registry keeps: saved encrypted, loaded back in a later start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    @BeforeClass
    public static void newApp() throws Exception {
        // The app is forgotten once before the class, so the preferences come from a new app.
        AppHost.forgetLastApp();
    }

    /**
     * Both tasks run synchronously through run(), and loading into a new DeviceRegistry stands for
     * a later start.
     */
    private static DeviceRegistry.UserId saveAndLoad(DeviceRegistry registry, DeviceRegistry.UserId id) {
        new UidSaveTask(registry, id).run();
        DeviceRegistry later = new DeviceRegistry();
        new UidLoadTask(later).run();
        return later.getUserId();
    }

    @Test
    public void userIdSavedEncryptedIsLoadedBack() {
        DeviceRegistry registry = new DeviceRegistry();
        DeviceRegistry.UserId full = registry.new UserId("udid-1", "A0123", "S77", "token-9");
        DeviceRegistry.UserId loaded = saveAndLoad(registry, full);
        assertEquals(full, loaded);
        // Equal hashes show the id is rebuilt from the same fields, not only equal as objects.
        assertEquals(full.getHash(), loaded.getHash());
        assertFalse(App.getInstance().getPrefs().getString("uidModel", "").contains("A0123"));

        // Missing parts stay missing.
        DeviceRegistry.UserId anonymous = saveAndLoad(registry, registry.new UserId("udid-2", "A0456", null, null));
        assertEquals("A0456", anonymous.appId);
        assertNull(anonymous.p4pSsoId);
        assertNull(anonymous.p4pUserSsoToken);
    }
}
