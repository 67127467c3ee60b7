/*
 * Lets the user see, share and change the app ID that the account manager holds for this device.
 * onCreateView shows the current ID and wires five buttons to onClick. From there the user can
 * email the ID, register the device under a typed ID, or, after a yes/no dialog, unregister this
 * device or call unregisterOtherDevices. Registering and both unregister actions do nothing while
 * the network policy reports no connection. Once onResume has subscribed the fragment to the two
 * user ID events, onEvent shows the new ID and clears the input field.
 */
package com.obnomex.baseapp.account;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;
import app.p4p.device.DeviceRegistry;
import app.edit.DialogFactory.DialogBuilder;

public class AppIdManageFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = AppIdManageFragment.class.getSimpleName();

    // views
    private EditText currentAppIdField;
    private TextView sendByEmailButton;
    private EditText registerInputField;
    private TextView registerButton;
    private TextView unregisterDeviceButton;
    private TextView unregisterAllDevicesButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_app_id_manage, container, false);

        root.findViewById(R.id.back_button).setOnClickListener(this);

        currentAppIdField = root.findViewById(R.id.current_app_id);
        // The ID is read once, at view creation; after that the field changes only through
        // onEvent.
        currentAppIdField.setText(App.getInstance().getAccountManager().getUserId().appId);

        sendByEmailButton = root.findViewById(R.id.send_app_id_with_email);
        sendByEmailButton.setOnClickListener(this);

        registerButton = root.findViewById(R.id.register_app_id);
        registerButton.setOnClickListener(this);
        registerInputField = root.findViewById(R.id.register_app_id_input);

        unregisterDeviceButton = root.findViewById(R.id.unregister_from_device);
        unregisterDeviceButton.setOnClickListener(this);

        unregisterAllDevicesButton = root.findViewById(R.id.unregister_from_all_devices);
        unregisterAllDevicesButton.setOnClickListener(this);

        return root;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }



    //==================================================================================================================
    // CLICK LISTENER
    //==================================================================================================================
    @Override
    public void onClick(View view) {

        // The back button has no field, so it is matched by ID; the other buttons are matched by
        // reference against the fields set in onCreateView.
        if(view.getId() == R.id.back_button) {
            getMainActivity().onBackPressed();
        } else if(view == sendByEmailButton) {

            String subject = getString(R.string.aimf_email_subject, getString(R.string.app_name));
            String body = getString(R.string.aimf_email_body, App.getInstance().getAccountManager().getUserId().appId);

            // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps and leaves
            // the recipient empty; the subject names the app and the body carries the current app
            // ID.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setType("message/rfc822");
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, body);
            try {
                getMainActivity().startActivity(email);
            } catch (ActivityNotFoundException e) {
                // If no app handles mailto, a dialog with the noEmailAppFound text is shown
                // instead of letting the exception escape.
                App.getInstance().getJsonParser().createBuilder(R.string.noEmailAppFound).show();
            }
        } else if(view == registerButton) {

            // When offline the click returns without any message to the user.
            if(!App.getInstance().getNetworkPolicy().isConnected()) return;

            String appId = registerInputField.getText().toString();

            // Input shorter than 10 characters is rejected before any request. A 9-character entry
            // shows the too-short dialog, while a 10-character one goes on to registerDevice. The
            // text is not trimmed, so spaces count toward the length.
            if(appId.length() < 10) {
                DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.settAppIdEnterIdTooShort);
                b.setPositiveButtonText(getString(R.string.ok), null);
                b.show();
                return;
            }

            // No view is updated here; the shown ID changes only if a user ID event later reaches
            // onEvent.
            App.getInstance().getAccountManager().registerDevice(appId);

        } else if(view == unregisterDeviceButton) {

            if(!App.getInstance().getNetworkPolicy().isConnected()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterDevice);
            // The unregister runs only on "yes". It reads the user ID when the user confirms, not
            // when the dialog opened.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    App.getInstance().getAccountManager().unregisterDevice(App.getInstance().getAccountManager().getUserId());
                }
            });
            builder.setNegativeButton(R.string.no, null);

            AlertDialog alert = builder.create();
            alert.show();

        } else if(view == unregisterAllDevicesButton) {

            if(!App.getInstance().getNetworkPolicy().isConnected()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Same confirmation flow as above, but it calls unregisterOtherDevices with
                    // the current user ID.
                    App.getInstance().getAccountManager().unregisterOtherDevices(App.getInstance().getAccountManager().getUserId());
                }
            });
            builder.setNegativeButton(R.string.no, null);

            AlertDialog alert = builder.create();
            alert.show();

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // onEvent receives the two user ID events only after these registrations, which are
        // repeated on every resume.
        EventPoster.register("evUserIdChanged",this);
        EventPoster.register("evUserIdEstablished",this);
    }

    @Override
    public boolean onEvent(String eventName, Object eventObject) {
        // While the fragment is not active, events are not handled and false is returned, so the
        // views stay as they are.
        if (!isActive())
            return false;

        else if (eventName.equals("evUserIdChanged") || eventName.equals("evUserIdEstablished")) {
            // Both events must carry a DeviceRegistry.UserId; any other payload would throw
            // ClassCastException at this cast.
            DeviceRegistry.UserId userId = (DeviceRegistry.UserId) eventObject;
            currentAppIdField.setText(userId.appId);
            // The input is cleared so the ID just registered doesn't stay in the field next to the
            // new current ID.
            registerInputField.setText("");
            return true;
        } else
            return super.onEvent(eventName, eventObject);
    }
}
