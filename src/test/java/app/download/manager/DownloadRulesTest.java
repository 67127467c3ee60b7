/*
 * Tests ZipIssueEntry, the download engine's unit, through its events and files. Each test brings
 * the app up on Wi-Fi with storage mounted, fetches or creates an entry and calls isComplete to
 * set its work going. It then polls with AppHost.runUntil until the entry's state or the recorded
 * event list reaches the expected value. The after-hook forgets the app so each test gets a new
 * one. records() turns the evIssueDirUpdate events of one folder into a short list of words.
 */
package app.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.magazine.group.Issue;
import app.storage2.DownloadRecord;

import com.obnomex.baseapp.AppHost;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Request;
import okhttp3.Response;

/** The download engine's rules: what its records tell, resuming a partial file, and zips that reach outside their folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void forgetApp() throws Exception {
        // Runs after every test so the next call to issue() starts a fresh app.
        AppHost.forgetLastApp();
    }

    /** The app running on Wi-Fi with the catalogue loaded; returns the issue. */
    private static Issue issue(int id) throws Exception {
        AppHost.mountStorage();
        AppHost.onWifi();
        // getSession and the catalogue lookup below need the app state, so it is awaited first.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null, 30000));
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    /** What the records of the folder's "evIssueDirUpdate" events tell, in order: done, failed, flushed or other. */
    private static List<String> records(final String folder) {
        // Filled by the listener as events arrive; the caller reads it after polling.
        final List<String> told = new ArrayList<>();
        EventListener listener = (name, data) -> {
            DownloadRecord record = (DownloadRecord) data;
            // Events for other folders are ignored. The cast expects every record's item to be a
            // ZipIssueEntry.
            if (((ZipIssueEntry) record.getItem()).getFileName().equals(folder)) {
                // The flags are checked in this order, so a pending record reads as done even if
                // another flag is also set.
                String what = record.isPending() ? "done" : record.isActive() ? "failed" : record.isCanceled() ? "flushed" : "other";
                // Runs of equal words collapse: five progress events in a row, all "other", leave
                // a single "other".
                if (told.isEmpty() || !told.get(told.size() - 1).equals(what)) told.add(what);
            }
            return true;
        };
        EventPoster.register("evIssueDirUpdate", listener);
        LISTENERS.add(listener); // the events hold their listeners weakly
        return told;
    }

    /**
     * Static, so every listener registered by any test stays reachable for the class's lifetime;
     * nothing here removes them.
     */
    private static final List<EventListener> LISTENERS = new ArrayList<>();

    private static byte[] serverZip(String url) throws Exception {
        // Uses the app's own default HTTP client. The try block closes the response, and the body
        // is read whole into memory.
        try (Response response = App.getInstance().getPushSettings().getDefaultClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    @Test
    public void recordsTellDoneFailedAndFlushed() throws Exception {
        Issue issue = issue(1003);
        List<String> told = records("1003");
        ZipIssueEntry entry = (ZipIssueEntry) issue.getPreviewItem();
        // The return value is ignored; the call is made for the work it starts.
        entry.isComplete();
        assertTrue(AppHost.runUntil(() -> entry.getState() == 3, 20000));
        // The condition is never true, so this just lets 300 ms of app work run and late records
        // reach the list.
        AppHost.runUntil(() -> false, 300);
        entry.flushIssue();
        AppHost.runUntil(() -> false, 300);
        // "other" while in progress, "done" when finished, "flushed" after flushIssue.
        assertEquals(Arrays.asList("other", "done", "flushed"), told);
        assertFalse(entry.getDirectory().exists());

        // a file the server doesn't have
        List<String> missing = records("4711");
        // The real issue's URL with its id segment swapped, so the server has nothing at that
        // address.
        ZipIssueEntry unknown = DownloadManager.getInstance().createTask("4711", issue.getFileUrl().replace("/1003/", "/4711/"), "1", 0);
        unknown.isComplete();
        assertTrue(AppHost.runUntil(() -> missing.contains("failed"), 20000));
        assertEquals(Arrays.asList("other", "failed"), missing);
        assertEquals(0, unknown.getState());
    }

    @Test
    public void partialFileResumesWithRangeWhenTheAppStarts() throws Exception {
        Issue issue = issue(1003);
        // The whole served zip, needed only for its length and its first third.
        byte[] zip = serverZip(issue.getFileUrl());
        ZipIssueEntry entry = (ZipIssueEntry) issue.getPreviewItem();
        entry.writeInfo();
        // Overwrites the info file with the zip's first third, e.g. 900 of 2700 bytes, so the
        // folder holds an interrupted download.
        try (FileOutputStream out = new FileOutputStream(entry.getInfoFile())) {
            out.write(zip, 0, zip.length / 3);
        }

        // App.onCreate's storage init: the folder's partial download is queued and resumed
        DownloadManager.init(App.getInstance(), entry.getDirectory().getParentFile());
        ZipIssueEntry resumed = (ZipIssueEntry) issue.getPreviewItem();
        assertTrue(AppHost.runUntil(() -> resumed.getState() == 3, 20000));
        // With a 2700-byte zip the resume must ask for bytes=900-, starting at the first missing
        // byte, as recorded by the server for this path.
        assertEquals("bytes=" + zip.length / 3 + "-", AppHost.serverState().getJSONObject("ranges").getString(new URL(issue.getFileUrl()).getPath()));
        assertTrue(new File(entry.getDirectory(), "1003.pdf").isFile());
        // The partial file is removed once the zip is unpacked.
        assertFalse(entry.getInfoFile().exists());
    }

    @Test
    public void wholeReplyToARangeRequestReplacesThePartialFile() throws Exception {
        Issue issue = issue(1003);
        String url = new URL(new URL(issue.getFileUrl()), "/templates/101.zip").toString(); // served whole, Range or not
        byte[] zip = serverZip(url);
        // createTask is given the whole length; the info file then gets three quarters of it, e.g.
        // 3000 of 4000 bytes.
        ZipIssueEntry entry = DownloadManager.getInstance().createTask("101", url, "1", zip.length);
        entry.writeInfo();
        Files.write(entry.getInfoFile().toPath(), Arrays.copyOf(zip, zip.length * 3 / 4));
        AppHost.serverGet("admin/slow?path=/templates/101.zip"); // the reply stalls halfway, so the pack can be watched
        // Largest info-file length seen while polling. It is an array so the lambda can update it.
        long[] most = {0};
        entry.isComplete();
        assertTrue(AppHost.runUntil(() -> {
            most[0] = Math.max(most[0], entry.getInfoFile().length());
            return entry.getState() == 3;
        }, 20000));
        // Appending the whole reply to the 3000 bytes already there would pass 4000. Staying
        // within the served length shows the reply replaced the partial file.
        assertTrue("pack grew to " + most[0] + " bytes, served " + zip.length, most[0] <= zip.length);
        assertTrue(new File(entry.getDirectory(), "index.html").isFile());
    }

    @Test
    public void zipEntryOutsideItsFolderIsRefused() throws Exception {
        Issue issue = issue(1003);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds a zip in memory with one ordinary entry and one whose name climbs into the parent
        // folder.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("1003.pdf"));
            zip.write("%PDF-1.4".getBytes("US-ASCII"));
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("outside".getBytes("US-ASCII"));
        }
        // the whole download is there already, so only unzipping runs
        ZipIssueEntry entry = DownloadManager.getInstance().createTask("1003", issue.getFileUrl(), "1", bytes.size());
        entry.writeInfo();
        // The info file holds exactly the size given to createTask, so nothing is fetched.
        Files.write(entry.getInfoFile().toPath(), bytes.toByteArray());
        List<String> told = records("1003");
        entry.isComplete();
        assertTrue(AppHost.runUntil(() -> told.contains("failed"), 20000));
        // escaped.txt would land beside the issue folder if the ../ name were followed.
        assertFalse(new File(entry.getDirectory().getParentFile(), "escaped.txt").exists());
        // The folder is removed after the refused unzip, and the state ends at 0, as it does for
        // the missing file above.
        assertFalse(entry.getDirectory().exists());
        assertEquals(0, entry.getState());
    }
}
