package app.storage2;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Tells the user that a storage volume is unmounted. Run it on the UI thread. The positive button
 * closes the app; the optional negative button closes the dialog and checks the storage again.
 * The shown dialog is kept in StorageManager.alertDialog so UnmountWatcher.activate can dismiss it
 * once the storage is ready.
 */
class StorageUnmountedDialog implements Runnable {
    final Activity activity;
    final String message;
    final String positive;
    final String negative;

    StorageUnmountedDialog(Activity activity, String message, String positive, String negative) {
        this.activity = activity;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
    }

    @Override
    public void run() {
        if (activity.isFinishing())
            return;
        if (StorageManager.alertDialog != null && StorageManager.alertDialog.isShowing())
            StorageManager.alertDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finishAffinity();
            }
        });
        if (negative != null)
            builder.setNegativeButton(negative, new DismissClickListener(StorageManager.getInstance()));

        StorageManager.alertDialog = builder.create();
        StorageManager.alertDialog.setCanceledOnTouchOutside(false);
        StorageManager.alertDialog.show();
    }
}
