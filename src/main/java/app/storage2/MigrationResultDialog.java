/*
 * Closes the migration progress dialog if it is still showing, then shows the outcome of the
 * migration. Each MigrationResult value maps to a success, failure or cancel title and to a
 * message formatted by the controller. The dialog can only be closed with its single Ok button.
 */
package app.storage2;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import de.motorpresse.ams.digimagkiosk.R;

class MigrationResultDialog implements Runnable {
        final StorageManager.MigrationTask controller;
        /**
         * Selects the title and message. A value the switch does not list leaves both unset.
         */
        final StorageManager.MigrationResult result;

        MigrationResultDialog(StorageManager.MigrationTask controller, StorageManager.MigrationResult result) {
            this.controller = controller;
            this.result = result;
        }

        @Override
        public void run() {
            // Each link in the chain is checked because the progress dialog may never have been
            // created or may already be closed.
            if (controller.dialog != null && controller.dialog.dialog != null && controller.dialog.dialog.isShowing())
                controller.dialog.dialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity(), R.style.AppTheme_Dialog);
            // Together with setCanceledOnTouchOutside(false), this means neither the back button
            // nor an outside touch closes the dialog.
            builder.setCancelable(false);
            switch (result) {
                case MOVE_OK:
                    builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationMOVE_OK));
                    break;
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                    builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                    break;
                case DELETE_OK:
                    builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationDELETE_OK));
                    break;
                case LEAVE_OK:
                    builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationLEAVE_OK));
                    break;
                case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                    builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                    break;
                case CANCELED_CLEAN:
                    builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationCANCELED_CLEAN));
                    break;
                case CANCELED_DIRTY:
                    builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                    builder.setMessage(controller.formatMessage(R.string.p4pstorageMigrationCANCELED_DIRTY));
                    break;
            }
            // A null listener still closes the dialog when the button is pressed.
            builder.setPositiveButton("Ok", null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
