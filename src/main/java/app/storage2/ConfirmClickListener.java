/*
 * Handles the confirming button of a storage options dialog by closing the dialog and starting a
 * migration from the dialog's initial volume to its selected volume. The new task is stored in a
 * static field of StorageManager before it starts.
 */
package app.storage2;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Objects;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final StorageManager manager;
    final Activity activity;
    final app.storage2.StorageManager.StorageOptionsDialog options;

    ConfirmClickListener(StorageManager manager, Activity activity, app.storage2.StorageManager.StorageOptionsDialog options) {
        this.manager = manager;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        StorageManager manager = this.manager;
        Activity activity = this.activity;
        app.storage2.StorageManager.StorageVolume initial = this.options.initialStorage;
        app.storage2.StorageManager.StorageVolume selected = this.options.selectedStorage;
        Objects.requireNonNull(manager);
        // The dialog is already dismissed here, so a missing activity or volume just skips the
        // migration.
        if(activity != null && initial != null && selected != null) {
            StorageManager.MigrationTask migrationTask = new StorageManager.MigrationTask();
            // Assigned before start, so the static field already refers to the task while start
            // runs.
            StorageManager.migrationTask = migrationTask;
            migrationTask.start(activity, initial, selected);
        }
    }
}
