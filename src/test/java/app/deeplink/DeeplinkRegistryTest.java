/*
 * Checks DeeplinkRegistry.findHandler, which maps a link string to its handler. One redeem link
 * with a code gets the coupon handler, and four other links get null.
 */
package app.deeplink;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which handler a link in a web view goes to. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkRegistryTest {

    @BeforeClass
    public static void newApp() throws Exception {
        // Clears whatever app an earlier test class left before any test here runs.
        AppHost.forgetLastApp();
    }

    @Test
    public void linksMatchTheHandlerWhosePrefixStartsThem() {
        assertTrue(DeeplinkRegistry.findHandler("obnomex://engine/redeem/FREEMW01") instanceof CouponDeeplinkHandler);
        // The redeem path alone, with no code after it, matches no handler, so starting with the
        // prefix is not enough.
        assertNull(DeeplinkRegistry.findHandler("obnomex://engine/redeem"));
        assertNull(DeeplinkRegistry.findHandler("obnomex://engine/buy/101/abo.mw.month"));
        assertNull(DeeplinkRegistry.findHandler("https://example.com/obnomex://engine/redeem/FREEMW01"));
        assertNull(DeeplinkRegistry.findHandler("mailto:leser@example.com"));
    }
}
