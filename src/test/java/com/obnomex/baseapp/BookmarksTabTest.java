/*
 * Exercises the bookmarks tab end to end on a tall h1000dp screen. After both issues download and
 * a cloud sync completes, three bookmarks are written through CloudBookmarkManager, and the list
 * is checked for date headers, each followed by publication-and-page rows. The same run then
 * filters a publication out, deletes one bookmark in delete mode, and opens another bookmark's
 * page in the reader. rows turns the visible list into strings and row finds the view for one of
 * those strings. The synced field, set by the onSync listener, lets the test wait for the sync
 * before it changes any bookmark.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.cloud.CloudManager;
import app.cloud.SyncTask;
import de.motorpresse.ams.digimagkiosk.R;

/** The bookmarks tab: pages under their issue's date, the publication filter, delete mode, opening a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BookmarksTabTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Cleared just before the wait and set by onSync; because onSync uses |=, it stays true once
     * any event reports status 2.
     */
    private boolean synced;
    /**
     * Receives evCloudManagerSync events and casts the payload to SyncTask, so any other payload
     * on that event would throw ClassCastException.
     */
    private final EventListener onSync = (event, task) -> synced |= ((SyncTask) task).getStatus() == 2;

    /** A header row shows its date, a bookmark row its publication and page. */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // A hidden list gives no rows, so size checks keep polling until the tab is shown.
        if (!list.isShown()) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView date = row.findViewById(R.id.bookmark_date);
            // A row with a bookmark_date view is a header and gives its date; any other row gives
            // its title and bookmarkPage texts joined by a space, e.g. "Motor Weekly Page 1".
            out.add(date != null ? date.getText().toString()
                    : ((TextView) Tabs.tagged(row, "title")).getText() + " " + ((TextView) Tabs.tagged(row, "bookmarkPage")).getText());
        }
        return out;
    }

    private static View row(RecyclerView list, String text) {
        // Finds the row by the string rows builds for it; text that is not present gives index -1,
        // and ViewGroup.getChildAt then returns null.
        return list.getChildAt(rows(list).indexOf(text));
    }

    @Test
    public void bookmarksByDateFilterDeleteAndOpen() throws Exception {
        MainActivity activity = Tabs.start().get();
        // The cloud manager must be initialized before the sync listener is registered and
        // bookmarks are written.
        assertTrue(AppHost.runUntil(CloudManager::isInitialized, 10000));
        Tabs.signIn("both@example.com", "both-pass", 2003);
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        assertTrue(AppHost.runUntil(() -> AppHost.states(kiosk.getChildAt(0)).equals(" Downloadable PartialDownloaded"), 5000));
        // Registered before the covers are tapped, so the sync that follows the downloads cannot
        // be missed.
        EventPoster.register("evCloudManagerSync", onSync);
        for (int i = 0; i < 2; i++) Tabs.tagged(kiosk.getChildAt(i), "cover").performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.states(kiosk.getChildAt(0)).equals(" Downloaded UpdateAvail")
                && AppHost.states(kiosk.getChildAt(1)).equals(" Downloaded UpdateAvail"), 20000));
        // The new issues set off a cloud sync 5 s later; it is let finish before the bookmarks
        // are changed, as one under way when a bookmark is deleted brings it back.
        synced = false;
        // The result is not asserted: if no such sync arrives within 7 s, the test goes on anyway.
        AppHost.runUntil(() -> synced, 7000);
        // Bookmarks left in the stand-in's cloud by earlier runs go; then pages are bookmarked as
        // in the reader (0-based page indexes).
        for (CloudBookmark old : CloudBookmarkManager.getInstance().getBookmarks(false)) CloudBookmarkManager.getInstance().deleteBookmark(old);
        // Arguments are issue id, publication id, release date and a 0-based raw page; pages 0 and
        // 2 appear as "Page 1" and "Page 3".
        CloudBookmarkManager.getInstance().setBookmark(1003, 101, Tabs.issue(1003).getReleaseDate(), 0);
        CloudBookmarkManager.getInstance().setBookmark(1003, 101, Tabs.issue(1003).getReleaseDate(), 2);
        CloudBookmarkManager.getInstance().setBookmark(2003, 102, Tabs.issue(2003).getReleaseDate(), 1);
        activity.findViewById(R.id.menu_bookmarks).performClick();
        RecyclerView list = activity.findViewById(R.id.bookmarks_recycler_view);
        // Five rows: two date headers plus the three bookmarks.
        assertTrue(AppHost.runUntil(() -> rows(list).size() == 5, 5000));
        List<String> rows = rows(list);
        // Newest date first: Classic Drive's header and its single page, then Motor Weekly's date;
        // the order of Motor Weekly's two pages is not fixed, only that both are present.
        assertEquals("Samstag, 20.Juli 2024", rows.get(0));
        assertEquals("Classic Drive Page 2", rows.get(1));
        assertEquals("Mittwoch, 06.März 2024", rows.get(2));
        assertTrue(rows.containsAll(List.of("Motor Weekly Page 1", "Motor Weekly Page 3")));

        activity.findViewById(R.id.bookmarks_options_button).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.options_close_button) != null, 5000));
        // Hiding Classic Drive removes its header and its bookmark, leaving three rows that start
        // with the March date.
        Tabs.tapOption(activity, "Classic Drive");
        activity.findViewById(R.id.options_close_button).performClick();
        assertTrue(AppHost.runUntil(() -> rows(list).size() == 3 && rows(list).get(0).equals("Mittwoch, 06.März 2024"), 5000));

        activity.findViewById(R.id.bookmarks_delete_button).performClick();
        View mark = Tabs.tagged(row(list, "Motor Weekly Page 3"), "deleteMark");
        assertTrue(AppHost.runUntil(mark::isShown, 5000));
        mark.performClick();
        View confirmBar = activity.findViewById(R.id.button_confirm_delete);
        assertTrue(AppHost.runUntil(confirmBar::isShown, 5000));
        confirmBar.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(confirm::isShowing, 5000));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion, only the page-1 bookmark and its header remain.
        assertTrue(AppHost.runUntil(() -> rows(list).equals(List.of("Mittwoch, 06.März 2024", "Motor Weekly Page 1")), 5000));
        // hasBookmark takes the issue and the 0-based page, so 2 is the deleted "Page 3".
        assertFalse(CloudBookmarkManager.getInstance().hasBookmark(1003, 2));

        // Drains the intents already started, so the next one read belongs to the bookmark tap.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the readers opened when the downloads finished
        }
        row(list, "Motor Weekly Page 1").performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(1003, reader.getIntExtra("PDF_ISSUE_ID", 0));
        // The "Page 1" bookmark was stored at raw index 0, so the reader starts there.
        assertEquals(0, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", -1));
    }
}
