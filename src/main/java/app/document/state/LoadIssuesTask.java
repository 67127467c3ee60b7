/*
 * Reads the encrypted "uim" file from the download store's data directory and decrypts it with the
 * configured storage key. It parses the file as JSON into a fresh IssueStore and forces a save,
 * which hands the resulting snapshot to the stats manager. If the file is absent or any step
 * throws, an empty store is force-saved instead, so each path ends with a forced save.
 */
package app.document.state;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

class LoadIssuesTask implements Runnable {
    final DocumentStateHolder holder;

    LoadIssuesTask(final DocumentStateHolder holder){
        this.holder = holder;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();
        InputStream is = null;
        try{
            final File docStateFile = new File(App.getInstance().getDownloadStore().getDataDirectory(),"uim");
            if(docStateFile.exists()) {
                is = FileUtils.openDecrypted(docStateFile, App.getInstance().getAppConfig().getStorageKey());
                // SaveIssuesTask writes a single line of JSON, so joining the lines without
                // separators yields the same text.
                final BufferedReader breader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line;
                StringBuilder sb = new StringBuilder();
                line = breader.readLine();

                while (line != null) {
                    sb.append(line);
                    line = breader.readLine();
                }

                breader.close();

                final JSONObject jsonObject = new JSONObject(sb.toString());

                final IssueStore issueStore = new IssueStore();
                issueStore.load(jsonObject);
                // force is required because a freshly loaded store is not dirty, and save(false)
                // would return without handing anything on.
                issueStore.save(true);
            }else{
                new IssueStore().save(true);
            }
        }catch(Throwable t){
            try {
                final long diff = System.currentTimeMillis() - now;
                // After any failure, even midway through loading, an empty store is saved in place
                // of the partial data.
                new IssueStore().save(true);
            }catch(Throwable th){}
        }finally {
            try {
                // is stays null when the file did not exist; the resulting exception from close is
                // caught here.
                is.close();
            } catch (Throwable th) {
            }
        }
    }
}
