/*
 * Tracks the app's external storage volumes: a default volume taken from the platform's external
 * files directory, and a primary volume whose path is persisted in preferences. StorageManager is
 * a lazily created singleton that caches both volumes. isStorageReady and the getters, when called
 * with checkMounted true, post unmount events, and an active UnmountWatcher turns those events
 * into dialogs on its activity. MigrationTask switches the primary volume: it may first ask how to
 * treat the old data, then stops PDF and download work and runs on the download executor, where it
 * persists the new volume and moves or deletes the old download directory. During the move or
 * delete it relays copy-status events to a MigrationProgressDialog, and on cancel or low space it
 * restores the old volume.
 */
package app.storage2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.BackgroundTask;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOperation;
import com.obnomex.util.FontLoader;

import app.download.manager.DownloadManager;
import app.download.manager.ZipEntryFactory;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class StorageManager {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    protected static StorageManager instance;

    /**
     * Built once by getDefaultStorage and then returned unchanged for the rest of the process.
     */
    protected StorageVolume defaultStorage;
    /**
     * Filled by setPrimaryStorage or by the lookup in getPrimaryStorage; once set,
     * getPrimaryStorage returns it without comparing it to the stored path.
     */
    protected StorageVolume primaryStorage;

    protected static MigrationTask migrationTask;

/*------------ UI --------------------------------------------------------------------------------*/

    public static UnmountWatcher watchUnmount(Activity activity) {
        // Each call returns a new watcher, which ignores events until activate is called.
        return new UnmountWatcher(activity);
    }

    /**
     * Pairs an app files directory with a cache directory on the same volume and a display label;
     * equality and hashing depend only on dir, so label and cacheDir don't matter when volumes are
     * compared.
     */
    public class StorageVolume {

        /**
         * Can be null, because Context.getExternalFilesDirs returns null entries for volumes that
         * are unavailable.
         */
        File dir;
        /**
         * Set after construction by getAllStorages or getDefaultStorage; stays null if no cache
         * directory shares the files directory's parent.
         */
        File cacheDir;
        String label;

        protected StorageVolume(File dir, String label) {
            this.dir = dir;
            this.label = label;
        }

        /**
         * Returns -1 when StatFs fails, including when dir is null, because the Throwable is
         * caught. Example: 250,000 free blocks of 4,096 bytes give 1,024,000,000 bytes.
         */
        public long getAvailableBytes() {
            long size = -1;
            File path = dir;

            try {
                StatFs stat = new StatFs(path.getAbsolutePath());
                long blockSize = stat.getBlockSizeLong();
                size = stat.getAvailableBlocksLong() * blockSize;
            } catch (Throwable t) {
            }

            return size;
        }

        public File getDir() {
            return dir;
        }

        /**
         * Needs both read and write access on the directory itself, not on the volume root.
         */
        public boolean isWritable() {
            if (dir == null)
                return false;

            if (dir.canRead() && dir.canWrite())
                return true;
            else
                return false;
        }

        /**
         * Checks the state of the volume that holds this path, whereas getDefaultStorage checks
         * only the primary external storage.
         */
        public boolean isMounted() {
            if (dir == null)
                return false;

            return Environment.getExternalStorageState(dir).equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Two distinct volumes whose dir is null never compare equal, so null-dir entries can't
         * match the default or a selected volume.
         */
        @Override public boolean equals(Object other){
            if (this == other)
                return true;
            if (other == null || getClass() != other.getClass())
                return false;

            StorageVolume that = (StorageVolume)other;

            if (dir == null || that.dir == null)
                return false;

            return dir.equals(that.dir);
        }

        /**
         * Matches equals: volumes with equal dirs hash alike, and every null-dir volume hashes to
         * 0.
         */
        @Override public int hashCode() {
            return dir == null ? 0 : dir.hashCode();
        }
    }

    /**
     * Fills the defaultStorage cache without a mount check, so constructing the manager posts no
     * unmount event.
     */
    protected StorageManager() {
        getDefaultStorage(false);
    }

    /**
     * Creates the manager lazily on the first call.
     */
    public static StorageManager getInstance() {
        if (instance == null)
            instance = new StorageManager();

        return instance;
    }

    /**
     * True only when both the default and the primary volume are mounted, readable and writable.
     * Both getters run with checkMounted true, so a failed check posts an unmount event as a side
     * effect. With no stored primary path, the second check repeats the first on the same default
     * volume.
     */
    public static boolean isStorageReady() {
        StorageVolume mainStorage = getInstance().getDefaultStorage(true);
        if (mainStorage == null || !mainStorage.isMounted() || !mainStorage.isWritable()) // if also main storage not ready, return false
            return false;

        StorageVolume primaryStorage = getInstance().getPrimaryStorage(true);

        return !(primaryStorage == null || !primaryStorage.isMounted() || !primaryStorage.isWritable());
    }

    /**
     * Returns a fresh volume for each entry of getExternalFilesDirs, in platform order. A
     * non-default entry gets its label by formatting its index k into the external-card string, so
     * with entries [default, card] the card is formatted with 1. A cache directory is paired with
     * a volume when both have the same parent directory, because the app's files and cache
     * directories on one volume sit side by side.
     */
    public StorageVolume[] getAllStorages(boolean checkMounted) {
        File[] caches = App.getInstance().getExternalCacheDirs();

        File[] volumes = App.getInstance().getExternalFilesDirs(null);

        StorageVolume[] storages = new StorageVolume[volumes.length];
        // Fetched so the default's cached label can be reused.
        StorageVolume defaultStorage = getDefaultStorage(checkMounted);
        File defaultDir = defaultStorage.dir;

        for (int k = 0; k < volumes.length; k++) {

            String label;

            // Compares File paths, so the default entry is recognised only when the platform
            // returns the same path as getExternalFilesDir.
            boolean isDefault = (defaultDir != null && defaultDir.equals(volumes[k]));

            if (isDefault) {
                label = defaultStorage.label; // we have cached last label on default, so use cached version here
            } else {
                label = App.getInstance().getString(R.string.p4pstorageExternalSdcardName, k).trim();
            }

            storages[k] = new StorageVolume(volumes[k], label);

            // A null dir has no parent; such entries fall through to the fallback below.
            File cacheParent = storages[k].dir == null ? null : storages[k].dir.getParentFile();

            if (cacheParent != null) {
                // The first cache directory with a matching parent wins.
                for (int i = 0; i < caches.length; i++) {
                    if (caches[i] != null && caches[i].getParentFile() != null && caches[i].getParentFile().equals(cacheParent)) {
                        storages[k].cacheDir = caches[i];
                        break;
                    }
                }
            } else {
                // cache fallback
                storages[k].cacheDir = getDefaultStorage(false).cacheDir;
            }
        }

        return storages;
    }

    /**
     * With checkMounted true, an unmounted primary external storage posts the main-unmounted event
     * and yields null before any cache is used. Otherwise the default volume is built once: its
     * label is the external-card string formatted with 0 when the platform reports removable
     * external storage, and the internal-card string when it doesn't.
     */
    public StorageVolume getDefaultStorage(boolean checkMounted) {

        if (checkMounted) {
            boolean fail = false;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                fail = true;
                EventPoster.post("evP4PStorageMainStorageUnmounted", null);
            }

            if (fail)
                return null;
        }

        // Returned as is, so the dir, cacheDir and label computed on the first call hold for the
        // life of the process.
        if (defaultStorage != null) {
            return defaultStorage;
        }

        File dir = App.getInstance().getExternalFilesDir(null);
        File cacheDir = App.getInstance().getExternalCacheDir();
        String label = (Environment.isExternalStorageRemovable() ?
                App.getInstance().getString(R.string.p4pstorageExternalSdcardName, 0).trim() : App.getInstance().getString(R.string.p4pstorageInternalSdcardName));

        defaultStorage = new StorageVolume(dir, label);
        defaultStorage.cacheDir = cacheDir;

        return defaultStorage;
    }

    /**
     * Falls back to the default volume when no path has been stored. With checkMounted true, it
     * checks the mount state of the stored path, posts the primary-unmounted event and returns
     * null on failure. Otherwise the cached volume is returned, or found by an exact path match
     * among the mounted volumes.
     */
    public StorageVolume getPrimaryStorage(boolean checkMounted) {
        String primaryPath = App.getInstance().getPrefs().getString("prefP4PStoragePrimaryStoragePath", null);

        if (primaryPath == null)
            return getDefaultStorage(checkMounted);

        File dir = new File(primaryPath);

        if (checkMounted) {
            boolean fail = false;

            if (!Environment.getExternalStorageState(dir).equals(Environment.MEDIA_MOUNTED)) {
                fail = true;
                EventPoster.post("evP4PStoragePrimaryStorageUnmounted", null);
            }

            if (fail)
                return null;
        }

        // The lookup runs only while nothing is cached; if no mounted volume matches, the result
        // is null and the lookup runs again on the next call.
        if (primaryStorage == null) {
            StorageVolume[] volumes = getAllStorages(checkMounted);

            for (int k = 0; k < volumes.length; k++) {
                StorageVolume vol = volumes[k];

                if (vol == null)
                    continue;

                // isMounted returns false for a null dir, so the short circuit keeps
                // vol.dir.equals from running on null.
                if (vol.isMounted() && vol.dir.equals(dir)) {
                    primaryStorage = vol;
                    break;
                }
            }
        }

        return primaryStorage;
    }

    /**
     * Rejects a null, unmounted or non-writable volume and changes no state. Otherwise it updates
     * the cache and stores the path, which getPrimaryStorage later uses to find the volume again
     * after a restart.
     */
    public boolean setPrimaryStorage(StorageVolume storage) {
        if (storage == null || !storage.isMounted() || !storage.isWritable()) {
            return false;
        } else {
            primaryStorage = storage;
        }

        String storagePath = storage.dir.getPath();
        // commit writes the preference synchronously before returning.
        App.getInstance().getPrefs().edit().putString("prefP4PStoragePrimaryStoragePath", storagePath).commit();

        return true;
    }

    /**
     * Radio-button dialog for choosing the primary volume. It tracks the volume selected at open
     * and the current choice, and keeps OK disabled while the two are equal. Each radio button in
     * the group must carry its StorageVolume as its tag, and the dialog field must be set before
     * the dialog is shown.
     */
    public class StorageOptionsDialog implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener {

        protected RadioGroup radioGroup;
        protected StorageVolume initialStorage;
        protected StorageVolume selectedStorage;
        protected Context context;
        protected View view;
        protected AlertDialog dialog;
        protected Button okButton;

        public StorageOptionsDialog(Context context) {
            this.context = context;

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating against a throwaway FrameLayout with attach false resolves the root's
            // layout params without attaching the view anywhere.
            this.view = inflater.inflate(R.layout.p4pstorage_manager_options_dialog, new FrameLayout(context), false);
            // The tag lets code that holds only the view get back to this dialog object.
            this.view.setTag(this);
            this.radioGroup = (RadioGroup) this.view.findViewById(R.id.p4pstorageDialogRadioGroup);

            // Both start at the current primary volume, read without a mount check, so the dialog
            // can open even while that volume is unmounted.
            this.selectedStorage = this.initialStorage = getPrimaryStorage(false);
        }

        /**
         * Scans every child instead of using the checked id; every child must be a RadioButton, or
         * the cast throws. Needs onShow to have run first so okButton is set.
         */
        @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
            for (int k = 0; k < radioGroup.getChildCount(); k++) {
                RadioButton button = (RadioButton) radioGroup.getChildAt(k);

                if (button.isChecked()) {
                    this.selectedStorage = (StorageVolume) button.getTag();
                }
            }

            // Compares by directory path through StorageVolume.equals, so choosing the initial
            // volume again disables OK.
            if (initialStorage != null && initialStorage.equals(selectedStorage)) {
                this.okButton.setEnabled(false);
            } else {
                this.okButton.setEnabled(true);
            }
        }

        /**
         * The positive button exists only once the dialog is shown, so it is fetched here and
         * disabled until a different volume is chosen.
         */
        @Override public void onShow(DialogInterface dialogInterface) {
            this.okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            this.okButton.setEnabled(false);
        }

    }

    /**
     * Holds its activity only weakly, so it doesn't keep the activity alive. While active, it
     * answers the two unmount events with a StorageUnmountedDialog.
     */
    public static class UnmountWatcher implements EventListener {

        protected WeakReference<Activity> activityRef;
        protected boolean active;

        protected UnmountWatcher(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Registers for the events before calling isStorageReady, so unmount events posted by that
         * check already reach this watcher. When storage is ready, the download manager is set up
         * for the primary volume and evAppInitDone is posted, but only if the manager instance is
         * a ZipEntryFactory. When it isn't ready, the manager is set up with no storage and
         * evAppInitDone is posted whenever an app state exists.
         */
        public void activate() {
            this.active = true;
            EventPoster.register("evP4PStorageMainStorageUnmounted", this);
            EventPoster.register("evP4PStoragePrimaryStorageUnmounted", this);

            if (isStorageReady()) {
                if (DownloadManager.getInstance() instanceof ZipEntryFactory) {
                    // init download manager for primary storage
                    StorageManager.StorageVolume primaryStorage = StorageManager.getInstance().getPrimaryStorage(true);
                    DownloadManager.initForAccount(App.getInstance().getApplicationContext(), primaryStorage);

                    // throw updated AppState that we are ready
                    AppState state = App.getInstance().getCurrentAppState();
                    if (state != null) {
                        EventPoster.post("evAppInitDone", state);
                    }
                }

                // Closes a storage dialog left open once storage is ready again.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

            } else {
                // init download manager without a storage
                DownloadManager.initForAccount(App.getInstance().getApplicationContext(), null);

                AppState state = App.getInstance().getCurrentAppState();
                if (state != null) {
                    EventPoster.post("evAppInitDone", state);
                }
            }
        }

        /**
         * Doesn't unregister; onEvent ignores events while inactive.
         */
        public void deactivate() {
            this.active = false;
        }

        /**
         * The dialog is built through runOnUiThread because the event can be posted from any
         * thread, for example during background work. Main-storage loss offers only closing the
         * app (negative is null); primary-storage loss also offers changing storage. Returns false
         * when inactive or when the activity has been collected.
         */
        @Override
        public boolean onEvent(String type, Object data) {
            if (!active)
                return false;

            if (type.equals("evP4PStorageMainStorageUnmounted")) {
                Activity activity = activityRef.get();
                if (activity == null)
                    return false;

                String message = activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
                String positive = activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                String negative = null;

                activity.runOnUiThread(new StorageUnmountedDialog(activity, message, positive, negative));

            } else if (type.equals("evP4PStoragePrimaryStorageUnmounted")) {
                Activity activity = activityRef.get();
                if (activity == null)
                    return false;

                String message = activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                String positive = activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                String negative = activity.getString(R.string.p4pstorageUnmountedChangeStorage);

                activity.runOnUiThread(new StorageUnmountedDialog(activity, message, positive, negative));
            }

            // Always true here, because inactive watchers return earlier.
            return this.active;
        }
    }

/*------------- MIGRATION ------------------------------------------------------------------------*/

    public static class MigrationTask extends BackgroundTask implements EventListener, Application.ActivityLifecycleCallbacks {
        /**
         * Source and target of the migration; start sets both before formatMessage or migrate
         * reads them.
         */
        protected StorageVolume oldStorage;
        protected StorageVolume newStorage;

        /**
         * Replaced by a new dialog each time showProgressDialog runs on the UI thread.
         */
        protected MigrationProgressDialog dialog;

        /**
         * Created by migrate on the background thread; the progress dialog's cancel button calls
         * cancel on it while holding the task's lock.
         */
        protected FileOperation copier;
        /**
         * Latest copy-status snapshot; onActivityResumed replays its args so a newly resumed
         * activity gets a current dialog.
         */
        protected FileOperation.EventData copyStatus;
        protected long bytesTotal = 0;
        protected int filesTotal = 0;
        /**
         * Set once in onPostExecute; volatile makes the write visible to onEvent on whatever
         * thread posts copy events, after which those events are ignored.
         */
        protected volatile MigrationResult result = null;

        /**
         * Swapped on every resume and cleared when that activity stops; every UI helper returns
         * early while it is empty.
         */
        private WeakReference<Activity> activityRef;

        private long lastUpdateTime = 0;
        /**
         * Updates the description on the UI thread and drops the message when no activity is held.
         */
        private void showStatus(final String message) {
            Activity activity = getActivity();
            if (activity == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.descriptionView.setText(message);
                }
            });
        }

        protected Activity getActivity() {
            return activityRef.get();
        }

        /**
         * Format arguments in order: old label, new label, formatted size of bytesTotal,
         * filesTotal. Both totals are 0 until prepare has measured the source.
         */
        protected String formatMessage(int base) {
            return String.format(App.getInstance().getString(base), oldStorage.label, newStorage.label, FontLoader.formatSize(bytesTotal), filesTotal);
        }

        /**
         * Registers lifecycle callbacks, which onPostExecute unregisters. If the old volume is
         * mounted, a choice dialog is posted to the main looper so the user picks the mode;
         * otherwise the old data can't be reached and migration starts at once with
         * LEAVE_OLD_UNTOUCHED.
         */
        protected void start(Activity activity, StorageVolume oldStorage, StorageVolume newStorage) {
            this.oldStorage = oldStorage;
            this.newStorage = newStorage;
            this.activityRef = new WeakReference<>(activity);

            App.getInstance().registerActivityLifecycleCallbacks(this);

            if (oldStorage != null && oldStorage.isMounted())
                new Handler(Looper.getMainLooper()).post(new MigrationChoiceDialog(this, oldStorage, newStorage));
            else
                startMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
        }

        /**
         * Handles only copy-status events, and ignores them once a result exists. While no
         * activity is held it returns true and draws nothing. The first event builds the EventData
         * snapshot and later events update it; UI work runs only when update returns true, and the
         * branch is chosen by the state's ordinal.
         */
        @Override
        public boolean onEvent(String type, Object data) {
            if (type.equals("eventFileCopyStatuUpdate")) {
                if (this.result != null) {
                    return false;
                }

                Activity activity = this.getActivity();
                if (activity == null)
                    return true;

                if (copyStatus == null)
                    copyStatus = new FileOperation.EventData((Object[]) data);

                if (copyStatus.update((Object[]) data)) {
                    // the copy state is told apart by its position in its enum
                    int state = copyStatus.state.ordinal();

                    if (state == 0) {

                        dialog.showDialog();

                        if (copyStatus.stateChanged)
                            dialog.showIndeterminate();

                        dialog.setFilesProgress((int) copyStatus.totalSize, copyStatus.totalFiles);
                        return true;

                    } else if (state == 1) {
                        dialog.showDialog();

                        if (copyStatus.stateChanged) {
                            showStatus(formatMessage(R.string.p4pstorageMigrationStepCopyingFiles));
                        }

                        dialog.setFilesProgress(copyStatus.filesCopied, copyStatus.totalFiles);
                        // Shifting right by 10 turns bytes into KiB so the values fit
                        // ProgressBar's int range: 3,221,225,472 bytes (3 GiB) overflows an int,
                        // but gives 3,145,728 after the shift.
                        dialog.setBytesProgress((int) (copyStatus.sizeProcessed >> 10), (int) (copyStatus.totalSize >> 10));

                        return true;

                    } else if (state == 2) {
                        dialog.showDialog();

                        if (copyStatus.stateChanged) {
                            showStatus(formatMessage(R.string.p4pstorageMigrationStepDelete));

                            // The cancel button stays enabled only while the running operation is
                            // a delete.
                            dialog.cancelButton.setEnabled(copyStatus.fileOp.getType() == FileOperation.OpType.DELETE);
                        }

                        dialog.setFilesProgress(copyStatus.filesCopied, copyStatus.totalFiles);
                        dialog.setBytesProgress((int) (copyStatus.sizeProcessed >> 10), (int) (copyStatus.totalSize >> 10));

                        return true;

                    } else if (state == 4) {
                        if (copyStatus.stateChanged) {
                            // Rebuilds the progress dialog without a cancel button, then shows the
                            // count still left: with 120 files and 30 done, the text reads 90 of
                            // 120.
                            showProgressDialog(formatMessage(R.string.p4pstorageMigrationStepCopyingFiles), false);
                        }

                        dialog.setFilesProgress(copyStatus.totalFiles - copyStatus.filesCopied, copyStatus.totalFiles);
                        dialog.setBytesProgress(copyStatus.totalFiles - copyStatus.filesCopied, copyStatus.totalFiles);

                        return true;
                    }
                }
            }

            // Other event types, snapshots whose update returns false and unhandled ordinals all
            // report not handled.
            return false;
        }

        /**
         * Runs on the download executor. The new volume is made primary before anything is copied;
         * if it is rejected, nothing is migrated. The three OK results set up the download manager
         * in the new volume's download directory and post the changed event. Cancel and low-space
         * results select the old volume again.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            MigrationMode mode = ((MigrationMode[]) objects)[0];

            MigrationResult result;

            if (!StorageManager.getInstance().setPrimaryStorage(newStorage)) {
                result = MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;

            } else {
                result = migrate(oldStorage, newStorage, mode);

                switch (result) {
                    case LEAVE_OK:
                    case DELETE_OK:
                    case MOVE_OK: {
                        DownloadManager.init(App.getInstance().getApplicationContext(), App.getInstance().getDownloadStore().getDownloadDirectoryIn(newStorage.dir));
                        EventPoster.post("evP4PStoragePrimaryStorageChanged", newStorage);
                        break;
                    }

                    case CANCELED_CLEAN:
                    case CANCELED_DIRTY:
                    case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET: {
                        // Returns false and changes nothing if the old volume is null, unmounted
                        // or read-only, so the new volume stays selected in that case.
                        StorageManager.getInstance().setPrimaryStorage(oldStorage);
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * LEAVE_OLD_UNTOUCHED returns at once, with no progress shown. Other modes publish 0 to
         * make the bar indeterminate, then build a FileOperation over the download directories and
         * register for its status events. For a move, the free space on the target is read before
         * prepare and must exceed the measured size by a 10 MiB buffer: with 2,000 MB free and
         * 1,995 MB to move, 1,990 < 1,995 gives a low-space result.
         */
        public MigrationResult migrate(StorageVolume oldStorage, StorageVolume newStorage, MigrationMode mode) {
            if (mode == MigrationMode.LEAVE_OLD_UNTOUCHED)
                return MigrationResult.LEAVE_OK;

            // do migration
            this.publishProgress(new Integer[]{0}); // for indeterminate dialog

            showStatus(formatMessage(R.string.p4pstorageMigrationStepPrepare));

            if (mode == MigrationMode.MOVE_OLD_TO_NEW) {

                File oldRoot = App.getInstance().getDownloadStore().getDownloadDirectoryIn(oldStorage.dir);
                File newRoot = App.getInstance().getDownloadStore().getDownloadDirectoryIn(newStorage.dir);

                // The target root is created before the move operation is built.
                newRoot.mkdirs();

                copier = FileOperation.forMove(oldRoot, newRoot);
                // A missing old root leaves nothing to move.
                if (copier == null)
                    return MigrationResult.MOVE_OK;

                EventPoster.register("eventFileCopyStatuUpdate", this);
                long requiredSpaceBuffer = 10 * 1024 * 1024;
                // A StatFs failure yields -1, which always fails the space check below and reports
                // low space.
                long availableSpace = this.newStorage.getAvailableBytes();

                boolean initOK = copier.prepare();

                this.bytesTotal = copier.getTotalSize();
                this.filesTotal = copier.getTotalCount();

                // A prepare that fails after a cancel is mapped to a cancel result; other prepare
                // failures fall through to the low-space result.
                if (!initOK && copier.isCanceled()) {
                    if (copier.getState() == FileOperation.OpState.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;

                    } else if (copier.getState() == FileOperation.OpState.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                if (!initOK || availableSpace - requiredSpaceBuffer < copier.getTotalSize()) {
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }

                copier.setRootOnlyCancel(false);

                // If execute fails without a cancel state, the result is reported as low space.
                if (copier.execute())
                    return MigrationResult.MOVE_OK;

                if (copier.getState() == FileOperation.OpState.CANCELED) {
                    return MigrationResult.CANCELED_CLEAN;

                } else if (copier.getState() == FileOperation.OpState.CANCELED_DIRTY) {
                    return MigrationResult.CANCELED_DIRTY;
                }

                return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;

            } else if (mode == MigrationMode.DELETE_OLD) {

                // Unlike a move, a delete has no space check, and the totals are read only after
                // the cancel check.
                File oldRoot = App.getInstance().getDownloadStore().getDownloadDirectoryIn(oldStorage.dir);

                copier = FileOperation.forDelete(oldRoot);
                // A missing old root leaves nothing to delete.
                if (copier == null)
                    return MigrationResult.DELETE_OK;

                EventPoster.register("eventFileCopyStatuUpdate", this);

                boolean initOK = copier.prepare();

                if (!initOK && copier.isCanceled()) {
                    if (copier.getState() == FileOperation.OpState.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;

                    } else if (copier.getState() == FileOperation.OpState.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                this.bytesTotal = copier.getTotalSize();
                this.filesTotal = copier.getTotalCount();

                copier.setRootOnlyCancel(true);

                if (copier.execute()) {
                    return MigrationResult.DELETE_OK;
                }

                if (copier.getState() == FileOperation.OpState.CANCELED) {
                    return MigrationResult.CANCELED_CLEAN;

                } else if (copier.getState() == FileOperation.OpState.CANCELED_DIRTY) {
                    return MigrationResult.CANCELED_DIRTY;
                }

                // A delete that fails without a cancel state is reported as LEAVE_OK, which
                // doInBackground handles as a success.
                return MigrationResult.LEAVE_OK;
            }

            return MigrationResult.LEAVE_OK;
        }

        /**
         * DELETE_OLD falls through into the MOVE_OLD_TO_NEW case, so both show the progress
         * dialog, while LEAVE_OLD_UNTOUCHED shows none. PDF service tasks and downloads are
         * stopped, and the will-change event is posted, before the background step starts, so that
         * work is already halted when files are moved or deleted. The mode is passed to
         * doInBackground as the only element of the parameter array.
         */
        protected void startMigration(MigrationMode mode) {
            boolean deter = true;
            switch (mode) {
                case DELETE_OLD:
                    deter = true;
                case MOVE_OLD_TO_NEW:
                    showProgressDialog(formatMessage(R.string.p4pstorageMigrationStepPrepare), deter);
                    break;
            }

            Context context = App.getInstance();
            // Any failure to start the service is swallowed, so migration goes on regardless.
            try {
                Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
                intent.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
                intent.putExtra("ppdFlagCancel", true);
                context.startService(intent);
            } catch (Throwable t) {
            }

            DownloadManager.getInstance().stopAll();

            EventPoster.post("evP4PStoragePrimaryStorageWillChange", this);

            MigrationMode[] modes = new MigrationMode[1];
            modes[0] = mode;
            executeOnExecutor(DownloadManager.getExecutor(), modes);
        }

        /**
         * Builds and shows a new dialog on the UI thread on each call, replacing the field; deter
         * becomes the dialog's cancelable flag, which adds the cancel button.
         */
        protected void showProgressDialog(final String message, final boolean deter) {
            Activity activity = getActivity();
            if (activity == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new MigrationProgressDialog(MigrationTask.this, message, deter);
                    dialog.showDialog();
                }
            });
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Unregisters the lifecycle callbacks and records the result, which stops further progress
         * handling. The result dialog and evAppInitDone are posted only if an activity is still
         * held.
         */
        @Override
        protected void onPostExecute(Object result) {
            MigrationResult migrationResult = (MigrationResult) result;

            App.getInstance().unregisterActivityLifecycleCallbacks(this);

            this.result = migrationResult;

            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(new MigrationResultDialog(this, migrationResult));
                EventPoster.post("evAppInitDone", App.getInstance().getCurrentAppState());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        /**
         * Whatever activity resumes becomes the target. Clearing copyStatus first makes onEvent
         * rebuild the snapshot from the saved args, as if it were the first event.
         */
        @Override
        public void onActivityResumed(Activity a) {
            activityRef = new WeakReference<>(a);

            if (copyStatus != null) {
                Object[] args = copyStatus.args;
                copyStatus = null;
                onEvent("eventFileCopyStatuUpdate", args);
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        /**
         * Reacts only to the tracked activity: it dismisses a showing progress dialog and drops
         * the reference, so UI updates are skipped until another activity resumes.
         */
        @Override
        public void onActivityStopped(Activity a) {
            Activity activity = activityRef.get();
            if (a == activity) {
                if (dialog != null && dialog.dialog != null && dialog.dialog.isShowing())
                    dialog.dialog.dismiss();

                activityRef.clear();
            }

        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }

        /**
         * -1 hides the bar, 0 makes it indeterminate, and any other value is progress against
         * progress[1] as the maximum. Any exception is swallowed, for example while dialog is
         * still null.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            Integer[] progress = (Integer[]) values;
            int first = progress[0];

            try {
                if (first == -1) {
                    dialog.progressBar.setVisibility(View.GONE);
                } else if (first == 0) {
                    dialog.showIndeterminate();
                } else {
                    dialog.setBytesProgress(first, progress[1]);
                }

            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Wraps an AlertDialog that shows a description, a file count and a progress bar, built
     * against the task's current activity. Back and outside touches can't close it; the optional
     * cancel button asks the copier to cancel.
     */
    static class MigrationProgressDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

        protected MigrationTask task;

        protected TextView descriptionView;
        protected TextView filesView;
        protected ProgressBar progressBar;
        protected Button cancelButton;
        protected String description;
        protected AlertDialog dialog;
        protected boolean cancelable;

        protected MigrationProgressDialog(MigrationTask task, String message, boolean cancelable) {
            this.task = task;
            this.description = message;
            this.cancelable = cancelable;
            this.buildDialog();
        }

        /**
         * Needs task.getActivity() to be non-null; showProgressDialog checks this before building.
         */
        protected void buildDialog() {
            LayoutInflater inflater = LayoutInflater.from(task.getActivity());
            View view = inflater.inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(task.getActivity()), false);

            descriptionView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(description);
            progressBar = (ProgressBar) view.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogFiles);

            AlertDialog.Builder builder = new AlertDialog.Builder(task.getActivity(), R.style.AppTheme_Dialog);

            builder.setView(view);
            builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
            // AlertDialog closes itself after a button's onClick, so after a cancel it is hidden
            // until the next progress event calls showDialog again.
            builder.setCancelable(false);

            if (cancelable) {
                builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }

            builder.setOnDismissListener(this);

            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        public void setFilesProgress(int filesCopied, int totalFiles) {
            filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile, filesCopied, totalFiles));
        }

        /**
         * The max is set before the progress, because ProgressBar clamps progress to the current
         * max: with an old max of 100, setting 500 first would leave it at 100.
         */
        public void setBytesProgress(int sizeProcessed, int total) {
            progressBar.setMax(total);
            progressBar.setProgress(sizeProcessed);
            progressBar.setIndeterminate(false);

            if (progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Re-shows the existing dialog if it is hidden, and rebuilds it only when none exists.
         */
        public void showDialog() {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }

            } else {
                buildDialog();
                dialog.show();
            }
        }

        public void showIndeterminate() {
            progressBar.setIndeterminate(true);

            if (progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Cancels under the task's lock; errors are ignored, for example when migrate hasn't
         * created the copier yet.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                synchronized (task) {
                    try {
                        task.copier.cancel(true);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        /**
         * The button exists only after show; AlertDialog.getButton returns null when the dialog
         * was built without a cancel button.
         */
        @Override
        public void onShow(DialogInterface dialogInterface) {
            cancelButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
        }
    }

    /**
     * The three OK values lead doInBackground to set up downloads on the new volume; cancel and
     * low-space values restore the old volume; NEW_STORAGE_COULD_NOT_BE_SELECTED means nothing was
     * changed.
     */
    enum MigrationResult {
        MOVE_OK, DELETE_OK, LEAVE_OK,

        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,

        CANCELED_CLEAN,
        CANCELED_DIRTY,
    }

    /**
     * Picked in the choice dialog, or forced to LEAVE_OLD_UNTOUCHED when the old volume isn't
     * mounted.
     */
    enum MigrationMode {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }

    /**
     * Static so every UnmountWatcher reaches the same dialog; activate dismisses it once storage
     * is ready.
     */
    static AlertDialog alertDialog;

}
