/*
 * Tests the rating prompt run by TrackingEventHandler.INSTANCE, whose shared preferences hold the
 * running time, the reminder flags and the disabled switch. The tests write those values directly
 * to stand for time spent in the app. They then wait with prompt for the dialog carrying the
 * expected message and answer it with tap. The first test walks the whole dialogue: later, never,
 * rate now, then the feedback path. The second loads a config with small RatingP thresholds and
 * checks that each flag shows the prompt only once its threshold is passed.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import app.magazine.group.AppConfig;
import de.motorpresse.ams.digimagkiosk.R;

/** The rating prompt: shown after the time the server's config sets, and what each answer does. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        AppHost.forgetLastApp();
    }

    static SharedPreferences prefs() {
        // Every check reads the handler's own store, so values written here are the ones its next
        // check sees.
        return TrackingEventHandler.INSTANCE.getPrefs();
    }

    /** The dialog on screen once it shows the given message. */
    static AlertDialog prompt(MainActivity activity, int message) throws Exception {
        // The message text is matched as well as the dialog's type and visibility, so an earlier
        // dialog still on record cannot satisfy the wait.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(message).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 8000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void tap(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // The condition is never true, so this simply runs the app for 200 ms to let the click's
        // effects, such as the next dialog, be processed; the result is ignored.
        AppHost.runUntil(() -> false, 200);
    }

    @Test
    public void promptShowsAfterTheConfiguredTimeAndEachAnswerDoesWhatItSays() throws Exception {
        MainActivity activity = Tabs.start().get();
        // Waits until the loaded config has set the 30-minute reminder time, so the seeded values
        // below are not overwritten by a config that arrives later.
        assertTrue(AppHost.runUntil(() -> prefs().getLong("spRemindTime", 0) == TimeUnit.MINUTES.toMillis(30), 5000));
        TrackingEventHandler.resetRemind(TrackingEventHandler.INSTANCE);
        // commit writes synchronously, so the running time of 5 minutes is in place before the
        // handler next reads it.
        prefs().edit().putBoolean("spNeedToShow", true).putLong("spTimeRunningStart", TimeUnit.MINUTES.toMillis(5)).commit();

        // Five minutes in the app (RatingP1) plus one more tick: "do you like it?", yes, then "later".
        tap(prompt(activity, R.string.rate_popup_start_title), AlertDialog.BUTTON_POSITIVE);
        tap(prompt(activity, R.string.rate_popup_rate_title), AlertDialog.BUTTON_NEGATIVE);
        // "Later" sets the reminder flag and resets the running time to 0, so the next prompt is
        // counted from zero.
        assertTrue(prefs().getBoolean("spNeedToRemind", false));
        assertEquals(0, prefs().getLong("spTimeRunningStart", -1));

        // Reminded after 30 minutes (RatingP2); "never" asks again only after the skip time.
        prefs().edit().putLong("spTimeRunningStart", TimeUnit.MINUTES.toMillis(30)).commit();
        tap(prompt(activity, R.string.rate_popup_start_title), AlertDialog.BUTTON_POSITIVE);
        // The neutral answer, "never", clears the plain reminder and sets the after-skip reminder
        // instead.
        tap(prompt(activity, R.string.rate_popup_rate_title), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean("spNeedToRemind", true));
        assertTrue(prefs().getBoolean("spNeedToRemindAfterSkip", false));

        // After 120 minutes (RatingP3): yes, rate now opens the app's store page.
        prefs().edit().putLong("spTimeRunningStart", TimeUnit.MINUTES.toMillis(120)).commit();
        tap(prompt(activity, R.string.rate_popup_start_title), AlertDialog.BUTTON_POSITIVE);
        tap(prompt(activity, R.string.rate_popup_rate_title), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Choosing to rate clears the after-skip reminder as well.
        assertFalse(prefs().getBoolean("spNeedToRemindAfterSkip", true));

        // "No" leads to feedback: the mail opens and the prompt is off for good.
        TrackingEventHandler.showCancelPrompt(TrackingEventHandler.INSTANCE);
        tap(prompt(activity, R.string.rate_popup_cancel_title), AlertDialog.BUTTON_POSITIVE);
        // Feedback is offered through a chooser intent, and rating is switched off.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prefs().getBoolean("spRatingDisabled", false));
    }

    @Test
    public void eachFlagWaitsUntilItsThresholdInConfigMinutesIsPassed() throws Exception {
        MainActivity activity = Tabs.start().get();
        assertTrue(AppHost.runUntil(() -> prefs().getLong("spRemindTime", 0) == TimeUnit.MINUTES.toMillis(30), 5000));
        // The handler is stopped, and checks below happen only through explicit checkAndShow
        // calls.
        TrackingEventHandler.INSTANCE.stop();
        AppConfig config = new AppConfig();
        // The parameters give thresholds of 1, 2 and 3 minutes as strings, for RatingP1 to
        // RatingP3.
        config.readData(-1, new ByteArrayInputStream("{\"parameters\":{\"RatingP1\":\"1\",\"RatingP2\":\"2\",\"RatingP3\":\"3\"}}".getBytes("UTF-8")));
        TrackingEventHandler.INSTANCE.applyConfig(config);

        String[] flags = {"spNeedToShow", "spNeedToRemind", "spNeedToRemindAfterSkip"};
        for (int i = 0; i < flags.length; i++) {
            // Flag i waits i+1 minutes: 60000, 120000 and 180000 ms.
            long threshold = TimeUnit.MINUTES.toMillis(i + 1);
            TrackingEventHandler.resetRemind(TrackingEventHandler.INSTANCE);
            // spNeedToShow is cleared first so that only the flag under test is set; for i = 0 the
            // later put of the same key in this editor sets it back to true.
            prefs().edit().putBoolean("spNeedToShow", false).putBoolean(flags[i], true).putLong("spTimeRunningStart", threshold).commit();
            TrackingEventHandler.checkAndShow(TrackingEventHandler.INSTANCE);
            // At exactly the threshold no dialog may show, so the running time must be strictly
            // past it.
            assertFalse(flags[i], ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

            // Five seconds past the threshold the prompt must appear; dismissing it means the next
            // round's negative check starts with no dialog showing.
            prefs().edit().putLong("spTimeRunningStart", threshold + 5000).commit();
            TrackingEventHandler.checkAndShow(TrackingEventHandler.INSTANCE);
            prompt(activity, R.string.rate_popup_start_title).dismiss();
        }
    }
}
