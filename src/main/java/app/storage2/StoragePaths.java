/*
 * Resolves where the app keeps its cache, data and downloads. Each directory is created on first
 * request. Internal storage is chosen when external storage is emulated, unless the
 * "prefForceExternalStorage" preference forces external. Downloads prefer the directory of
 * StorageManager's primary volume. Subclasses decide how an issue maps to a DownloadItem.
 */
package app.storage2;

import android.os.Environment;

import app.magazine.group.Issue;

import com.obnomex.p4p.core.App;

import java.io.File;

public abstract class StoragePaths {
        public StoragePaths() {
        }

        public File getCacheDirectory() {
            File dir = useInternalStorage() ?
                    App.getInstance().getCacheDir() :
                    App.getInstance().getExternalCacheDir();
            // The result of mkdirs is not checked, so the directory may still be missing if
            // creation fails.
            File ret = new File(dir, "cache");
            if (!ret.exists())
                ret.mkdirs();
            return ret;
        }

        public File getDataDirectory() {
            File dir = useInternalStorage() ?
                    App.getInstance().getFilesDir() :
                    App.getInstance().getExternalFilesDir(null);
            File ret = new File(dir, "app_data");
            if (!ret.exists())
                ret.mkdirs();
            return ret;
        }

        public File getDownloadDirectory() {
            // The primary volume wins over the internal-versus-external choice, which is consulted
            // only when no volume or volume directory is known.
            StorageManager.StorageVolume v = StorageManager.getInstance().getPrimaryStorage(false);
            File ret = v != null ? v.dir : null;
            if (ret == null) {
                if (useInternalStorage()) {
                    ret = App.getInstance().getFilesDir();
                } else {
                    ret = App.getInstance().getExternalFilesDir(null);
                }
            }
            return getDownloadDirectoryIn(ret);
        }

        public File getDownloadDirectoryIn(File dir) {
            // Downloads live under "app_data/downloads" of the chosen root, beside what
            // getDataDirectory uses when both use the same root.
            File ret = new File(dir, "app_data");
            ret = new File(ret, "downloads");
            if (!ret.exists())
                ret.mkdirs();
            return ret;
        }

        public boolean useInternalStorage() {
            // The preference overrides everything, so when set, external storage is used even if
            // it is emulated.
            if (App.getInstance().getPrefs().getBoolean("prefForceExternalStorage", false))
                return false;

            return Environment.isExternalStorageEmulated();
        }

        public abstract DownloadItem getIssueEntry(Issue issue);

        public abstract DownloadItem getPreviewEntry(Issue issue);
    }
