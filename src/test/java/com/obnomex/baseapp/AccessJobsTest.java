package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.paylib.billing.PlayBillingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.access.PurchaseManager;
import app.magazine.group.Issue;
import de.motorpresse.ams.digimagkiosk.R;

/**
 * Buying, a free issue, restoring purchases, coupon codes and the subscription login, as a user
 * reaches them, against the stand-in (whose data holds a free issue, coupons and login accounts).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /** The stand-in forgets this device's entitlements and coupons (every test app has the same udid). */
    @Before
    public void forgetPurchases() throws Exception {
        AppHost.serverGet("admin/purchases/forget?udid=" + App.getInstance().getAnalyticsConfig().getUdid());
    }

    private ActivityController<MainActivity> controller;

    @After
    public void nextApp() throws Exception {
        // Events still queued reach this app's views now; once it is closed, none reach them in the next test's app.
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
        forgetPurchases();
        AppHost.forgetLastApp();
    }

    private static PurchaseManager store() {
        return App.getInstance().getSessionStore();
    }

    /** The app started until the kiosk shows and the entitlements (restored at start) are there. */
    private MainActivity start() throws Exception {
        controller = Tabs.start();
        MainActivity activity = controller.get();
        assertTrue(AppHost.runUntil(() -> store().getEntitlements() != null, 15000));
        return activity;
    }

    /** Whether the dialog that is shown has this text. */
    private static boolean shows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String button(RecyclerView buttons, int i) {
        return ((TextView) buttons.getChildAt(i).findViewById(R.id.buy_button)).getText().toString();
    }

    /** The store answers the pending SKU query that asks for sku, as Play Billing calls back; this test's own call. */
    private static boolean storeAnswers(String sku, String json) {
        try {
            Field tasks = PlayBillingManager.class.getDeclaredField("queryTasks");
            tasks.setAccessible(true);
            for (Object task : new ArrayList<>((List<?>) tasks.get(PayLibBase.getInstance()))) {
                Field skus = task.getClass().getDeclaredField("inAppSkus");
                Field listener = task.getClass().getDeclaredField("inAppListener");
                skus.setAccessible(true);
                listener.setAccessible(true);
                if (((List<?>) skus.get(task)).contains(sku)) {
                    ((SkuDetailsResponseListener) listener.get(task)).onSkuDetailsResponse(
                            BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(new SkuDetails(json)));
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void buyScreenOffersPreviewAndProductsAndAPurchaseWithoutStoreGrantsNothing() throws Exception {
        MainActivity activity = start();
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        Tabs.tagged(kiosk.getChildAt(1), "price").performClick();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) != null, 5000));
        View screen = activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG).getView();
        assertEquals("3/2024", ((TextView) Tabs.tagged(screen, "title")).getText().toString());

        // Motor Weekly has preview pages: the preview, its two subscriptions and the issue itself; prices from the store.
        RecyclerView buttons = screen.findViewById(R.id.buy_buttons_recycler_view);
        assertEquals(4, buttons.getAdapter().getItemCount());
        assertEquals("Preview", button(buttons, 0));
        assertTrue(AppHost.runUntil(() -> storeAnswers("abo.mw.month", "{\"productId\":\"abo.mw.month\",\"type\":\"inapp\","
                + "\"price\":\"8,99 €\",\"price_amount_micros\":8990000,\"price_currency_code\":\"EUR\"}"), 5000));
        assertTrue(AppHost.runUntil(() -> button(buttons, 1).equals("month subscription for 8,99 €"), 5000));

        // Play Billing has no store here: the purchase is reported as not done (null) and grants nothing.
        Issue issue = Tabs.issue(1003);
        buttons.getChildAt(1).findViewById(R.id.buy_button).performClick();
        AppHost.runUntil(() -> false, 3000);
        assertNull(store().startPayLibPurchase(issue.getFilteredProducts(true).get(0), issue));
        assertFalse(store().hasAccess(issue));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG));

        // The preview downloads and opens with the group's two preview pages.
        buttons.getChildAt(0).findViewById(R.id.buy_button).performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(1003, reader.getIntExtra("PDF_ISSUE_ID", 0));
        assertEquals(2, reader.getIntExtra("PDF_PREVIEW_MAX_PAGES", 0));

        // Classic Drive has no preview pages: its subscription and the issue only.
        activity.onBackPressed();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) == null, 5000));
        Tabs.tagged(kiosk.getChildAt(0), "price").performClick();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) != null, 5000));
        RecyclerView classic = activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG).getView().findViewById(R.id.buy_buttons_recycler_view);
        assertTrue(AppHost.runUntil(() -> classic.getChildCount() == 2 && !button(classic, 0).equals("Preview"), 5000));
    }

    @Test
    public void tapOnTheFreeIssueClaimsItOnTheServerThenItOpens() throws Exception {
        MainActivity activity = start();
        RecyclerView logos = activity.findViewById(R.id.magazines_logos_recycler_view);
        assertTrue(AppHost.runUntil(() -> logos.getChildCount() == 2, 5000));
        logos.getChildAt(1).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.other_issues_recycler_view) != null, 5000));
        RecyclerView others = activity.findViewById(R.id.other_issues_recycler_view);
        assertTrue(AppHost.runUntil(() -> others.getChildCount() == 2, 5000));
        // Motor Weekly 2/2024 has a free product at the stand-in.
        View free = others.getChildAt(0);
        assertEquals(" NoAccess", AppHost.states(free));

        Tabs.tagged(free, "price").performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002, reader.getIntExtra("PDF_ISSUE_ID", 0));
        assertFalse(reader.hasExtra("PDF_PREVIEW_MAX_PAGES"));
        assertTrue(store().hasAccess(Tabs.issue(1002)));
        JSONObject synced = AppHost.serverState().getJSONObject("entitlements").getJSONObject(App.getInstance().getAnalyticsConfig().getUdid());
        assertEquals(1, synced.length());
        assertEquals("freeIssue.mw.2024_02_07", synced.getJSONObject(synced.keys().next()).getString("product_id"));

        // A paid issue of the same group opens the buy screen and claims nothing.
        Tabs.tagged(others.getChildAt(1), "price").performClick();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) != null, 5000));
        assertFalse(store().hasAccess(Tabs.issue(1001)));
        assertEquals(1, AppHost.serverState().getJSONObject("entitlements").getJSONObject(App.getInstance().getAnalyticsConfig().getUdid()).length());
    }

    @Test
    public void restoreGrantsTheServersPurchasesOrSaysNoneWereFound() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.menu_restore_purchases_button).performClick();
        assertTrue(AppHost.runUntil(() -> shows("No purchases were found."), 10000));
        ShadowDialog.getLatestDialog().dismiss();

        // Purchases an earlier install synced for this device, posted as the app's sync posts them (its requests carry
        // the udid): Classic Drive for a year from 1 January 2024, Motor Weekly for 30 days from 1 March 2024.
        for (String[] purchase : new String[][] {{"abo.cd.year", "102", "2024-01-01", "365"}, {"abo.mw.month", "101", "2024-03-01", "30"}}) {
            Map<String, String> fields = new HashMap<>();
            fields.put("product_id", purchase[0]);
            fields.put("pdf_place_id", purchase[1]);
            fields.put("date", purchase[2]);
            fields.put("days", purchase[3]);
            assertTrue(App.getInstance().getPushSettings().postDefaultRequest(App.getInstance().getCurrentAppState().getConfig().getPaymentsBuyUrl())
                    .addFormFields(fields).execute().isOk());
        }
        assertFalse(store().hasAccess(Tabs.issue(2003)));
        // The server's reply stalls halfway, and the store's part (none, billing is not connected here) comes while the
        // reply is still being read.
        AppHost.serverGet("admin/slow?path=/payments/status");
        activity.findViewById(R.id.menu_restore_purchases_button).performClick();
        Thread.sleep(1000);
        assertTrue(AppHost.runUntil(() -> shows("Your purchases were restored."), 10000));
        for (int id : new int[] {2001, 2002, 2003, 1003}) assertTrue(String.valueOf(id), store().hasAccess(Tabs.issue(id)));
        assertFalse(store().hasAccess(Tabs.issue(1002)));
    }

    @Test
    public void eachCouponCodeShowsItsMessageAndAValidOneUnlocksItsIssues() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.menu_coupon_redeem_button).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.redeem_coupon_input) != null, 5000));
        // The stand-in's codes: not valid before 2099, valid for another app only, unknown, and a valid one.
        String[][] codes = {{"", "Please enter a code."}, {"LATER001", "The code is not valid yet."},
                {"OTHERAPP", "The code could not be redeemed."}, {"NOPE1234", "The code could not be redeemed."},
                {"FREEMW01", "The code was redeemed."}};
        for (String[] code : codes) {
            ((EditText) activity.findViewById(R.id.redeem_coupon_input)).setText(code[0]);
            activity.findViewById(R.id.redeem_coupon_button).performClick();
            assertTrue(code[0], AppHost.runUntil(() -> shows(code[1]), 10000));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertTrue(store().hasAccess(Tabs.issue(1003)));
        assertFalse(store().hasAccess(Tabs.issue(2003)));
    }

    @Test
    public void redeemLinkInAnInAppWebViewUnlocksToo() throws Exception {
        start();
        InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class,
                new Intent().putExtra("EXTRA_DATA", "<a href='obnomex://engine/redeem/FREEMW01'>Redeem</a>")).setup().get();
        WebView page = browser.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "obnomex://engine/redeem/FREEMW01");
        assertTrue(AppHost.runUntil(() -> shows(browser.getString(R.string.couponDeeplinkRedeemSuccessMsgText)), 10000));
        assertTrue(store().hasAccess(Tabs.issue(1003)));
    }

    /** Opens the side menu and its sign-in screen. */
    private MainActivity signInScreen() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.menu_settings).performClick();
        activity.findViewById(R.id.menu_user_login).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.sign_in_email_input) != null, 5000));
        return activity;
    }

    /** Whether the side menu is open, after moving its slide on as drawn frames would (none are drawn here). */
    private static boolean menuOpen(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private static void signIn(MainActivity activity, String email, String password, String message, long waitMillis) throws Exception {
        ((EditText) activity.findViewById(R.id.sign_in_email_input)).setText(email);
        ((EditText) activity.findViewById(R.id.sign_in_password_input)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        assertTrue(email + " " + password, AppHost.runUntil(() -> shows(message), waitMillis));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void loginUnlocksItsIssuesSurvivesARestartAndLogoutRevokes() throws Exception {
        MainActivity activity = signInScreen();
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        assertTrue(AppHost.runUntil(() -> menuOpen(drawer), 5000));
        signIn(activity, "reader@example.com", "reader-pass", "You are signed in.", 15000);
        assertTrue(AppHost.runUntil(() -> !menuOpen(drawer), 5000));
        assertTrue(store().hasAccess(Tabs.issue(1001)) && store().hasAccess(Tabs.issue(1003)));
        assertFalse(store().hasAccess(Tabs.issue(2003)));

        // A restart: the session store loses the login and loads the saved one as at start (user id established).
        AboLoginRequest login = activity.findSpecialItem();
        store().removeExternalAbo(login);
        assertFalse(store().hasAccess(Tabs.issue(1003)));
        EventPoster.post("evUserIdEstablished", App.getInstance().getAccountManager().getUserId());
        assertTrue(AppHost.runUntil(() -> store().hasAccess(Tabs.issue(1003)), 5000));
        AboLoginRequest restored = activity.findSpecialItem();
        assertNotSame(login, restored);
        assertEquals("reader@example.com", restored.getLogin());
        // Its check when due (a day later) refreshes the saved token: valid without the password.
        assertEquals(1, restored.sync());

        // Logout from the side menu, confirmed.
        activity.findViewById(R.id.menu_user_logout).performClick();
        assertTrue(AppHost.runUntil(() -> shows("Do you want to sign out?"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> !store().hasAccess(Tabs.issue(1003)), 10000));
        assertNull(activity.findSpecialItem());
    }

    @Test
    public void failedLoginsShowTheirMessages() throws Exception {
        MainActivity activity = signInScreen();
        signIn(activity, "reader@example.com", "", "Please enter email and password.", 5000);
        signIn(activity, "reader@example.com", "wrong-pass", "Email or password is wrong.", 15000);
        // This account's only entitlement key (a group product) matches no issue.
        signIn(activity, "classic@example.com", "classic-pass", "Signed in, but no issue is unlocked by this account.", 15000);
        assertNull(activity.findSpecialItem());
        // The login server answers 503 to the three tries of the check.
        AppHost.serverGet("admin/outage?path=/sso/login&count=3");
        signIn(activity, "reader@example.com", "reader-pass", "The sign-in could not be checked. Please try again later.", 25000);
        assertFalse(store().hasAccess(Tabs.issue(1003)));
    }
}
