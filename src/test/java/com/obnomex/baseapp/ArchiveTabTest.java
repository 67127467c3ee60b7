/*
 * Drives the archive tab under Robolectric against a server started once for the class. It checks
 * the grid of owned issues, the publication filter kept in shared preferences, the options sheet
 * or tablet dialog, and delete mode. Each test starts MainActivity through Tabs and signs in, then
 * clicks views and waits with AppHost.runUntil for the expected UI state.
 * archiveWithBothPublications is the common setup of the first two tests, and grid reads the shown
 * issue ids back as one string for comparison. AppHost.forgetLastApp runs after every test, before
 * the next one starts its activity.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.download.manager.ZipIssueEntry;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

/** The archive tab: the user's issues, their filter by publication, and delete mode. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTabTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class; the tests share it and only the app is let go between
        // them.
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        AppHost.forgetLastApp();
    }

    /** Signs in with both subscriptions, taps both kiosk issues to download them and opens the archive tab. */
    private static MainActivity archiveWithBothPublications() throws Exception {
        MainActivity activity = Tabs.start().get();
        Tabs.signIn("both@example.com", "both-pass", 2003);
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        // Covers are tapped only after the first kiosk row reports it is downloadable, which shows
        // the sign-in has taken effect; the leading space is part of the string states builds.
        assertTrue(AppHost.runUntil(() -> AppHost.states(kiosk.getChildAt(0)).equals(" Downloadable PartialDownloaded"), 5000));
        // Taps the cover of kiosk rows 0 and 1, so one issue of each publication is downloaded.
        for (int i = 0; i < 2; i++) Tabs.tagged(kiosk.getChildAt(i), "cover").performClick();
        // Switches tabs without waiting for the downloads to finish; callers wait on the grid
        // themselves.
        activity.findViewById(R.id.menu_archive).performClick();
        return activity;
    }

    /** The ids of the issues the archive grid shows. */
    private static String grid(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.archive_recycler_view);
        // A hidden grid gives an empty string rather than its stale children, so a wait for a
        // particular list keeps polling until the tab is really shown.
        if (!grid.isShown()) return "";
        List<Long> ids = new ArrayList<>();
        // Reads the stable item id of each attached child in layout order, giving a string such as
        // "[2003, 1003]"; an item scrolled off screen would not be counted.
        for (int i = 0; i < grid.getChildCount(); i++) ids.add(grid.getChildItemId(grid.getChildAt(i)));
        return ids.toString();
    }

    @Test
    public void filterHidesAPublicationUntilShowAllAndSurvivesARestart() throws Exception {
        // Seeds the filter store with key "999", which names no served publication, set to false,
        // so the test can see that the archive drops such keys.
        App.getInstance().getSharedPreferences("PREFS_ARCHIVE_FILTER", 0).edit().putBoolean("999", false).apply();
        MainActivity activity = archiveWithBothPublications();
        // Newest first; a publication seen for the first time is shown, the key of one without issues goes.
        assertTrue(AppHost.runUntil(() -> grid(activity).equals("[2003, 1003]"), 5000));
        // Copying into a TreeMap sorts the keys so the string is stable: exactly publications 101
        // and 102 remain, both true, and "999" is gone.
        assertEquals("{101=true, 102=true}", new TreeMap<>(App.getInstance().getSharedPreferences("PREFS_ARCHIVE_FILTER", 0).getAll()).toString());

        activity.findViewById(R.id.archive_options_button).performClick();
        // The options sheet counts as open once its close button exists in the view hierarchy.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.options_close_button) != null, 5000));
        // Tapping Classic Drive's row hides that publication, so its issue 2003 leaves the grid
        // and only 1003 remains.
        Tabs.tapOption(activity, "Classic Drive");
        assertTrue(AppHost.runUntil(() -> grid(activity).equals("[1003]"), 5000));
        activity.findViewById(R.id.options_close_button).performClick();
        // The close button disappearing shows the sheet is dismissed before the activity is
        // started again.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.options_close_button) == null, 5000));

        // A second MainActivity must read the filter back from preferences, so its grid again
        // shows only 1003.
        ActivityController<MainActivity> again = Tabs.start();
        MainActivity restarted = again.get();
        restarted.findViewById(R.id.menu_archive).performClick();
        assertTrue(AppHost.runUntil(() -> grid(restarted).equals("[1003]"), 5000));
        restarted.findViewById(R.id.archive_options_button).performClick();
        assertTrue(AppHost.runUntil(() -> restarted.findViewById(R.id.dialog_recycler_view) != null, 5000));
        // The text of "show all" comes from the string resource rather than a literal, and tapping
        // it brings every publication back.
        Tabs.tapOption(restarted, restarted.getString(R.string.show_all));
        assertTrue(AppHost.runUntil(() -> grid(restarted).equals("[2003, 1003]"), 5000));
    }

    /**
     * The sw720dp-land qualifier gives Robolectric a large landscape screen, where the options
     * open as a DialogFragment tagged "TAGINI" rather than a sheet.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void optionsOpenAsAPositionedDialogOnTabletsAndBackClosesIt() throws Exception {
        MainActivity activity = archiveWithBothPublications();
        assertTrue(AppHost.runUntil(() -> grid(activity).equals("[2003, 1003]"), 5000));
        activity.findViewById(R.id.archive_options_button).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TAGINI") != null, 5000));
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAGINI");
        RecyclerView rows = options.getDialog().findViewById(R.id.dialog_recycler_view);
        // The count is taken from the adapter, so it does not depend on how many rows the dialog
        // has laid out.
        assertEquals(3, rows.getAdapter().getItemCount());

        // Back is sent to the dialog itself; the test then requires the fragment to be removed
        // from the manager, not merely hidden.
        options.getDialog().onBackPressed();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TAGINI") == null, 5000));
    }

    @Test
    public void deleteModeDeletesTheSelectedIssueAndItsFiles() throws Exception {
        MainActivity activity = Tabs.start().get();
        // This account can open only issue 1003, shown in kiosk row 1, so that row is the one
        // watched.
        Tabs.signIn("reader@example.com", "reader-pass", 1003);
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        assertTrue(AppHost.runUntil(() -> AppHost.states(kiosk.getChildAt(1)).equals(" Downloadable PartialDownloaded"), 5000));
        Tabs.tagged(kiosk.getChildAt(1), "cover").performClick();
        // The longer wait covers the whole download, which must finish before the PDF is on disk.
        assertTrue(AppHost.runUntil(() -> AppHost.states(kiosk.getChildAt(1)).equals(" Downloaded UpdateAvail"), 15000));
        // The issue's directory is kept so that, after deletion, the test can check that the whole
        // folder is gone and not just the PDF.
        File files = ((ZipIssueEntry) Tabs.issue(1003).getPreviewItem()).getDirectory();
        assertTrue(new File(files, "1003.pdf").isFile());

        // The user's issue in the grid, under the recommendation they don't own yet.
        activity.findViewById(R.id.menu_archive).performClick();
        assertTrue(AppHost.runUntil(() -> grid(activity).equals("[1003]"), 5000));
        RecyclerView recommended = activity.findViewById(R.id.archive_recommendations_recycler_view);
        // One recommended issue sits under the grid, in NoAccess state because this account cannot
        // open it.
        assertEquals(1, recommended.getChildCount());
        assertEquals(" NoAccess", AppHost.states(recommended.getChildAt(0)));

        // Delete mode shows a mark on each grid item and hides the bottom navigation, which must
        // come back after the deletion.
        activity.findViewById(R.id.archive_delete_button).performClick();
        RecyclerView grid = activity.findViewById(R.id.archive_recycler_view);
        View mark = Tabs.tagged(grid.getChildAt(0), "deleteMark");
        assertTrue(AppHost.runUntil(mark::isShown, 5000));
        assertFalse(activity.findViewById(R.id.bottom_navigation).isShown());
        mark.performClick();
        View confirmBar = activity.findViewById(R.id.button_confirm_delete);
        // A tapped mark becomes activated, and the confirm bar appears once an issue is selected.
        assertTrue(AppHost.runUntil(() -> mark.isActivated() && confirmBar.isShown(), 5000));

        confirmBar.performClick();
        // The confirmation is the latest dialog Robolectric recorded; nothing is deleted until its
        // positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(confirm::isShowing, 5000));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the only issue gone, the empty-archive hint is shown, and the stats state and the
        // issue's files must both be removed.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.archive_my_issues_hint_container).isShown(), 5000));
        assertNull(App.getInstance().getStatsManager().getState().getIssue(1003));
        assertFalse(files.exists());
        assertTrue(activity.findViewById(R.id.bottom_navigation).isShown());
    }
}
