/*
 * Starts the app through MainActivity, clicks the kiosk item's controls, which are found by tag,
 * then checks the item's state words, the files in the issue folder and the activities started.
 * startApp, subscribe and the small finders are static helpers shared within the package. The
 * after-hook forgets the app so each test begins fresh. Every wait is a poll through
 * AppHost.runUntil, and runUntil with a condition that is never true serves as a timed pause while
 * the app keeps working.
 */
package app.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import app.magazine.group.Issue;
import app.storage2.DefaultStoragePaths;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Issues download from the kiosk against the stand-in: with progress into their folder, opened when
 * done (not while the app is away), stopped and resumed with Range, kept over a restart, page by
 * page, and a newer server copy offered as an update.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    /** The app ends its session 3 s after its last screen stops (ActivityTracker), on its scheduled thread. */
    private volatile boolean sessionEnded;
    /**
     * Registered only by the update test. Boolean.FALSE.equals makes only a false payload count,
     * never null or another type.
     */
    private final EventListener onSessionEnd = (name, active) -> {
        sessionEnded = Boolean.FALSE.equals(active);
        return true;
    };

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void forgetApp() throws Exception {
        // Runs after every test so the next startApp builds a new app.
        AppHost.forgetLastApp();
    }

    /** The app started on a device on Wi-Fi, until the kiosk shows the latest issue of each publication (101, 102). */
    static ActivityController<MainActivity> startApp() throws Exception {
        AppHost.mountStorage();
        AppHost.onWifi();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView kiosk = app.get().findViewById(R.id.kiosk_recycler_view);
        // Two laid-out kiosk items and a gone splash screen mean the catalogue is shown. Any other
        // item count makes this wait time out.
        assertTrue(AppHost.runUntil(() -> kiosk.getChildCount() == 2 && app.get().findViewById(R.id.splash_screen).getVisibility() == View.GONE, 30000));
        return app;
    }

    /** The user signs in with a stand-in account that subscribes both publications, as the sign-in screen does. */
    static void subscribe(int issueId) throws Exception {
        App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest("both@example.com", "both-pass"));
        // Access to the given issue is awaited because the sign-in takes effect only later.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getSessionStore().hasAccess(issue(issueId)), 15000));
    }

    static Issue issue(int id) {
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    static ZipIssueEntry entry(int id) {
        // The cast expects the preview item to be a ZipIssueEntry, as it is for every issue used
        // here.
        return (ZipIssueEntry) issue(id).getPreviewItem();
    }

    /** The kiosk's item of the issue (the latest of its publication). */
    static View kioskItem(MainActivity activity, int issueId) {
        // The issue's index in KioskModel serves as the adapter position. findViewByPosition gives
        // null when that item is not laid out.
        int position = KioskModel.getInstance().getIssues().indexOf(issue(issueId));
        return ((RecyclerView) activity.findViewById(R.id.kiosk_recycler_view)).getLayoutManager().findViewByPosition(position);
    }

    static View tagged(View root, String tag) {
        // Matches when the string tag, split at commas, holds the tag and the view is visible;
        // e.g. "openBtn,primary" matches "openBtn". A null result therefore also means the control
        // is hidden.
        if (root.getTag() instanceof String && Arrays.asList(((String) root.getTag()).split(",")).contains(tag) && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the item shows the views of the state (IssueViewHolder's "state..." tags). */
    static boolean shows(View item, String state) {
        // contains needs a whole word, so "Downloaded" does not match "PartialDownloaded".
        return Arrays.asList(AppHost.states(item).trim().split(" ")).contains(state);
    }

    static String files(int issueId) {
        // File.list gives null when the folder is missing or unreadable, which is reported as
        // "none".
        String[] names = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), Integer.toString(issueId)).list();
        if (names == null) return "none";
        // Sorted so the expected strings do not depend on listing order.
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void downloadsIntoItsFolderAndStaysAfterARestart() throws Exception {
        ActivityController<MainActivity> app = startApp();
        subscribe(1003);
        View item = kioskItem(app.get(), 1003);
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloadable"), 5000));
        // The first progress text seen while downloading. It is taken once, since later polls may
        // already be past that state.
        StringBuilder seen = new StringBuilder();
        tagged(item, "downloadStartBtn").performClick();
        assertTrue(AppHost.runUntil(() -> {
            if (shows(item, "Downloading") && seen.length() == 0) seen.append(((TextView) tagged(item, "progressText")).getText());
            return shows(item, "Downloaded");
        }, 20000));
        // The text is the failure message, so a failed check shows what was displayed.
        assertTrue(seen.toString(), seen.toString().endsWith("%"));
        // unzipped into the issue's folder, the download itself deleted
        assertEquals("[1003.pdf, _zdlinfo_, wordindex]", files(1003));
        // the user waiting for it gets the issue opened
        assertEquals(1003, shadowOf(app.get()).getNextStartedActivity().getIntExtra("PDF_ISSUE_ID", 0));

        // The app starts again on the same storage: its downloads are read back from the folders.
        app.pause().stop().destroy();
        // Called for its effect on storage before the second activity is built; the object is not
        // kept.
        new DefaultStoragePaths();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked at once, with no wait, so state 3 comes from what the folder already holds.
        assertEquals(3, entry(1003).getState());
        View shown = kioskItem(again, 1003);
        assertTrue(AppHost.runUntil(() -> shows(shown, "Downloaded"), 5000));
        tagged(shown, "openBtn").performClick();
        assertEquals(1003, shadowOf(again).getNextStartedActivity().getIntExtra("PDF_ISSUE_ID", 0));
    }

    @Test
    public void downloadEndingWhileTheAppIsAwayDoesNotOpen() throws Exception {
        ActivityController<MainActivity> app = startApp();
        // Starts the download without a click; the screen then goes to the background before it
        // can finish.
        App.getInstance().getTracker().ensureDownloaded(issue(1003));
        app.pause().stop();
        assertTrue(AppHost.runUntil(() -> entry(1003).getState() == 3, 20000));
        // An extra 500 ms so an opening that would follow completion has time to appear.
        AppHost.runUntil(() -> false, 500);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void stoppedDownloadStartsAgainWithRange() throws Exception {
        MainActivity activity = startApp().get();
        subscribe(1003);
        View item = kioskItem(activity, 1003);
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloadable"), 5000));
        String path = new URL(issue(1003).getFileUrl()).getPath();
        // Slows this path so the stop button can be pressed mid-transfer.
        AppHost.serverGet("admin/slow?path=" + path);
        File pack = entry(1003).getInfoFile();
        tagged(item, "downloadStartBtn").performClick();
        // The stop waits for the first bytes on disk.
        assertTrue(AppHost.runUntil(() -> pack.length() > 0, 10000));
        tagged(item, "downloadStopBtn").performClick();
        assertTrue(AppHost.runUntil(() -> shows(item, "PartialDownloaded") && !shows(item, "Downloading"), 5000));
        // A 2.5 s pause so any write in flight ends before the length is read.
        AppHost.runUntil(() -> false, 2500);
        long partial = pack.length();
        assertEquals(4, entry(1003).getState());
        // Fewer bytes than the issue's size shows the stop came mid-file.
        assertTrue(partial > 0 && partial < issue(1003).getPdfSize());

        tagged(item, "downloadStartBtn").performClick();
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloaded"), 20000));
        // If 300000 bytes were on disk, the restart must send bytes=300000-.
        assertEquals("bytes=" + partial + "-", AppHost.serverState().getJSONObject("ranges").getString(path));
        assertEquals("[1003.pdf, _zdlinfo_, wordindex]", files(1003));
    }

    @Test
    public void pageByPageIssueDownloadsItsFirstPageAndMap() throws Exception {
        MainActivity activity = startApp().get();
        subscribe(2003);
        View item = kioskItem(activity, 2003);
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloadable"), 5000));
        tagged(item, "downloadStartBtn").performClick();
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloaded"), 20000));
        // A page-by-page issue keeps its first page's pdf and image plus a page map instead of a
        // single pdf.
        assertEquals("[2003.1.pdf, Page_1.png, PagesMap.json, _zdlinfo_, wordindex]", files(2003));
        // the reader gets the folder and the page URLs
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(entry(2003).getDirectory().getPath(), reader.getStringExtra("PDF_FILE_PATH"));
        // The template keeps its %s placeholder for the reader to fill.
        assertTrue(reader.getStringExtra("ppdUrlTemplate").endsWith("/files/2003/cd-2003.%s.zip"));
    }

    @Test
    public void newerServerCopyOffersUpdateReadOldOrCancel() throws Exception {
        ActivityController<MainActivity> app = startApp();
        subscribe(1003);
        App.getInstance().getTracker().ensureDownloaded(issue(1003));
        assertTrue(AppHost.runUntil(() -> entry(1003).getState() == 3, 20000));
        // The app never writes this file; if it survives, the folder was not flushed.
        File marker = new File(entry(1003).getDirectory(), "old-copy");
        assertTrue(marker.createNewFile());

        // The server gets a newer copy; the app sees it when it comes back to the foreground.
        AppHost.serverGet("admin/issue/update?id=1003");
        // Registered before the pause so the session end is not missed. The field keeps the weakly
        // held listener alive.
        EventPoster.register("evAppSessionActive", onSessionEnd);
        app.pause().stop();
        // The session must end before the app returns, so that the resume begins a new session.
        assertTrue(AppHost.runUntil(() -> sessionEnded, 30000));
        app.start().resume();
        View item = kioskItem(app.get(), 1003);
        assertTrue(AppHost.runUntil(() -> tagged(item, "updateMark") != null, 20000));

        // Clears any intent already recorded, so the later checks see only what the dialog starts.
        shadowOf(app.get()).getNextStartedActivity();
        tagged(item, "updateMark").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(dialog::isShowing, 5000));
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button cancels: nothing opens and the mark stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.runUntil(() -> false, 500);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertNotNull(tagged(item, "updateMark"));

        tagged(item, "updateMark").performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens the copy already on disk.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.runUntil(() -> false, 500);
        assertEquals(1003, shadowOf(app.get()).getNextStartedActivity().getIntExtra("PDF_ISSUE_ID", 0));

        tagged(item, "updateMark").performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button downloads the newer copy; the mark goes once it is done.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> shows(item, "Downloaded") && tagged(item, "updateMark") == null, 20000));
        // the old copy's folder was flushed before the new copy was unzipped into it
        assertFalse(marker.exists());
        assertEquals("[1003.pdf, _zdlinfo_, wordindex]", files(1003));
    }

    @Test
    public void mediaUpdateInPlainSecondsIsTheSameInstantInAnyZone() throws Exception {
        // The default zone is swapped here and restored in finally, so it cannot leak into other
        // tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // the catalogue's entry of 3/2024 with its media dates in seconds (2024-03-06 00:00 GMT)
            Issue plain = Issue.fromJson(new JSONObject("{\"id\": 1003, \"groupId\": 101, \"release_date_full_ts\": 1709683200, \"pdf_update_ts\": 1709683200, "
                    + "\"pages\": 6, \"akamai\": 0, \"properties\": {}, \"media_json_update\": 1709683200, \"media_update\": 1709683200}"));
            // 1709683200 s × 1000 = 1709683200000 ms, the same instant in any zone; reading the
            // seconds as local time would shift it by the zone's offset.
            assertEquals(new Date(1709683200000L), plain.getMediaJsonUpdate());
            assertEquals(new Date(1709683200000L), plain.getMediaUpdate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
