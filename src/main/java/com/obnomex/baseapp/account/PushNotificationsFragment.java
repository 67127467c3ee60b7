/*
 * Lets the user toggle two kinds of push: an in-app channel subscription that PushManager loads
 * asynchronously, and the general push state of the app's push provider. While no subscription is
 * known, updateSwitches requests the channels and keeps the p4pLife switch disabled and checked.
 * Once onChannelsLoaded delivers a subscription, the switch mirrors its in-app flag, and each
 * click flips that flag and sends it back. The pushes switch first checks system notification
 * permission; when notifications are blocked it shows a dialog that can open the system settings
 * instead of toggling.
 */
package com.obnomex.baseapp.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import app.edit.DialogFactory;
import app.push.PushManager;
import app.push.PushManager.ChannelRequest;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;
import com.obnomex.util.gui.Refreshable;

import de.motorpresse.ams.digimagkiosk.R;

public class PushNotificationsFragment extends BaseFragment implements OnClickListener, PushManager.ChannelCallback, Refreshable {

	public static final String TAG = PushNotificationsFragment.class.getSimpleName();

	 private SwitchCompat p4pLifeSwitch, pushesSwitch;
	/**
	 * Stays null until PushManager answers through onChannelsLoaded, and the p4pLife click handler
	 * does nothing while it is null.
	 */
	private ChannelRequest pushSubscription;
	/**
	 * Only onRefresh and enableToggle write this field, and both set it to true.
	 */
	private boolean toggleEnabled = true;

	private void updateSwitches() {
		p4pLifeSwitch.setEnabled(PushNotificationsFragment.this.pushSubscription == null || toggleEnabled);
		
		// Each call made while no subscription is loaded issues a new channel request with this
		// fragment as the callback.
		if (PushNotificationsFragment.this.pushSubscription == null) {
			PushManager.getInstance().requestChannels(this, this);
			p4pLifeSwitch.setEnabled(false);
			p4pLifeSwitch.setChecked(true);
		}
		else {
			p4pLifeSwitch.setEnabled(true);
			p4pLifeSwitch.setChecked(pushSubscription.getInAppFlag() == 1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_push_notifications, container, false);
		
		v.findViewById(R.id.back_button).setOnClickListener(this);

		p4pLifeSwitch = (SwitchCompat) v.findViewById(R.id.push_switch_p4plife);
		p4pLifeSwitch.setOnClickListener(this);
		updateSwitches();
		
		pushesSwitch = (SwitchCompat) v.findViewById(R.id.push_switch_pushes);
		pushesSwitch.setOnClickListener(this);
		pushesSwitch.setChecked(App.getInstance().getPushProvider().isPushEnabled());
		
		return v;
	}
	
	@Override
	public void onChannelsLoaded(ChannelRequest request) {
		this.pushSubscription = request;
		updateSwitches();
	}

	@Override
	public void onRefresh() {
		this.toggleEnabled = true;
	}
	
	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean isBackStackEnabled() {
		return false;
	}
	
	public void enableToggle(){
		this.toggleEnabled = true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button)
			getMainActivity().onBackPressed();
		else if (v == p4pLifeSwitch) {
			if (pushSubscription != null) {
				// An in-app flag of 1 means on and any other value means off, so a flag of 0 or 2
				// both lead to on being written.
				final boolean on = pushSubscription.getInAppFlag() == 1;
				p4pLifeSwitch.setChecked(!on);
				pushSubscription.setInApp(!on);
				pushSubscription.send(this,this);
			}
		}
		else if (v == pushesSwitch) {
			// The system permission is checked on every click, and the provider state is toggled
			// only when notifications are allowed.
			boolean checked = NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled();
			if (!checked){
				DialogFactory.DialogBuilder b = 
						App.getInstance().getJsonParser().new DialogBuilder(getString(R.string.push_popup_description, getString(R.string.app_name)));
				b.setTitle(R.string.push_popup_title);
				b.setPositiveButton(R.string.ok, null);
				b.setNegativeButton(R.string.push_popup_open_settings, new ConfirmCallback(){
					@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
					@Override
					public void onClick() {
						Intent intent;
						// From Android O on, the settings action uses EXTRA_APP_PACKAGE and a
						// new-task flag. Older versions get the same action string with
						// "app_package" and "app_uid" extras.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.putExtra(Settings.EXTRA_APP_PACKAGE, App.getInstance().getPackageName());

						}else{
							intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
									.putExtra("app_package", App.getInstance().getPackageName())
									.putExtra("app_uid", App.getInstance().getApplicationInfo().uid);

						}

						App.getInstance().getCurrentActivity().startActivity(intent);
					}
				});
				b.show();
			}else{
				boolean checkedNow = App.getInstance().getPushProvider().isPushEnabled();
				App.getInstance().getPushProvider().setPushState(!checkedNow);
				pushesSwitch.setChecked(!checkedNow);
			}
		}
	}
	
}
