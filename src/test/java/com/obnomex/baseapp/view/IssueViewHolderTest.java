/*
 * Checks which views of a kiosk issue cell are visible in each access and download state. It feeds
 * the cell's IssueViewHolder download records directly instead of downloading anything. shown()
 * turns the view tree into one string, so a single comparison checks the whole cell. record()
 * wraps an anonymous DownloadItem for the issue in a DownloadRecord that reports 40 % progress,
 * and the test passes states 0 to 4 through the holder's onEvent in turn. Before sign-in the cell
 * offers only the buy button; after sign-in it offers the download button.
 */
package com.obnomex.baseapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.magazine.group.Issue;
import app.storage2.DownloadItem;
import app.storage2.DownloadRecord;
import de.motorpresse.ams.digimagkiosk.R;

/** The views a kiosk issue shows for each access and download state. */
@RunWith(RobolectricTestRunner.class)
public class IssueViewHolderTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /** The first tag name of each shown view that a state tag controls, e.g. "downloadStartBtn". */
    private static String shown(View view) {
        // A view that is not VISIBLE returns an empty string and hides its whole subtree, because
        // its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Only tags containing "state" contribute, each as a space and the tag's first entry. For
        // example, "progressBar,stateDownloadQueued,stateDownloading" adds " progressBar". Views
        // without such a tag add nothing themselves, but their visible children are still visited,
        // in depth-first order.
        String out = view.getTag() instanceof String && ((String) view.getTag()).contains("state") ? " " + ((String) view.getTag()).split(",")[0] : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += shown(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** A download entry as the download engine reports it: the issue's id, a state and 40 % done. */
    private static DownloadRecord record(Issue issue, int state) {
        DownloadItem item = new DownloadItem() {
            public int getId() { return issue.getId(); }
            public Issue getRequest() { return issue; }
            // Returns 40 % of total with integer division: 100 gives 40, and 7 gives 2.
            public int getPartSize(int total) { return total * 40 / 100; }
            public File[] getFiles() { return new File[0]; }
            public File getFile() { return null; }
            // Only state 3 counts as completed, which is why SideMenuTest waits for state 3.
            public boolean isCompleted() { return state == 3; }
            public int getState() { return state; }
        };
        return new DownloadRecord(item, 4);
    }

    @Test
    public void showsTheViewsOfEachState() throws Exception {
        AppHost.mountStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView kiosk = controller.get().findViewById(R.id.kiosk_recycler_view);
        // The kiosk list shows two cells; child 1 holds issue 1003, as SideMenuTest.download also
        // assumes.
        assertTrue(AppHost.runUntil(() -> kiosk.getChildCount() == 2, 30000));
        View view = kiosk.getChildAt(1);
        IssueViewHolder holder = (IssueViewHolder) kiosk.getChildViewHolder(view);
        Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(1003);
        assertEquals(" buyBtn", shown(view));

        App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest("reader@example.com", "reader-pass"));
        // Sign-in changes the cell from the buy button to the download button, so the test polls
        // up to 15 s for the session to update.
        assertTrue(AppHost.runUntil(() -> shown(view).equals(" downloadStartBtn"), 15000));

        // States 0 and 4 both show the start button. State 1 shows the progress bar, the queued
        // marker, the percentage text and the stop button. State 2 shows the same without the
        // percentage text, and state 3 shows the open button.
        String[] expected = {" downloadStartBtn", " progressBar stateDownloadQueued progressText downloadStopBtn",
                " progressBar stateDownloadQueued downloadStopBtn", " openBtn", " downloadStartBtn"};
        for (int state = 0; state <= 4; state++) {
            holder.onEvent("evIssueDirUpdate", record(issue, state));
            assertEquals("item state " + state, expected[state], shown(view));
        }
        // Returns to state 1, the state whose expected views include the percentage text, so the
        // bar and text can be read at 40.
        holder.onEvent("evIssueDirUpdate", record(issue, 1));
        // The bar is found by its full comma-separated tag, so findViewWithTag must match the
        // whole string.
        assertEquals(40, ((ProgressBar) view.findViewWithTag("progressBar,stateDownloadQueued,stateDownloading")).getProgress());
        assertEquals("40%", ((TextView) view.findViewWithTag("progressText,stateDownloading")).getText().toString());

        // While its screen is paused the holder ignores events but stays registered for them.
        controller.pause();
        // onEvent returns true while the screen is paused, which the test reads as the holder
        // staying registered for events.
        assertTrue(holder.onEvent("evEditModeStateChanged", null));
    }
}
