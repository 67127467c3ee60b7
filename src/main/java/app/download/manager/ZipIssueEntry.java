/*
 * Tracks one zip download kept in its own directory, together with a small info file "_zdlinfo_"
 * that records the pack file name, version, hash, timestamp and pack size. Entries are built
 * either fresh from a version or from a list of URL alternatives, or reloaded from the info file.
 * On reload, the stored values are compared with the ones offered. When they differ while state is
 * 1 or 2, flushIssue deletes the directory and the entry is reset. The download itself runs in a
 * ZipDownloadTask handle that is created lazily. Unpacked and cached sizes are kept in the
 * "issuesInfoPreferences" shared preferences, keyed by the numeric id.
 */
package app.download.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.magazine.group.Issue;
import app.storage2.DownloadItem;
import app.storage2.DownloadRecord;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class ZipIssueEntry implements DownloadItem {

        private  DownloadManager mngr;
        File directory;
        private File packFile;
        private File infoPackFile;
        private boolean dirty = false;
        private boolean needsRefresh = false;
        private String version;
        private String hash;
        private String[] entryNames;
        private long timestamp;
        private long packSize;
        private long newPackSize;
        private long unzippedSize;
        private String newHash;
        private String newVersion;
        private int state;
        /**
         * Created lazily by getOrCreateHandle. It is cleared by release and flushIssue, which also
         * remove it from the manager.
         */
        ZipDownloadTask handle;
        private String label = null;
        private String alias = null;

        @Override
        public synchronized int getPartSize(final int total) {
            // State 0 reports no progress, state 3 reports the full total, and state 4 scales by
            // how much of the pack is unpacked. Any other state asks the running handle for its
            // progress in thousandths. For example, with total 100, progress 250 gives 25.
            if (this.state == 0) {
                return 0;
            }
            if (this.state == 4) {
                if (this.packSize == 0) {
                    return 0;
                }
                // The multiplication is done in long because unzippedSize is long. For example,
                // total 100, unzippedSize 50 and packSize 200 give 25.
                return (int) (total * this.unzippedSize / this.packSize);
            }
            if (this.state == 3) {
                return total;
            }
            if (this.handle != null) {
                return total * this.handle.getProgress() / 1000;
            }
            return 0;
        }

        ZipIssueEntry(DownloadManager mngr, File dir, String[] url_alternatives, String hash, long packSize) throws IOException {
            this(mngr, dir);
            // The stored hash and pack size come from the info file read by this(mngr, dir), so
            // any change to either marks the entry dirty.
            this.dirty = !this.hash.equals(hash) || this.packSize != packSize;
            boolean deprecated = true;
            // The stored version must equal one of the offered alternatives. If none matches, the
            // entry counts as outdated.
            for (final String url_alternative : url_alternatives) {
                if (this.version.equals(url_alternative)) {
                    deprecated = false;
                    break;
                }
            }
            this.dirty = (this.dirty || deprecated);
            // In this URL-list form no single version is pending, so a later flush leaves version
            // null until selectName picks one.
            this.newVersion = null;
            this.newHash = hash;
            this.newPackSize = packSize;
            if ((this.state == 1 || this.state == 2) && this.dirty) {
                this.flushIssue();
                // The directory is deleted by the flush and then rebuilt from its parent and name,
                // so the same path is kept with the new hash, size and alternatives.
                this.updateFromNames(dir.getParentFile(), dir.getName(), url_alternatives, hash, packSize);
            }
        }

        @Override
        public boolean isCompleted() {
            // True only when the file name ends with ".preview.zip". Download state is not
            // consulted.
            return this.getFileName().endsWith(".preview.zip");
        }

        ZipIssueEntry(DownloadManager mngr, File dir, String version, String hash, long packSize) throws IOException {
            this(mngr, dir);
            this.dirty = (!this.version.equals(version) || !this.hash.equals(hash) || this.packSize != packSize);
            this.newVersion = version;
            this.newHash = hash;
            this.newPackSize = packSize;
            if ((this.state == 1 || this.state == 2) && this.dirty) {
                this.flushIssue();
                // Same reset as the URL-list constructor, but with the single version offered
                // here.
                this.updateFromFile(dir.getParentFile(), dir.getName(), version, hash, packSize);
            }
        }

        ZipIssueEntry(DownloadManager mngr, File dir, String uid, String version, String hash, long packSize) {
            this.dirty = false;
            this.needsRefresh = false;
            this.label = null;
            this.alias = null;
            this.mngr =mngr;
            this.updateFromFile(dir, uid, version, hash, packSize);
        }

        ZipIssueEntry(DownloadManager mngr, File dir, String uid, String[] url_alternatives, String hash, long packSize) {
            this.dirty = false;
            this.needsRefresh = false;
            this.label = null;
            this.alias = null;
            this.mngr =mngr;
            this.updateFromNames(dir, uid, url_alternatives, hash, packSize);
        }

        ZipIssueEntry(DownloadManager mngr, File dir) throws IOException {
            this.dirty = false;
            this.needsRefresh = false;
            this.label = null;
            this.alias = null;
            this.mngr = mngr;
            this.directory = dir;
            this.packFile = new File(this.directory, "_zdlinfo_");
            // Fields are read in the exact order writeInfo writes them: UTF name, UTF version, UTF
            // hash, long timestamp, long packSize. If the file is missing, FileInputStream throws
            // and the IOException reaches the caller.
            DataInputStream stream = new DataInputStream(new FileInputStream(this.packFile));
            this.infoPackFile = new File(this.directory, stream.readUTF());
            this.version = stream.readUTF();
            this.hash = stream.readUTF();
            this.timestamp = stream.readLong();
            this.packSize = stream.readLong();
            stream.close();
            // The state follows from the pack file: an empty file gives 0, a non-empty file gives
            // 4 with unzippedSize set to its length, and a missing file gives 3.
            if (this.infoPackFile.exists()) {
                this.unzippedSize = this.infoPackFile.length();
                this.state = ((this.unzippedSize == 0) ? 0 : 4);
            }
            else {
                this.state = 3;
            }
        }

        private void clearSizeInfo() {
            final SharedPreferences sharedPref = App.getInstance().getSharedPreferences("issuesInfoPreferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            // Both size keys are built from getId(), so they match the keys written by
            // saveUnzippedSize and read by getStoredSize.
            editor.remove(String.format("issue_%d_unzipped_size_on_disk", this.getId()));
            editor.remove(String.format("issue_%d_cached_size_on_disk", this.getId()));
            editor.apply();
        }
        void setState(final int state) {
            // Moving to state 4 refreshes unzippedSize from the pack file's current length, or
            // from 0 if the file is missing. This value drives the ratio in getPartSize.
            if (state == 4) {
                if (this.infoPackFile.exists()) {
                    this.unzippedSize = this.infoPackFile.length();
                }
                else {
                    this.unzippedSize = 0L;
                    this.state = 0;
                }
            }
            this.state = state;
        }
        void writeInfo() {
            try {
                if (!this.directory.exists()) {
                    // mkdir creates only the last level, so the parent of directory must already
                    // exist.
                    this.directory.mkdir();
                }
                // In state 0 an empty pack file is created. A later reload through the info-file
                // constructor then sees length 0 and comes back in state 0.
                if (this.state == 0 && !this.infoPackFile.exists()) {
                    this.infoPackFile.createNewFile();
                }
                if (!this.packFile.exists()) {
                    this.packFile.createNewFile();
                }
                DataOutputStream wrt = new DataOutputStream(new FileOutputStream(this.packFile));
                wrt.writeUTF(this.infoPackFile.getName());
                wrt.writeUTF(this.version);
                wrt.writeUTF(this.hash);
                wrt.writeLong(this.timestamp);
                wrt.writeLong(this.packSize);
                wrt.close();
            } catch (Throwable th) {
                // Any failure, checked or not, is rethrown without being wrapped, even though the
                // method declares no exception.
                throw sneakyThrow(th);
            }
        }

        public void selectName(int index) {
            // This only has an effect after updateFromNames has filled entryNames. An index at or
            // past the end is ignored.
            if (this.entryNames != null && index < this.entryNames.length) {
                this.version = this.entryNames[index];
            }
        }

        public void setLabel(String label) {this.label = label;}

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setNeedsRefresh(boolean needsRefresh) {
            this.needsRefresh = needsRefresh;
        }
        public void saveUnzippedSize(final long unzippedSize) {
            final SharedPreferences sharedPref = App.getInstance().getSharedPreferences("issuesInfoPreferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            // apply() writes asynchronously, so a read right after it may still see the previous
            // value from disk in other processes.
            editor.putLong(String.format("issue_%d_unzipped_size_on_disk", this.getId()), unzippedSize).apply();
        }

        public synchronized boolean isComplete() {
            // This returns the result of starting the handle. It makes sure a handle exists first,
            // and may replace a stopped one.
            return this.getOrCreateHandle(true).start();
        }

        @Override
        public int getId() {
            try {
                // The directory name is parsed as an id, so "57" gives 57. "57.preview.zip" gives
                // 57 after the suffix is cut, and any other name, even one shorter than the
                // suffix, gives -1.
                return Integer.parseInt(this.getFileName());
            } catch (Throwable th) {
                try {
                    final String fileName = this.getFileName();
                    return Integer.parseInt(fileName.substring(0, fileName.length() - ".preview.zip".length()));
                } catch (Throwable th1) {
                    return -1;
                }
            }
        }

        @Override
        public Issue getRequest() {
            Issue ret = null;
            try {
                // The current session is looked up first, and the stats manager's state is used as
                // a fallback. Lookup errors are swallowed, so the result may be null.
                ret = App.getInstance().getCurrentAppState().getSession().getDocumentById(this.getId());
            } catch (Throwable z) {
            }
            if (ret == null) {
                try {
                    ret = App.getInstance().getStatsManager().getState().getIssue(this.getId());
                } catch (Throwable z) {
                }
            }
            return ret;
        }

        @Override
        public File[] getFiles() {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !name.equals("_zdlinfo_");
                }
            };
            // listFiles returns null when directory does not exist or cannot be listed.
            return this.directory.listFiles(filter);
        }
        @Override
        public File getFile() {
            return directory;
        }
        @Override
        public int getState() {
            return this.state;
        }

        public synchronized Download getOrCreateHandle(final boolean complete) {
            // A handle paused by stop() is cancelled and cannot run again, so it is replaced; the
            // partial pack stays for the new task to resume.
            if (this.handle == null || this.handle.isCancelled() && !this.handle.isStopRequested()) {
                this.handle = new ZipDownloadTask(this.mngr, this, complete);
            }
            // When a stop was requested, the whole directory is deleted and a fresh task starts
            // from state 0. If deleteRecursive returns a negative value, the stopped handle is
            // returned unchanged.
            if (this.handle.isStopRequested() && this.directory != null && FileUtils.deleteRecursive(this.directory) >= 0L) {
                this.state = 0;
                this.handle = null;
                this.handle = new ZipDownloadTask(this.mngr, this, complete);
            }
            return this.handle;
        }
        public File getDirectory() {
            return directory;
        }
        public synchronized Download getHandle(){
            return  handle;
        }
        public String getLabel() {
            return label;
        }
        public File getCacheDirectory() {
            return new File(this.directory, "cache");
        }
        public String getAlias() {
            return alias;
        }
        public String[] getNames(){
            return  this.entryNames;
        }
        public String getFileName() {
            return this.directory.getName();
        }
        public long getStoredSize() {
            final SharedPreferences infoSharedPreferences = App.getInstance().getSharedPreferences("issuesInfoPreferences", Context.MODE_PRIVATE);
            // Unpacked size and cached size are summed, and each missing key counts as 0.
            return infoSharedPreferences.getLong(String.format("issue_%d_unzipped_size_on_disk", this.getId()), 0L) + infoSharedPreferences.getLong(String.format("issue_%d_cached_size_on_disk", this.getId()), 0L);
        }
        public long getTimestamp() {
            return this.timestamp;
        }
        public String getStoredVersion(){
            return  this.version;
        }
        public File getInfoFile() {
            return this.infoPackFile;
        }



        public long getPackSize() {
            return this.packSize;
        }

        public boolean needsRefresh() {
            return this.needsRefresh;
        }

        synchronized void release() {
            // Only the handle and the state are reset. Files on disk are kept.
            this.mngr.removeTask(this.handle);
            this.handle = null;
            this.state = 0;
        }
        public synchronized long flushIssue() {
            long released = 0;
            if (this.directory == null) {
                return released;
            }
            if (this.handle != null) {
                // The download is cancelled before the directory is deleted, and the handle is
                // detached from the manager.
                this.handle.cancelDownload();
                this.mngr.removeTask(this.handle);
            }
            this.handle = null;
            // Adds whatever FileUtils.deleteRecursive reports for the directory. That sum is the
            // value returned.
            released += FileUtils.deleteRecursive(this.directory);
            if (this.dirty) {
                // The values offered at construction are applied only when a mismatch was found.
                // Otherwise the stored version, hash and size stay.
                this.packSize = this.newPackSize;
                this.hash = this.newHash;
                this.version = this.newVersion;
                this.dirty = false;
            }
            this.state = 0;
            this.clearSizeInfo();
            // Listeners on "evIssueDirUpdate" are told the directory changed, through a record
            // built with code 9.
            DownloadRecord r  = new DownloadRecord(this, 9);
            EventPoster.post("evIssueDirUpdate", r);
            return released;
        }
        void updateFromFile(File dir, String uid, String version, String hash, long packSize) {
            this.state = 0;
            // With a null dir the path fields keep their earlier values. This is how
            // PreviewZipEntry keeps them null.
            if (dir != null) {
                this.directory = new File(dir, uid);
                this.infoPackFile = new File(this.directory, "_pack_");
                this.packFile = new File(this.directory, "_zdlinfo_");
            }
            this.version = version;
            // A single version and a list of alternatives exclude each other here. This form
            // clears entryNames, and updateFromNames clears version.
            this.entryNames = null;
            this.hash = hash;
            this.packSize = packSize;
        }

        void updateFromNames(File dir, String uid, String[] url_alternatives, String hash, long packSize) {
            this.state = 0;
            if (dir != null) {
                this.directory = new File(dir, uid);
                this.infoPackFile = new File(this.directory, "_pack_");
                this.packFile = new File(this.directory, "_zdlinfo_");
            }
            // Version stays null until selectName picks one of url_alternatives.
            this.version = null;
            this.entryNames = url_alternatives;
            this.hash = hash;
            this.packSize = packSize;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
