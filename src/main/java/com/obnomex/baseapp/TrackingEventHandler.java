/*
 * Drives a rating prompt from app usage time that is summed in shared preferences. start() loads
 * the thresholds and flags, then launches a background thread that adds 5000 ms to the stored
 * elapsed time every five seconds and calls checkAndShow, which opens the start prompt once the
 * time passes the threshold of the current stage. The prompt's buttons lead to the rate or cancel
 * dialogs. Their actions either reset the counter, set a reminder flag and restart the timer, or
 * set the disabled flag. The static dialogShowing flag keeps a second prompt from opening while
 * one is shown.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.magazine.group.AppConfig;
import app.edit.DialogFactory.DialogBuilder;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.concurrent.TimeUnit;

@SuppressLint("ApplySharedPref")
public enum TrackingEventHandler {
    INSTANCE;

    /**
     * Defaults are in milliseconds: five minutes is 300000 ms, so at 5000 ms per tick the first
     * prompt comes on the 61st tick, when the total reaches 305000.
     */
    private static final long defaultSowTime = TimeUnit.MINUTES.toMillis(5);
    private static final long defaultRemindTime = TimeUnit.MINUTES.toMillis(5);
    private static final long defaultSkipTime = TimeUnit.MINUTES.toMillis(5);

    /**
     * These active thresholds are shared by all callers; start() reloads them from preferences and
     * applyConfig overwrites them.
     */
    private static long sowTime = defaultSowTime;
    private static long remindTime = defaultRemindTime;
    private static long skipTime = defaultSkipTime;

    private Thread thread;
    private static boolean dialogShowing = false;
    /**
     * The timer loop reads this flag after each sleep and exits once stop() has cleared it.
     */
    private static boolean running = false;

    private SharedPreferences prefs;

    /**
     * The preferences are opened lazily on first use in multi-process mode, so every read and
     * write here goes through the same file.
     */
    final SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = App.getInstance().getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    /**
     * stopThread interrupts this thread, which makes the pending or next sleep throw, and the
     * catch ends the loop; this also stops the thread when checkAndShow calls stopThread from
     * inside the loop.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run()   {
            while (true) {
                try {
                    Thread.sleep(5000);
                    if (!running) {
                        break;
                    }

                    // The elapsed time is saved on every tick, so usage adds up across app
                    // launches until a dialog action resets it to 0.
                    long timeStart = getPrefs().getLong("spTimeRunningStart", 0);
                    timeStart += 5000;

                    getPrefs().edit().putLong("spTimeRunningStart", timeStart).commit();
                    checkAndShow(TrackingEventHandler.this);
                }catch (Exception e) {
                    //ignore
                    break;
                }
            }
        }
    };

    /**
     * Both buttons first clear spNeedToShow and the elapsed time, so the first-show stage never
     * fires again; yes leads to the rate dialog and no to the cancel dialog.
     */
    private void showStartPrompt() {
        final DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.rate_popup_start_title);
        builder.setPositiveButton(R.string.yes, new ConfirmCallback() {
            @Override
            public void onClick() {
                dismissPrompt(TrackingEventHandler.this);
                showRateRequest(TrackingEventHandler.this);
            }
        });
        builder.setNeutralButton(R.string.no, new ConfirmCallback() {
            @Override
            public void onClick() {
                dismissPrompt(TrackingEventHandler.this);
                showCancelPrompt(TrackingEventHandler.this);
            }
        });

        builder.show();
        dialogShowing = true;
    }

    /**
     * The rate-now, later and never buttons map to RateNowAction, RemindLaterAction and
     * RemindAfterSkipAction.
     */
    static void showRateRequest(final TrackingEventHandler h) {
        final DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.rate_popup_rate_title);
        builder.setPositiveButton(R.string.rate_popup_rate_now, new RateNowAction(h));
        builder.setNegativeButton(R.string.rate_popup_rate_later, new RemindLaterAction(h));
        builder.setNeutralButton(R.string.rate_popup_rate_never, new RemindAfterSkipAction(h));

        builder.show();
        dialogShowing = true;
    }

    /**
     * Both choices set the disabled flag; the positive one also opens the feedback email.
     */
    static void showCancelPrompt(final TrackingEventHandler h) {
        final DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.rate_popup_cancel_title);
        builder.setPositiveButton(R.string.rate_popup_more, new FeedbackAction(h));
        builder.setNeutralButton(R.string.rate_popup_close, new NoThanksAction(h));

        builder.show();
        dialogShowing = true;
    }

    static void dismissPrompt(final TrackingEventHandler h) {
        dialogShowing = false;
        final SharedPreferences.Editor editor = h.getPrefs().edit();
        editor.putBoolean("spNeedToShow", false);
        editor.putLong("spTimeRunningStart", 0);
        editor.commit();
    }

    /**
     * Runs before each rate-dialog action, so neither reminder stage stays armed and the next wait
     * starts from zero.
     */
    static void resetRemind(final TrackingEventHandler h) {
        dialogShowing = false;
        final SharedPreferences.Editor editor = h.getPrefs().edit();
        editor.putBoolean("spNeedToRemind", false);
        editor.putBoolean("spNeedToRemindAfterSkip", false);
        editor.putLong("spTimeRunningStart", 0);
        editor.commit();
    }

    static void disableRating(final TrackingEventHandler h) {
        dialogShowing = false;
        final SharedPreferences.Editor editor = h.getPrefs().edit();
        editor.putBoolean("spRatingDisabled", true);
        editor.commit();
    }

    /**
     * Replaces any running timer thread but does not set running, so the loop keeps counting only
     * if start() has set running and stop() has not cleared it since.
     */
    static void startTimer(final TrackingEventHandler h) {
        h.stopThread();
        try {
            h.thread = new Thread(h.timerRunnable);
            h.thread.start();
        }catch (Exception e) {
            //ignore
        }
    }

    /**
     * Checks the stages in order (first show, remind, then remind after skip). Each stage needs no
     * dialog open, its flag set and an elapsed time above its threshold. Example: with
     * spNeedToShow false, spNeedToRemind true and remindTime 300000, a stored time of 305000 shows
     * the prompt. Each match stops the timer before showing the prompt; because this runs on the
     * timer thread, the next sleep throws and the loop ends.
     */
    static void checkAndShow(final TrackingEventHandler h) {
        boolean needToShow = h.getPrefs().getBoolean("spNeedToShow", true);
        long timeStart = h.getPrefs().getLong("spTimeRunningStart", 0);
        if (!dialogShowing && needToShow && timeStart > sowTime) {
            h.stopThread();
            h.showStartPrompt();
        }else {
           boolean needToRemind = h.getPrefs().getBoolean("spNeedToRemind", false);
           if (!dialogShowing && needToRemind && timeStart > remindTime) {
               h.stopThread();
               h.showStartPrompt();
           }else {
               boolean needToRemindAfterSkip = h.getPrefs().getBoolean("spNeedToRemindAfterSkip", false);
               if (!dialogShowing && needToRemindAfterSkip  && timeStart > skipTime) {
                  h.stopThread();
                  h.showStartPrompt();
               }
           }
        }
    }

    private void stopThread () {
        if (thread == null) {
            return;
        }

        try {
            thread.interrupt();
            thread = null;
        }catch (Exception e) {
            //ignore
        }
    }

    public void stop() {
        stopThread();
        running = false;
    }

    public void start() {
        running = true;
        // Reads the thresholds saved by applyConfig and falls back to the five-minute defaults.
        sowTime = getPrefs().getLong("spSowTime", defaultSowTime);
        remindTime = getPrefs().getLong("spRemindTime", defaultRemindTime);
        skipTime = getPrefs().getLong("spSkipTime", defaultSkipTime);

        boolean canStart = true;

        //reset settings when the app version changes
        if (getPrefs().getInt("spAppVersion", -1) < 10000046) {
            // When the stored marker is below the constant, the marker is raised and every rating
            // flag and the elapsed time return to their initial values, so even a disabled prompt
            // becomes active again.
            getPrefs().edit().putInt("spAppVersion", 10000046).commit();
            final SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean("spRatingDisabled", false);
            editor.putLong("spTimeRunningStart", 0);
            editor.putBoolean("spNeedToShow", true);
            editor.putBoolean("spNeedToRemindAfterSkip", false);
            editor.putBoolean("spNeedToRemind", false);
            editor.commit();
        }

        boolean disabled = getPrefs().getBoolean("spRatingDisabled", false);
        if (disabled) {
            canStart = false;
        }else {
            boolean needToShow = getPrefs().getBoolean("spNeedToShow", true);
            boolean needToRemind = getPrefs().getBoolean("spNeedToRemind", false);
            boolean needToRemindAfterSkip = getPrefs().getBoolean("spNeedToRemindAfterSkip", false);

            // The timer starts only when some stage is armed: with spNeedToShow and spNeedToRemind
            // both false, it depends on spNeedToRemindAfterSkip alone.
            if (!needToShow && !needToRemind) {
                canStart = needToRemindAfterSkip;
            }
        }

        if (canStart) {
            // Any earlier thread is interrupted first, so only one thread counts at a time.
            stopThread();
            try {
                thread = new Thread(timerRunnable);
                thread.start();
            }catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Each non-empty RatingP1, RatingP2 or RatingP3 value, given in minutes, replaces the
     * first-show, remind or after-skip threshold and is saved for start(); for example, "10" gives
     * 600000 ms. A non-numeric value makes Integer.valueOf throw, which leaves earlier parameters
     * applied and later ones unchanged.
     */
    public void applyConfig(final AppConfig config) {
        String p1 = config.getParameters().optString("RatingP1");
        String p2 = config.getParameters().optString("RatingP2");
        String p3 = config.getParameters().optString("RatingP3");

        if (!p1.isEmpty()) {
            sowTime = TimeUnit.MINUTES.toMillis(Integer.valueOf(p1));
            getPrefs().edit().putLong("spSowTime", sowTime).commit();
        }

        if (!p2.isEmpty()) {
            remindTime = TimeUnit.MINUTES.toMillis(Integer.valueOf(p2));
            getPrefs().edit().putLong("spRemindTime", remindTime).commit();
        }

        if (!p3.isEmpty()) {
            skipTime = TimeUnit.MINUTES.toMillis(Integer.valueOf(p3));
            getPrefs().edit().putLong("spSkipTime", skipTime).commit();
        }
    }
}
