/*
 * Common activity base that passes notification intents to push handling and the notification
 * config on create, start and new intent, and routes permission results to PermissionManager. It
 * also keeps a storage unmount watcher active between onStart and onStop.
 */
package com.obnomex.p4p.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.storage2.StorageManager;
import app.push.PushManager;
import lib.shared.permissions.PermissionManager;

import com.obnomex.paylib.PayLibBase;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Objects;

public class P4PBaseActivity extends AppCompatActivity {

    protected StorageManager.UnmountWatcher helper;

    public boolean isSmartphone() {
        // Read from a bool resource, so the value follows the resource qualifiers of the current
        // device configuration.
        return this.getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close; the rest of onCreate still runs, so helper is still
        // created.
        if (App.getInstance().getActivityRegistry().isExitRequested()){
            finish();
        }

        PushManager.getInstance().handleNotificationIntent(getIntent());
        App.getInstance().getNotificationConfig().consumeNotificationExtras(getIntent());

        // Created here, activated in onStart and deactivated in onStop, so onStart relies on
        // onCreate having run first.
        helper = StorageManager.watchUnmount(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() in onStart keeps returning the intent that
        // started the activity.
        PushManager.getInstance().handleNotificationIntent(intent);
        App.getInstance().getNotificationConfig().consumeNotificationExtras(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The manager returns true when it handled the request code; only otherwise does the
        // default handling run.
        if (!PermissionManager.getInstance().handlePermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PayLibBase.getInstance() != null) {
            Objects.requireNonNull(PayLibBase.getInstance());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        helper.activate();

        // The starting intent is passed again on every start, after onCreate already passed it, so
        // both handlers receive the same intent more than once.
        PushManager.getInstance().handleNotificationIntent(getIntent());
        App.getInstance().getNotificationConfig().consumeNotificationExtras(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();

        helper.deactivate();

    }
}
