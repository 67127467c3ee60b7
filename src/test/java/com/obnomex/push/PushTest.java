/*
 * Drives BaseFirebaseMessagingService the way Firebase does and follows each message to what the
 * user sees and what the test server records. startApp builds MainActivity, waits for the app
 * state and user id, then creates the service. onFirebaseThread runs a call on a new thread and
 * joins it. The first test sends three messages and checks that only the latest stays shown in the
 * single channel. It then replays the tap's intent into a new MainActivity and checks that
 * pushOpened holds that message's trackId and not an earlier one. The second test taps two
 * notifications in a row and expects both opens to be recorded.
 */
package com.obnomex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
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

import app.p4p.device.DeviceRegistry;

/** A push message that Firebase hands to the app's messaging service, as the user and the server see it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void forgetApp() throws Exception {
        AppHost.forgetLastApp();
    }

    /** Starts the app and waits until it is registered with the server; returns the messaging service. */
    static BaseFirebaseMessagingService startApp() throws Exception {
        AppHost.mountStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
        // message() reads the current app state's config, so the app state has to be set before
        // any message is built.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null
                && App.getInstance().getAccountManager().getUserId() != null, 30000));
        // The service is created only once the app is ready, and a test sends all its messages to
        // this one instance.
        return Robolectric.setupService(BaseFirebaseMessagingService.class);
    }

    /** Firebase calls the service on a worker thread of its own. */
    static void onFirebaseThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join makes the service call return before the test goes on; work it hands off elsewhere
        // still needs the runUntil waits.
        thread.join();
    }

    private static RemoteMessage message(String trackId, String text) {
        Bundle data = new Bundle();
        data.putString("title", "New issue");
        data.putString("message", text);
        // The action is a JSON object whose trackId is the key the server files the open under in
        // pushOpened.
        data.putString("action", "{\"trackId\":\"" + trackId + "\"}");
        // The image URL is issue 1003's cover from the app's config, and the shown notification
        // must carry it as a Bitmap picture.
        data.putString("media-url", App.getInstance().getCurrentAppState().getConfig().getCoverImageUrl(true, 101, 1003));
        return new RemoteMessage(data);
    }

    @Test
    public void messageShowsInItsChannelAndTappingItOpensTheAppAndConfirmsTheOpen() throws Exception {
        BaseFirebaseMessagingService service = startApp();
        // nanoTime keeps track ids distinct across tests that share the same server state.
        String trackId = "track-" + System.nanoTime();
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two earlier messages, not tapped; the single policy's notification then shows the third.
        for (String earlier : new String[] {"A", "B"}) {
            onFirebaseThread(() -> service.onMessageReceived(message(trackId + earlier, "Earlier " + earlier)));
            // Each earlier message must be the one notification shown before the next is sent,
            // which fixes the order of all three.
            assertTrue(AppHost.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1
                    && ("Earlier " + earlier).equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 15000));
        }
        onFirebaseThread(() -> service.onMessageReceived(message(trackId, "Motor Weekly 3/2024 is out")));

        // After the third message there is still one notification, now with the third's text, so
        // each new message takes the place of the one before.
        assertTrue(AppHost.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1
                && "Motor Weekly 3/2024 is out".equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 15000));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("mainSingleNotificationChannel", shown.getChannelId());
        assertEquals("New issue", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);
        // The channel, the title and the accent colour 0xFF1565C0 come from the notification the
        // service built.
        assertEquals(0xFF1565C0, shown.color);

        // The tap confirms the message that the notification shows, not an earlier one.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Replaying the PendingIntent's saved intent into a new activity stands for the tap; setup
        // takes the activity through create, start and resume.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Handled once: the activity's intent no longer holds the notification.
        assertFalse(tapped.getIntent().hasExtra("extraNotificationAction"));
        String udid = DeviceRegistry.getDeviceId();
        assertTrue(AppHost.runUntil(() -> {
            JSONObject opened = AppHost.serverState().optJSONObject("pushOpened");
            return opened != null && opened.optJSONObject(udid) != null && opened.optJSONObject(udid).has(trackId);
        }, 15000));
        // Message A was shown and then replaced, never tapped, so the server must have no open
        // recorded for it.
        assertFalse(AppHost.serverState().getJSONObject("pushOpened").getJSONObject(udid).has(trackId + "A"));
    }

    @Test
    public void twoNotificationsTappedOneRightAfterTheOtherAreBothConfirmed() throws Exception {
        BaseFirebaseMessagingService service = startApp();
        String trackId = "track-" + System.nanoTime();
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The second is tapped well within two seconds of the first tap's confirmation.
        for (String each : new String[] {"A", "B"}) {
            onFirebaseThread(() -> service.onMessageReceived(message(trackId + each, "Issue " + each)));
            assertTrue(AppHost.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1
                    && ("Issue " + each).equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 15000));
            // Each tap is replayed as soon as its message shows, so the second open follows the
            // first closely, and both track ids still have to reach the server.
            Robolectric.buildActivity(MainActivity.class, shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        }
        String udid = DeviceRegistry.getDeviceId();
        assertTrue(AppHost.runUntil(() -> {
            JSONObject opened = AppHost.serverState().optJSONObject("pushOpened");
            return opened != null && opened.optJSONObject(udid) != null
                    && opened.optJSONObject(udid).has(trackId + "A") && opened.optJSONObject(udid).has(trackId + "B");
        }, 15000));
    }
}
