package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MPReaderActivity;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.TrackingEventHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.magazine.group.Issue;
import de.motorpresse.ams.digimagkiosk.R;

/** The app's events reach the server's tracking log through AppCore, and none while tracking is off. */
// The download test runs first, before any other app of this JVM has synced the stand-in's
// last-read pages.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingTest {

    private static final File LOG = new File(System.getenv("STUB_RUN_DIR") != null ? new File(System.getenv("STUB_RUN_DIR")) : new File("stubs/server/run"), "tracking.log");
    private static long logStart;

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /** The stand-in forgets the code redeemed here, so the next classes' device owns nothing. */
    @After
    public void forgetPurchases() throws Exception {
        AppHost.serverGet("admin/purchases/forget?udid=" + App.getInstance().getAnalyticsConfig().getUdid());
        AppHost.forgetLastApp();
    }

    /** The events the server logged since the test started. */
    private static List<JSONObject> logged() {
        List<JSONObject> events = new ArrayList<>();
        try {
            String text = LOG.isFile() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
            for (String line : text.substring((int) Math.min(logStart, text.length())).split("\n")) {
                if (!line.isEmpty()) events.add(new JSONObject(line).getJSONObject("event"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return events;
    }

    private static JSONObject event(String name) {
        for (JSONObject event : logged()) {
            if (event.optString("event").equals(name)) return event;
        }
        return null;
    }

    private static List<JSONObject> opens() {
        List<JSONObject> opens = new ArrayList<>();
        for (JSONObject event : logged()) {
            if (event.optString("event").equals("open_issue")) opens.add(event);
        }
        return opens;
    }

    private static void switchTracking(boolean on) {
        App.getInstance().getSharedPreferences("prefTrackingManager", 0).edit().putBoolean("prefTrackingIsOn", on).commit();
        TrackingManager.init(App.getInstance());
    }

    @Test
    public void downloadOpenPurchaseLoginAndLogoutAreTrackedButNotWhileTrackingIsOff() throws Exception {
        logStart = LOG.length();
        AppHost.mountStorage();
        AppHost.onWifi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null
                && App.getInstance().getAccountManager().getUserId() != null, 30000));
        String appId = App.getInstance().getAccountManager().getUserId().appId;
        TrackingEventHandler tracking = App.getInstance().getTrackingPrefs();

        // A code redeemed (as on the redeem screen, once the entitlements are there); a subscription login, then its logout.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getSessionStore().getEntitlements() != null, 15000));
        App.getInstance().getSessionStore().redeemCoupon("FREEMW01");
        assertTrue(AppHost.runUntil(() -> event("purchase") != null, 20000));
        AboLoginRequest login = new AboLoginRequest("reader@example.com", "reader-pass");
        App.getInstance().getSessionStore().trackExternalAbo(login);
        assertTrue(AppHost.runUntil(() -> event("login") != null, 20000));
        // The subscription gives access to the issue; the user downloads it (the kiosk's download button).
        Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(1003);
        assertTrue(AppHost.runUntil(() -> App.getInstance().getSessionStore().hasAccess(issue) && App.getInstance().getStatsManager().getState() != null, 10000));
        App.getInstance().getTracker().ensureDownloaded(issue);
        assertTrue(AppHost.runUntil(() -> event("download") != null, 20000));
        // The finished download opens the issue; the reader reports its first page once loaded.
        assertTrue(AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent open = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(MPReaderActivity.class, new Intent(open)).setup();
        assertTrue(AppHost.runUntil(() -> opens().size() == 1, 10000));
        // Opened again while that reader is still there (its document loaded), with no last-read
        // page known (as before a cloud sync brings it): the same first page.
        open.removeExtra("PDF_START_RAW_PAGE_IDX");
        Robolectric.buildActivity(MPReaderActivity.class, open).setup();
        assertTrue(AppHost.runUntil(() -> opens().size() == 2, 10000));
        for (JSONObject event : opens()) assertEquals(1, event.getJSONArray("args").getInt(3));
        login.logout();
        assertTrue(AppHost.runUntil(() -> event("purchase") != null && event("logout") != null, 20000));
        assertEquals(appId, event("open_issue").getJSONObject("params").getString("app_id"));
        assertEquals("COUPON-FREEMW01", event("purchase").getJSONArray("args").getString(0));
        assertEquals("COUPON", event("purchase").getJSONArray("args").getString(2));

        // Switched off, nothing is sent; switched on again, the next event arrives.
        switchTracking(false);
        tracking.openIssue(2001, 102, 0, "pdf");
        switchTracking(true);
        tracking.openIssue(2002, 102, 0, "pdf");
        assertTrue(AppHost.runUntil(() -> logged().toString().contains("2002"), 10000));
        assertFalse(logged().toString().contains("2001"));
    }

    @Test
    public void screenStoppedStartedAndStoppedAgainEndsTheSessionOnce() throws Exception {
        logStart = LOG.length();
        AppHost.mountStorage();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.runUntil(() -> main.get().findViewById(R.id.splash_screen).getVisibility() == View.GONE && event("session_start") != null, 30000));
        // The session starts before the device is registered; it is sent with the app's params.
        assertEquals(App.getInstance().getAccountManager().getUserId().appId, event("session_start").getJSONObject("params").getString("app_id"));
        main.pause().stop().restart().resume().pause().stop();
        // Both end tasks are due ten seconds on; only one session end may arrive.
        assertTrue(AppHost.runUntil(() -> event("session_end") != null, 15000));
        AppHost.runUntil(() -> false, 1500);
        int ends = 0;
        for (JSONObject event : logged()) if (event.optString("event").equals("session_end")) ends++;
        assertEquals(1, ends);
    }
}
