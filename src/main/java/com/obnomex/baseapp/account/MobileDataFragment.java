/*
 * Shows one switch that allows or blocks downloads over mobile networks, plus a back button. The
 * switch starts from MPNetworkPolicy.isMobileDownloadEnabled(). A click stores the inverted value
 * in the app preferences, posts a network status event with the current network type, and reads
 * the policy again so the switch shows what was stored.
 */
package com.obnomex.baseapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.policy.MPNetworkPolicy;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class MobileDataFragment extends BaseFragment implements OnClickListener {

	public static final String TAG = MobileDataFragment.class.getSimpleName();
	
	private SwitchCompat mobileNetworkSwitch;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_mobile_data, container, false);
		
		v.findViewById(R.id.back_button).setOnClickListener(this);
		mobileNetworkSwitch = (SwitchCompat) v.findViewById(R.id.mobile_network_switch);
		mobileNetworkSwitch.setOnClickListener(this);
		mobileNetworkSwitch.setChecked(MPNetworkPolicy.isMobileDownloadEnabled());
		
		return v;
	}
	
	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean isBackStackEnabled() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button)
			getMainActivity().onBackPressed();
		else if (v == mobileNetworkSwitch) {
			// Despite its name this holds the new, inverted setting: when downloads are currently
			// enabled, false is stored.
			final boolean currentValue = (MPNetworkPolicy.isMobileDownloadEnabled() == false);
			App.getInstance().getPrefs().edit().putBoolean("MOBILE_NETWORK_DOWNLOAD_ENABLED", currentValue).commit();
			// Listeners of the status event are told of the change together with the current
			// network type.
			EventPoster.post("evNetworkMonitorStatusUpdate", App.getInstance().getNetworkPolicy().getNetworkType());
			// The switch is set from the policy rather than left in its own toggled state, so it
			// shows what the policy reports after the commit.
			mobileNetworkSwitch.setChecked(MPNetworkPolicy.isMobileDownloadEnabled());
		}
	}
	
}
