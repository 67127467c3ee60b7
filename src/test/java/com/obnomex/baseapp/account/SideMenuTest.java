/*
 * Drives the app's side menu under Robolectric against a local HTTP server that AppHost starts
 * once per class, and checks the push, mobile data, auto delete, app id, feedback and legal link
 * screens. Each test begins with start(), which gives the device a fresh random ANDROID_ID, mounts
 * storage, switches to Wi-Fi and waits until the app is registered and its splash screen is gone.
 * Helpers poll with AppHost.runUntil instead of sleeping. server(...) reads AppHost.serverState(),
 * so assertions can compare what a screen shows with what the server recorded. start, signIn,
 * download, issue and state are public static, and ObsoleteIssuePolicyTest reuses them to set up a
 * device the same way.
 */
package com.obnomex.baseapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;
import com.obnomex.push.BaseFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.download.manager.ZipIssueEntry;
import app.magazine.group.Issue;
import de.motorpresse.ams.digimagkiosk.R;

/** The side menu's settings screens, mails and links against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Starts the server once before any test of the class, because every helper and test below
     * sends requests to it.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        // Runs after every test, so the next test's start() always follows AppHost.forgetLastApp.
        AppHost.forgetLastApp();
    }

    /** A device the stand-in has not seen yet, on Wi-Fi; the app started until it is registered. */
    public static ActivityController<MainActivity> start() throws Exception {
        // A new random ANDROID_ID gives a new analytics udid, so the server meets a device it has
        // no registrations, push state or confirmations for.
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        AppHost.mountStorage();
        AppHost.onWifi();
        // setup() takes the activity through create, start and resume, so the menu rows exist
        // before the wait below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 30 s for three things together: an app state, a user id from the account
        // manager, and a gone splash screen. A false result fails the test here rather than as a
        // null in a later lookup.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null
                && App.getInstance().getAccountManager().getUserId() != null
                && controller.get().findViewById(R.id.splash_screen).getVisibility() == View.GONE, 30000));
        return controller;
    }

    /**
     * Sends the credentials as an external subscription login, then waits up to 15 s until the
     * session grants access to issueId. Callers pass an issue the account should unlock, for
     * example 1001 for the reader account.
     */
    public static void signIn(String email, String password, int issueId) throws Exception {
        App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest(email, password));
        assertTrue(AppHost.runUntil(() -> App.getInstance().getSessionStore().hasAccess(issue(issueId)), 15000));
    }

    /** The side screen with the tag once it shows; tapping menuRow opens it unless menuRow is 0. */
    static View screen(MainActivity activity, int menuRow, String tag) throws Exception {
        // A menuRow of 0 is for screens opened another way, as the auto delete test does from a
        // dialog button.
        if (menuRow != 0) activity.findViewById(menuRow).performClick();
        // The fragment is looked up again on each poll because the click adds it later. Requiring
        // isResumed keeps the helper from returning the view of a fragment that is still being
        // attached.
        assertTrue(AppHost.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        }, 5000));
        // Returns the fragment's root view; the tests find the switches and buttons from there.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Waits up to 2 s for Robolectric's latest dialog to be showing, then casts it to the
     * AppCompat AlertDialog. Platform dialogs go through confirm() and ShadowAlertDialog instead.
     */
    static AlertDialog shownDialog() throws Exception {
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * AlertDialog puts its message text in the standard android.R.id.message TextView.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Walks the server state one key at a time. A missing key or a null state gives an empty
     * JSONObject, never null, so callers can chain optString or length(). For example,
     * server("registrations", id).length() is 0 when the server has nothing for id.
     */
    static JSONObject server(String... path) {
        JSONObject at = AppHost.serverState();
        for (String key : path) at = at == null ? null : at.optJSONObject(key);
        return at != null ? at : new JSONObject();
    }

    /**
     * Only works once start() has produced an app state with a session.
     */
    public static Issue issue(int id) {
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    /**
     * The tests wait for 3, the state that IssueViewHolderTest's record reports as completed and
     * shows with the open button.
     */
    public static int state(int id) {
        return issue(id).getPreviewItem().getState();
    }

    /**
     * Depth-first search for the first view whose String tag, split on commas, contains tag as a
     * whole entry. A tag of "cover,title" matches "cover", but a tag of "covers" does not; views
     * with no String tag are only searched through.
     */
    static View tagged(View root, String tag) {
        if (root.getTag() instanceof String && Arrays.asList(((String) root.getTag()).split(",")).contains(tag)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tagged(((ViewGroup) root).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the issue's cover: in the kiosk for the newest ones, else in Motor Weekly's overview. */
    public static void download(MainActivity activity, int id) throws Exception {
        // 1003 and 2003 sit directly in the kiosk list, 1003 at child 1 and 2003 at child 0. Any
        // other id is reached through the second logo's overview of older issues, where 1002 is
        // child 0 and every other id takes child 1.
        if (id == 1003 || id == 2003) {
            tagged(((RecyclerView) activity.findViewById(R.id.kiosk_recycler_view)).getChildAt(id == 1003 ? 1 : 0), "cover").performClick();
        } else {
            RecyclerView logos = activity.findViewById(R.id.magazines_logos_recycler_view);
            // Both logos must be laid out before child 1 is tapped.
            assertTrue(AppHost.runUntil(() -> logos.getChildCount() == 2, 5000));
            logos.getChildAt(1).performClick();
            assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.other_issues_recycler_view) != null
                    && ((RecyclerView) activity.findViewById(R.id.other_issues_recycler_view)).getChildCount() == 2, 5000));
            RecyclerView others = activity.findViewById(R.id.other_issues_recycler_view);
            tagged(others.getChildAt(id == 1002 ? 0 : 1), "cover").performClick();
            // Going back restores the kiosk, so the next download call finds the kiosk and logo
            // lists again.
            activity.findViewById(R.id.back_button).performClick();
        }
        // Each call waits up to 15 s for the issue to reach state 3, so successive downloads run
        // one after another.
        assertTrue(AppHost.runUntil(() -> state(id) == 3, 15000));
    }

    @Test
    public void pushSwitchesSetTheServersPushStateAndTheInAppChannel() throws Exception {
        MainActivity activity = start().get();
        BaseFirebaseMessagingService service = Robolectric.setupService(BaseFirebaseMessagingService.class);
        // The token callback runs on its own thread, and join() makes the test wait until it has
        // returned before the screen opens.
        Thread firebase = new Thread(() -> service.onNewToken("token-" + System.nanoTime()));
        firebase.start();
        firebase.join();
        String udid = App.getInstance().getAnalyticsConfig().getUdid();

        View screen = screen(activity, R.id.menu_push_notifications_button, PushNotificationsFragment.TAG);
        SwitchCompat pushes = screen.findViewById(R.id.push_switch_pushes);
        SwitchCompat inApp = screen.findViewById(R.id.push_switch_p4plife);
        assertTrue(pushes.isChecked());
        // The in-app switch is not asserted at once; the test polls up to 5 s until it is both
        // enabled and checked.
        assertTrue(AppHost.runUntil(() -> inApp.isEnabled() && inApp.isChecked(), 5000));
        pushes.performClick();
        // Asserted without polling: the switch's write must reach the server before performClick
        // returns.
        assertEquals("false", server("mobile", udid).optString("state"));
        inApp.performClick();
        assertTrue(AppHost.runUntil(() -> server("pushChannels", udid).optInt("inapp") == 0, 5000));

        // Back on the screen later, both show what was set; pushes go on again.
        screen.findViewById(R.id.back_button).performClick();
        View again = screen(activity, R.id.menu_push_notifications_button, PushNotificationsFragment.TAG);
        SwitchCompat inAppAgain = again.findViewById(R.id.push_switch_p4plife);
        SwitchCompat pushesAgain = again.findViewById(R.id.push_switch_pushes);
        assertTrue(AppHost.runUntil(() -> inAppAgain.isEnabled() && !inAppAgain.isChecked(), 5000));
        assertFalse(pushesAgain.isChecked());
        pushesAgain.performClick();
        assertTrue(pushesAgain.isChecked());
        assertEquals("true", server("mobile", udid).optString("state"));

        // With the system's notifications off for the app, the switch offers the app's notification settings instead.
        shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        pushesAgain.performClick();
        assertEquals("true", server("mobile", udid).optString("state"));
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A condition that is never true just runs the main looper for 300 ms so the dialog's
        // click can start the settings screen; the false result is ignored.
        AppHost.runUntil(() -> false, 300);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void mobileDataSwitchDecidesWhetherAMobileNetworkCountsAsOnline() throws Exception {
        MainActivity activity = start().get();
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the Wi-Fi network that start() set with a connected, available TYPE_MOBILE
        // network of subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(App.getInstance().getNetworkPolicy().isOnline());

        SwitchCompat mobile = screen(activity, R.id.menu_mobile_data_button, MobileDataFragment.TAG).findViewById(R.id.mobile_network_switch);
        assertFalse(mobile.isChecked());
        mobile.performClick();
        assertTrue(mobile.isChecked() && App.getInstance().getNetworkPolicy().isOnline());
        mobile.performClick();
        assertFalse(mobile.isChecked() || App.getInstance().getNetworkPolicy().isOnline());
        // The switch is off again at this point, so this proves Wi-Fi does not depend on it.
        AppHost.onWifi();
        assertTrue(App.getInstance().getNetworkPolicy().isOnline());
    }

    @Test
    public void autoDeleteIsOfferedOnceForThreeDownloadsThenKeepsTheSetNumberOfNewestPerPublication() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        signIn("reader@example.com", "reader-pass", 1001);
        // The reader account unlocks all three issues of the publication, and the downloads run in
        // order from oldest to newest.
        for (int id : new int[] {1001, 1002, 1003}) download(activity, id);

        // Back in the app with three downloaded issues: the offer, once; it opens the auto delete screen.
        controller.pause().resume();
        AlertDialog offer = shownDialog();
        assertEquals(activity.getString(R.string.auto_delete_popup_message), message(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View screen = screen(activity, 0, AutoDeleteFragment.TAG);
        SwitchCompat on = screen.findViewById(R.id.auto_delete_switch);
        TextView count = screen.findViewById(R.id.auto_delete_days_count);
        View minus = screen.findViewById(R.id.subtract_day_button), plus = screen.findViewById(R.id.add_day_button);
        assertEquals("5", count.getText().toString());
        // The screen opens with the default count 5 and the switch off. The minus and plus buttons
        // stay disabled until the switch is turned on.
        assertFalse(on.isChecked() || minus.isEnabled() || plus.isEnabled());
        on.performClick();
        assertTrue(minus.isEnabled() && plus.isEnabled());
        plus.performClick();
        assertEquals("6", count.getText().toString());
        // Six taps from 6 would reach 0, but the count stops at 1, the same lower bound
        // ObsoleteIssuePolicyTest checks on the policy.
        for (int i = 0; i < 6; i++) minus.performClick();
        assertEquals("1", count.getText().toString());
        controller.pause().resume();
        // A second return shows no new dialog: the latest dialog is still the first offer, now
        // hidden.
        assertEquals(offer, ShadowDialog.getLatestDialog());
        assertFalse(offer.isShowing());

        // The next time the user's issues change (here: the app comes back to the front), only the newest stays.
        controller.pause().stop();
        // Waits 3.5 s while stopped before starting again, the same gap InappMessagesTest uses
        // before a return to the front.
        AppHost.runUntil(() -> false, 3500);
        controller.start().resume();
        // With a count of 1, the two older issues leave state 3 and 1003 stays downloaded. The PDF
        // of 1001 is gone from its entry's directory.
        assertTrue(AppHost.runUntil(() -> state(1001) != 3 && state(1002) != 3, 15000));
        assertEquals(3, state(1003));
        assertFalse(new File(((ZipIssueEntry) issue(1001).getPreviewItem()).getDirectory(), "1001.pdf").exists());
    }

    /** The app id the stand-in gives another device of the user's, as that device asks for it. */
    static String otherDevicesAppId() throws Exception {
        // Requests device/appid for a random udid, so the server registers another device. The
        // connection uses the app's configured Basic auth credentials, encoded as user:password in
        // UTF-8 and Base64. getString throws if the reply has no appId.
        HttpURLConnection get = (HttpURLConnection) new URL(App.getInstance().getString(R.string.server_base_url)
                + "device/appid?udid=" + UUID.randomUUID()).openConnection();
        String login = App.getInstance().getAppConfig().getAuthUser() + ":" + App.getInstance().getAppConfig().getAuthPassword();
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes("UTF-8")));
        try (InputStream in = get.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("appId");
        }
    }

    static void confirm() throws Exception {
        // A platform android.app.AlertDialog, read through ShadowAlertDialog because shownDialog()
        // only casts to the AppCompat class.
        android.app.AlertDialog sure = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sure.isShowing());
        sure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the looper 300 ms so the positive button's request can start; callers still poll
        // the server for its result.
        AppHost.runUntil(() -> false, 300);
    }

    @Test
    public void appIdIsShownMailedReplacedByAnotherAndUnregisteredAfterConfirming() throws Exception {
        MainActivity activity = start().get();
        String udid = App.getInstance().getAnalyticsConfig().getUdid();
        View screen = screen(activity, R.id.menu_manage_app_id_button, AppIdManageFragment.TAG);
        EditText shown = screen.findViewById(R.id.current_app_id);
        String own = server("devices", udid).optString("appId");
        assertEquals(own, shown.getText().toString());

        screen.findViewById(R.id.send_app_id_with_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(own));

        EditText input = screen.findViewById(R.id.register_app_id_input);
        // This nine-character id is answered with the too-short message.
        input.setText("A12345678");
        screen.findViewById(R.id.register_app_id).performClick();
        AlertDialog tooShort = shownDialog();
        assertEquals(activity.getString(R.string.settAppIdEnterIdTooShort), message(tooShort));
        tooShort.dismiss();

        // Entering the id the server gave another device joins this device to it. The
        // registrations under that id then hold two udids, including this one, and the input field
        // is cleared.
        String other = otherDevicesAppId();
        input.setText(other);
        screen.findViewById(R.id.register_app_id).performClick();
        assertTrue(AppHost.runUntil(() -> other.equals(shown.getText().toString()), 10000));
        assertEquals("", input.getText().toString());
        assertEquals(2, server("registrations", other).length());
        assertTrue(server("registrations", other).has(udid));

        // "All devices" removes the other device and keeps this one (2 → 1). "This device" then
        // removes this one (1 → 0).
        screen.findViewById(R.id.unregister_from_all_devices).performClick();
        confirm();
        assertTrue(AppHost.runUntil(() -> server("registrations", other).length() == 1, 10000));
        assertTrue(server("registrations", other).has(udid));
        screen.findViewById(R.id.unregister_from_device).performClick();
        confirm();
        assertTrue(AppHost.runUntil(() -> server("registrations", other).length() == 0, 10000));
    }

    @Test
    public void feedbackMailCarriesTheAppAndDeviceDetails() throws Exception {
        MainActivity activity = start().get();
        signIn("reader@example.com", "reader-pass", 1001);

        activity.findViewById(R.id.menu_feedback_and_support_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on Kiosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the failure message prints the whole mail text when a line is
        // missing.
        assertTrue(body, body.contains("User name: reader\n"));
        assertTrue(body, body.contains("App version: 1.0.1\n"));
        assertTrue(body, body.contains("Operating system: android " + Build.VERSION.RELEASE + "\n"));
        assertTrue(body, body.contains("Device id: " + App.getInstance().getAnalyticsConfig().getUdid() + "\n"));
        assertTrue(body, body.contains("App id: " + App.getInstance().getAccountManager().getUserId().appId + "\n"));
    }

    @Test
    public void termsPrivacyAndImprintOpenInACustomTabOfTheBrowser() throws Exception {
        // A browser that offers Custom Tabs, as on most phones.
        PackageManager pm = App.getInstance().getPackageManager();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Makes "org.example.browser" resolve plain http VIEW intents, so it counts as a browser.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        tabs.serviceInfo.name = "org.example.browser.Tabs";
        // Registers a Custom Tabs connection service in the same package, so that browser counts
        // as one that supports tabs.
        shadowOf(pm).addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"), tabs);

        MainActivity activity = start().get();
        Set<String> pages = new HashSet<>();
        for (int row : new int[] {R.id.menu_agb_button, R.id.menu_data_protection_button, R.id.menu_legal_notice_button}) {
            activity.findViewById(row).performClick();
            // The started intent is read from the application's shadow, not the activity's.
            Intent tab = shadowOf(App.getInstance()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals("org.example.browser", tab.getPackage());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            assertTrue(tab.getDataString().startsWith("https://"));
            pages.add(tab.getDataString());
        }
        // A set of size 3 proves the three rows open three different URLs.
        assertEquals(3, pages.size());
    }
}
