/*
 * Serialises a snapshot with toJson and writes it, encrypted with the configured storage key, to
 * the "uim" file that LoadIssuesTask reads. Failures are caught and ignored, and the stream is
 * closed in finally.
 */
package app.document.state;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class SaveIssuesTask implements Runnable {
    final IssueSnapshot snapshot;

    SaveIssuesTask(final DocumentStateHolder holder, final IssueSnapshot snapshot){
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();
        OutputStream os = null;
        try {
            // The file name and key match LoadIssuesTask; if they diverge, saved state can't be
            // read back.
            os = FileUtils.openEncrypted(new File(App.getInstance().getDownloadStore().getDataDirectory(),"uim"),App.getInstance().getAppConfig().getStorageKey());
            PrintWriter pwriter = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
            // The JSON is written as one line of UTF-8 text.
            pwriter.write(snapshot.toJson().toString());
            pwriter.flush();
            pwriter.close();
        } catch(Throwable t){
        } finally {
            try {
                os.close();
            } catch (Throwable th) {
            }
        }

    }
}
