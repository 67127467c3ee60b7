package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;
import com.obnomex.util.GmtDateFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.magazine.group.AboProduct;
import app.magazine.group.Issue;

/** The rules access rests on: who may read an issue, how long a product gives access, what a restore keeps, coupon answers. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private ActivityController<MainActivity> controller;

    @After
    public void nextApp() throws Exception {
        // Events still queued reach this app's views now; once it is closed, none reach them in the next test's app.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        AppHost.serverGet("admin/purchases/forget?udid=" + App.getInstance().getAnalyticsConfig().getUdid());
        AppHost.forgetLastApp();
    }

    /** The app started against the stand-in until its catalogue, the user's issues and entitlements are loaded. */
    private PurchaseManager start() throws Exception {
        AppHost.mountStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getStatsManager().getState() != null
                && App.getInstance().getSessionStore().getEntitlements() != null, 30000));
        return App.getInstance().getSessionStore();
    }

    private static Issue issue(int id) {
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    private static Date day(String gmt) throws Exception {
        return new GmtDateFormat(gmt.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(gmt);
    }

    private static List<String> products(List<AccessItem> items) {
        List<String> ids = new ArrayList<>();
        for (AccessItem item : items) ids.add(item.mProductId + (item.mSync ? "" : " unsynced"));
        return ids;
    }

    @Test
    public void accessByGroupAndDateByProductByLoginAndByLocalFlag() throws Exception {
        PurchaseManager store = start();
        PurchaseStore cache = store.getEntitlements().toAccessCache();
        // Any entitlement of the issue's group active on its release day: 1-31 March 2024 gives 3/2024, not 2/2024.
        cache.accessItems.add(cache.createItem("FREEMW01", 30, -1, 101, day("2024-03-01"), 30, "CP-1", null, null, Double.NaN, null, false, false));
        // Items of another group count through the issue's products: a subscription and the single issue.
        cache.accessItems.add(cache.createItem("abo.cd.year", 365, -1, 0, day("2024-04-01"), 60, "GPA.1", null, null, Double.NaN, null, false, false));
        cache.accessItems.add(cache.createItem("issue.cd.2024_07_20", 1, -1, 0, day("2024-07-20"), 1, "GPA.2", null, null, Double.NaN, null, false, false));
        store.setEntitlements(cache.buildSnapshot());
        assertTrue(store.hasAccess(issue(1003)));
        assertFalse(store.hasAccess(issue(1002)));
        assertTrue(store.hasAccess(issue(2002)));
        assertTrue(store.hasAccess(issue(2003)));
        assertFalse(store.hasAccess(issue(2001)));

        // A login's keys (AboLoginRequest.isAllowed); an issue stored meanwhile keeps a local flag after the login is gone.
        AboLoginRequest login = new AboLoginRequest("reader@example.com", "reader-pass");
        store.trackExternalAbo(login);
        assertTrue(AppHost.runUntil(() -> store.hasAccess(issue(1001)), 15000));
        assertTrue(store.hasExternalAboAccess(issue(1002)));
        App.getInstance().getStatsManager().updateItems(false, issue(1001));
        assertTrue(AppHost.runUntil(() -> App.getInstance().getStatsManager().getState().hasLocalAccess(1001), 5000));
        store.removeExternalAbo(login);
        assertTrue(store.hasAccess(issue(1001)));
        assertFalse(store.hasAccess(issue(1002)));
    }

    @Test
    public void periodPerProductTypeAndActiveDays() throws Exception {
        PurchaseManager store = start();
        Issue march = issue(1003);
        // Bought on 31 January 2024: from that midnight, months end on the clamped day (29 February).
        int[][] periodToDays = {{1, 1}, {30, 29}, {60, 60}, {90, 90}, {180, 182}, {365, 366}, {14, 14}};
        for (int[] p : periodToDays) {
            PeriodInfo info = store.computePeriod(new AboProduct(march.getGroup(), "abo.test", p[0]), day("2024-01-31 10:00"), march);
            assertEquals("period " + p[0], p[1], info.durationDays);
            assertEquals(day("2024-01-31"), info.purchaseDate);
        }
        // A trial gets its group's probeaboDays (14 for Motor Weekly).
        assertEquals(14, store.computePeriod(new AboProduct(march.getGroup(), "probeAbo.mw", 0), day("2024-01-31 10:00"), march).durationDays);
        // Bought after the issue came out: the period starts on its release day.
        PeriodInfo late = store.computePeriod(new AboProduct(march.getGroup(), "abo.test", 30), day("2024-03-10 10:00"), march);
        assertEquals(day("2024-03-06"), late.purchaseDate);
        assertEquals(35, late.durationDays);

        // Active from its start up to (not including) its end; no start: never; no end: for good; print subscriptions: never.
        AccessItem item = new PurchaseStore().createItem("abo.test", 30, -1, 101, day("2024-03-01"), 30, null, null, null, Double.NaN, null, false, false);
        assertTrue(item.isActiveOn(day("2024-03-01")));
        assertTrue(item.isActiveOn(day("2024-03-30 23:59")));
        assertFalse(item.isActiveOn(day("2024-03-31")));
        assertFalse(item.isActiveOn(day("2024-02-29")));
        item.mEndDate = null;
        assertTrue(item.isActiveOn(day("2099-01-01")));
        item.mType = AccessItem.AccessType.PRINT_ABO;
        assertFalse(item.isActiveOn(day("2024-03-02")));
        item.mType = AccessItem.AccessType.ABO;
        item.mStartDate = null;
        assertFalse(item.isActiveOn(day("2024-03-02")));
    }

    @Test
    public void restoreRebuildsFromTheServerAndKeepsUnsyncedAndPrintItems() throws Exception {
        start();
        PurchaseStore cache = new PurchaseStore();
        AccessItem unsynced = cache.createItem("issue.cd.2024_07_20", 1, 2003, 102, day("2024-07-20"), 1, "GPA.3", null, null, Double.NaN, null, false, false);
        AccessItem print = cache.createAboItem("PrintAbo.mw.1", 0, -1, 101, 0, day("2024-01-01"), day("2024-01-01"), "print", null, null, "RESTORED", Double.NaN, null, false, false);
        print.mType = AccessItem.AccessType.PRINT_ABO;
        AccessItem gone = cache.createSingleItem("issue.mw.2024_01_10", 1001, 101, day("2024-01-10"), "android", null, null, "GPA.4", Double.NaN, null, false);
        cache.accessItems.add(unsynced);
        cache.accessItems.add(print);
        cache.accessItems.add(gone);
        App.getInstance().getSharedPreferences("couponOrderIds", Context.MODE_PRIVATE).edit().putString("COUPON-FREEMW01", "CP-7").apply();
        cache.json = new JSONObject("{\"status\":\"ok\",\"payments\":["
                + "{\"groupID\":101,\"issueID\":-1,\"product\":{\"productId\":\"abo.mw.month\",\"subscriptionPeriod\":30},"
                + "\"purchases\":[{\"days\":30,\"date\":\"2024-03-01\",\"sys\":\"android\",\"orderId\":\"SO-1\"}]},"
                + "{\"groupID\":101,\"issueID\":-1,\"product\":{\"productId\":\"FREEMW01\",\"subscriptionPeriod\":30},"
                + "\"purchases\":[{\"days\":30,\"date\":\"2024-03-01\",\"sys\":\"coupon\",\"orderId\":\"CP-1\"}]},"
                + "{\"groupID\":999,\"issueID\":-1,\"product\":{\"productId\":\"abo.xx.month\",\"subscriptionPeriod\":30},"
                + "\"purchases\":[{\"days\":30,\"date\":\"2024-03-01\",\"sys\":\"android\",\"orderId\":\"SO-2\"}]}]}");
        cache.restorePurchases();

        // The server's list replaces the synced items; unknown groups are left out; unsynced and print items stay.
        assertEquals("[abo.mw.month, FREEMW01, issue.cd.2024_07_20 unsynced, PrintAbo.mw.1]", products(cache.accessItems).toString());
        AccessItem month = cache.accessItems.get(0);
        assertEquals(day("2024-03-31"), month.mEndDate);
        assertEquals("SO-1", month.mOrderId);
        // A coupon keeps the order id stored when it was redeemed here.
        assertEquals("CP-7", cache.accessItems.get(1).mOrderId);
    }

    @Test
    public void couponStatusFollowsTheServersAnswer() throws Exception {
        PurchaseManager store = start();
        // 4: redeemed and entitlements refreshed; 6: not valid yet; 7: for another app; 8: unknown; 5: any other failure.
        String[][] codes = {{"FREEMW01", "4"}, {"LATER001", "6"}, {"OTHERAPP", "7"}, {"NOPE1234", "8"}, {"FREEMW01", "5"}};
        for (String[] code : codes) {
            if (code[1].equals("5")) AppHost.serverGet("admin/outage?path=/coupon/redeem&count=1");
            PurchaseManager.CouponRedeem redeem = store.redeemCoupon(code[0]);
            assertTrue(AppHost.runUntil(() -> redeem.getStatus() >= 4, 10000));
            assertEquals(code[0], Integer.parseInt(code[1]), redeem.getStatus());
        }
        assertTrue(store.hasAccess(issue(1003)));
    }
}
