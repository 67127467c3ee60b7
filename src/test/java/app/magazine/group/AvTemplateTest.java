/*
 * Places an older template for group 101 on storage with an early modified time, starts the app,
 * and waits for the app state and the stats state. Handing the group's latest issue to the
 * tracker's ensureDownloaded must then bring the group's new article template into the same
 * directory where PdfReader looks for page 101, replacing index.html and adding style.css.
 */
package app.magazine.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A group's article template follows the date the catalogue gives for it. */
@RunWith(RobolectricTestRunner.class)
public class AvTemplateTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * A missing file reads as "", so the contains checks below fail their assertion instead of
     * throwing.
     */
    private static String text(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void groupTemplateDownloadsWhenItsDateChangesAndLiesWhereTheReaderLooksForIt() throws Exception {
        AppHost.mountStorage();
        // The template of an earlier date is on the device.
        File dir = PdfReader.getTemplateFileForPage(101);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), "<html>older template</html>".getBytes("UTF-8"));
        // The early modified time marks this directory as the template of an earlier date than the
        // one the catalogue gives.
        FileUtils.setModifiedTime(dir, 1000);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getStatsManager().getState() != null, 30000));
        IssueGroup group = App.getInstance().getCurrentAppState().getSession().getGroupById(101);
        // An issue of the group joins the user's issues (as when it is fetched).
        App.getInstance().getTracker().ensureDownloaded(group.getLatestIssue());
        TemplateIssue template = group.getRootGroup().getAvTemplate();
        // The root group's template must point at the same directory that
        // PdfReader.getTemplateFileForPage(101) returned.
        assertEquals(dir, template.getFile());
        // Polls for up to 20000 ms, because the download finishes after ensureDownloaded returns.
        assertTrue(AppHost.runUntil(template::isUpToDate, 20000));
        assertTrue(text(new File(dir, "index.html")).contains("{{title}}"));
        assertTrue(text(new File(dir, "style.css")).contains("color"));
    }
}
