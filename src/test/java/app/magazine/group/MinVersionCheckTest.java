/*
 * Parses a config JSON through AppConfig.readData under a chosen Android release and asks
 * MinVersionCheck whether the given app version must be updated. The cases cover an app-wide
 * minimum alone, and a per-release map that takes precedence over it.
 */
package app.magazine.group;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;

/**
 * MinVersionCheck.isUpdateRequired(appVersion) is true when the config's minimum for this device is newer
 * than the app, i.e. when the app must be updated.
 */
@RunWith(RobolectricTestRunner.class)
public class MinVersionCheckTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * The release is set before the check runs, because the check reads the device's release from
     * Build.
     */
    static boolean updateNeeded(String config, String androidRelease, String appVersion) throws Exception {
        ShadowBuild.setVersionRelease(androidRelease);
        AppConfig parsed = new AppConfig();
        parsed.readData(-1, new ByteArrayInputStream(config.getBytes("UTF-8")));
        return new MinVersionCheck(parsed).isUpdateRequired(appVersion);
    }

    @Test
    public void theLongestAndroidReleasePrefixDecidesElseTheAppWideMinimum() throws Exception {
        String appWide = "{\"minAndroidAppVersion\":\"1.10\"}";
        // Since 1.9 needs an update against 1.10, versions compare part by part as numbers (9 <
        // 10), not as text; 1.10.1 is at least 1.10.
        assertTrue(updateNeeded(appWide, "15", "1.9"));
        assertFalse(updateNeeded(appWide, "15", "1.10"));
        assertFalse(updateNeeded(appWide, "15", "1.10.1"));

        // Entries with letters are skipped; "default" serves releases without an entry.
        String perRelease = "{\"minAndroidAppVersion\":\"9.0\",\"settings\":{\"Android\":{\"minVersion\":"
                + "{\"default\":\"1.0\",\"4\":\"3.0\",\"4.4\":\"2.0\",\"5\":\"2.0beta\"}}}}";
        // Release 4.4.4 matches both "4" and "4.4"; the longer key wins, giving 2.0, so 1.5 must
        // update and 2.0 need not.
        assertTrue(updateNeeded(perRelease, "4.4.4", "1.5"));
        assertFalse(updateNeeded(perRelease, "4.4.4", "2.0"));
        // Release 4.1 matches only "4", which gives 3.0, higher than 2.5.
        assertTrue(updateNeeded(perRelease, "4.1", "2.5"));
        // Release 5.1 matches "5", but "2.0beta" contains letters and is skipped, so "default"
        // (1.0) applies.
        assertFalse(updateNeeded(perRelease, "5.1", "1.5"));
        // No key is a prefix of release 15, so "default" (1.0) applies rather than the app-wide
        // 9.0; 0.9 is below it.
        assertTrue(updateNeeded(perRelease, "15", "0.9"));
    }
}
