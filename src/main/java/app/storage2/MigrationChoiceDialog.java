/*
 * Shows the dialog that asks which migration mode to use when data moves from one storage volume
 * to another. Run on the main thread, it fills the message template with the old and new volume
 * labels and offers three buttons. The buttons start the controller's migration as move, delete or
 * leave untouched, and then close the dialog. Nothing starts if the dialog is dismissed without a
 * button.
 */
package app.storage2;

import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

// Lets the user choose what happens to the data on the old storage
    class MigrationChoiceDialog implements Runnable{
        /**
         * Supplies the activity that hosts the dialog and receives the chosen mode through
         * startMigration.
         */
        final StorageManager.MigrationTask controller;
        final StorageManager.StorageVolume oldStorage;
        final StorageManager.StorageVolume newStorage;

        MigrationChoiceDialog(StorageManager.MigrationTask controller, StorageManager.StorageVolume oldStorage, StorageManager.StorageVolume newStorage) {
            this.controller = controller;
            this.oldStorage = oldStorage;
            this.newStorage = newStorage;
        }

        @Override
        public void run() {
            // Both builder and buttons use the controller's activity as context, so the activity
            // must still be alive when this runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity(), R.style.AppTheme_Dialog);
            builder.setTitle(App.getInstance().getString(R.string.p4pstorageChooseMigrationMode));
            // The description resource is expected to hold two placeholders, filled in order with
            // the old label and then the new label, and it is rendered as HTML.
            builder.setMessage(Html.fromHtml(String.format(App.getInstance().getString(R.string.p4pstorageChooseMigrationModeDescription), oldStorage.label, newStorage.label)));
            builder.setPositiveButton(controller.getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.startMigration(StorageManager.MigrationMode.MOVE_OLD_TO_NEW);
                    // The migration is started before the dialog is dismissed, so the choice is
                    // recorded even if dismissal fails.
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(controller.getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.startMigration(StorageManager.MigrationMode.DELETE_OLD);
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(controller.getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.startMigration(StorageManager.MigrationMode.LEAVE_OLD_UNTOUCHED);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
