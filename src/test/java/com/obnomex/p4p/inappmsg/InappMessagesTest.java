/*
 * Covers in-app messages from the test server end to end. MainActivity shows them after start,
 * each shown message is confirmed back to the server for the device, and the side menu shows the
 * last one again. InappMessageManager and InAppMessageDialog are also tested on their own.
 * confirmed() reads the server's record of confirmations by udid and message id, and newDevice()
 * gives each test a fresh udid so no earlier confirmation carries over. The manager is built from
 * the server's get and confirm URLs and a store size. update() fetches messages,
 * getPendingMessages() lists those not yet confirmed, and getMessages() lists the stored ones.
 */
package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.ui.dialog.InAppMessageDialog;
import de.motorpresse.ams.digimagkiosk.R;

/** In-app messages from the stand-in: shown after start, confirmed once shown, shown again from the menu. */
@RunWith(RobolectricTestRunner.class)
public class InappMessagesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        AppHost.forgetLastApp();
    }

    /** A device the stand-in has not seen yet, so it has confirmed no message for it. */
    static String newDevice() {
        // The analytics udid is read after the new ANDROID_ID is set, and tests use it to find the
        // server's records for this device.
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        return App.getInstance().getAnalyticsConfig().getUdid();
    }

    static View shownMessage(FragmentActivity activity) {
        // "inappPopup" is the tag both the app and these tests give the dialog. Only a resumed
        // dialog counts, so a dialog that is closing reads as null.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("inappPopup");
        return dialog != null && dialog.isResumed() ? dialog.getView() : null;
    }

    static boolean confirmed(String udid, String id) {
        JSONObject all = AppHost.serverState().optJSONObject("inappConfirmed");
        // False when the server has no confirmations at all, none for this udid, or none for this
        // id.
        return all != null && all.optJSONObject(udid) != null && all.optJSONObject(udid).has(id);
    }

    @Test
    public void messagesShowAfterStartAreConfirmedAndTheMenuShowsTheLastAgain() throws Exception {
        String udid = newDevice();
        AppHost.mountStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The stand-in sends a text and an HTML message; the app keeps the newest, the HTML one.
        assertTrue(AppHost.runUntil(() -> shownMessage(activity) != null, 30000));
        WebView web = shownMessage(activity).findViewById(R.id.InAppMsgWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file://") && page.endsWith("/2/index.html"));
        assertTrue(new String(Files.readAllBytes(new File(page.substring(7)).toPath()), "UTF-8").contains("Motor Weekly 3/2024 is out."));
        assertTrue(AppHost.runUntil(() -> confirmed(udid, "2"), 10000));
        shownMessage(activity).findViewById(R.id.InAppMsg_CloseButton).performClick();

        // Next time the app comes to the front, the server has only the text message left.
        controller.pause().stop();
        // The app stays stopped 3.5 s before it starts again and asks the server for messages.
        AppHost.runUntil(() -> false, 3500);
        controller.start().resume();
        assertTrue(AppHost.runUntil(() -> shownMessage(activity) != null, 30000));
        TextView text = shownMessage(activity).findViewById(R.id.InAppMsgTextView);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Welcome! This kiosk talks to the local stand-in server.", text.getText().toString());
        assertTrue(AppHost.runUntil(() -> confirmed(udid, "1"), 10000));
        shownMessage(activity).findViewById(R.id.InAppMsg_CloseButton).performClick();
        // Waits for the dialog to close so the menu tap below opens a new one, not the old one.
        AppHost.runUntil(() -> shownMessage(activity) == null, 2000);

        // The side menu's "last message" shows it again.
        activity.findViewById(R.id.menu_last_message_button).performClick();
        assertTrue(AppHost.runUntil(() -> shownMessage(activity) != null, 5000));
        assertEquals("Welcome! This kiosk talks to the local stand-in server.",
                ((TextView) shownMessage(activity).findViewById(R.id.InAppMsgTextView)).getText().toString());
    }

    static List<Integer> ids(List<InappMessage> messages) {
        List<Integer> ids = new ArrayList<>();
        for (InappMessage m : messages) ids.add(m.getId());
        return ids;
    }

    /**
     * The manager gets the server's get and confirm endpoints under one base path; storeSize
     * bounds how many messages it keeps.
     */
    static InappMessageManager manager(int storeSize) {
        String base = App.getInstance().getString(R.string.server_base_url) + "push/msg/inappmsg/";
        return new InappMessageManager(base + "get", base + "confirm", storeSize);
    }

    /** The app keeps one message; a store of two keeps both of the stand-in's messages here. */
    @Test
    public void aMessageStaysPendingUntilTheServerTookItsConfirmation() throws Exception {
        String udid = newDevice();
        // A store of two keeps both messages, newest first: 2, then 1.
        InappMessageManager manager = manager(2);
        manager.update();
        assertEquals(Arrays.asList(2, 1), ids(manager.getPendingMessages()));

        // Asks the server to fail the next request to the confirm path once. The confirm right
        // after that leaves message 2 pending, and the server records no confirmation.
        AppHost.serverGet("admin/outage?path=/push/msg/inappmsg/confirm&count=1");
        manager.confirm(manager.getPendingMessages().get(0));
        assertEquals(Arrays.asList(2, 1), ids(manager.getPendingMessages()));
        assertFalse(confirmed(udid, "2"));

        // The retry reaches the server, so 2 is recorded and only 1 stays pending.
        manager.confirm(manager.getPendingMessages().get(0));
        assertEquals(Arrays.asList(1), ids(manager.getPendingMessages()));
        assertTrue(confirmed(udid, "2"));

        // The next start reads the store: the confirmed message is kept, not pending; the server sends only the other.
        InappMessageManager next = manager(2);
        next.update();
        assertEquals(Arrays.asList(2, 1), ids(next.getMessages()));
        assertEquals(Arrays.asList(1), ids(next.getPendingMessages()));
    }

    @Test
    public void theDialogPagesBetweenTextAndHtmlMessages() throws Exception {
        newDevice();
        InappMessageManager manager = manager(2);
        manager.update();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", R.layout.dialog_inapp_message);
        // Passes both pending messages as a parcelable list, so the dialog pages through them
        // without fetching anything.
        args.putParcelableArrayList("pendingMessages", new ArrayList<>(manager.getPendingMessages()));
        InAppMessageDialog dialog = new InAppMessageDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "inappPopup");
        assertTrue(AppHost.runUntil(() -> dialog.getView() != null, 5000));
        View view = dialog.getView();
        TextView counter = view.findViewById(R.id.InAppMsgToolbarCountTxt);
        // The counter shows position over total. The first page is the HTML message, so the web
        // view is visible.
        assertEquals("1 / 2", counter.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.InAppMsgWebView).getVisibility());

        view.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        assertEquals("2 / 2", counter.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.InAppMsgTextView).getVisibility());
        // On the text page the web view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.InAppMsgWebView).getVisibility());
        view.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        // Tapping right on the last page keeps "2 / 2"; it does not wrap around to the first page.
        assertEquals("2 / 2", counter.getText().toString());
        view.findViewById(R.id.InAppMsgToolbarBtnLeft).performClick();
        assertEquals("1 / 2", counter.getText().toString());
    }

    /** The stand-in's HTML message is resent after 24 hours, so a second update replaces the stored copy. */
    @Test
    public void aResentMessageKeepsTheMessagesNewestFirst() throws Exception {
        newDevice();
        InappMessageManager manager = manager(2);
        manager.update();
        // The second update receives message 2 again and replaces the stored copy. The order stays
        // 2, 1 rather than gaining a duplicate.
        manager.update();
        assertEquals(Arrays.asList(2, 1), ids(manager.getMessages()));
    }

    /** The page of an HTML message is fetched when its URL is first asked for; the stand-in is stopped then. */
    @Test
    public void anHtmlPageThatCouldNotBeFetchedIsFetchedWhenTheServerIsBack() throws Exception {
        // Builds the message straight from JSON; msg holds the URL of the page's content on the
        // server.
        InappMessage message = new InappMessage(new JSONObject().put("id", 2).put("type", "HTML").put("format", "html")
                .put("msg", App.getInstance().getString(R.string.server_base_url) + "push/msg/inappmsg/content/2"));
        AppHost.stopServer();
        // Polls until a connection is refused, which shows the server has stopped. Any other
        // IOException counts as not yet stopped.
        assertTrue(AppHost.runUntil(() -> {
            try { AppHost.serverGet("push/msg/inappmsg/content/2"); } catch (ConnectException gone) { return true; } catch (IOException notYet) { }
            return false;
        }, 10000));
        // While the server cannot be reached, getIndexUrl returns null rather than throwing.
        assertNull(message.getIndexUrl());

        AppHost.startServer();
        // Only the second call after the restart is asserted, so the first call is allowed to
        // return null.
        message.getIndexUrl();
        String page = message.getIndexUrl();
        assertTrue(page, page.startsWith("file://") && page.endsWith("/2/index.html"));
        // Reads the page back from disk to prove the fetched content was saved there.
        assertTrue(new String(Files.readAllBytes(new File(page.substring(7)).toPath()), "UTF-8").contains("Motor Weekly 3/2024 is out."));
    }
}
