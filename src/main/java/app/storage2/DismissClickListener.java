/*
 * Handles the dismissing button by closing the dialog and then calling
 * StorageManager.isStorageReady, ignoring its result.
 */
package app.storage2;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    DismissClickListener(StorageManager manager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        StorageManager.isStorageReady();
    }
}
