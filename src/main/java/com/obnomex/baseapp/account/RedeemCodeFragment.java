/*
 * Takes a coupon code, starts its redemption through the session store and follows the result
 * through "evCouponRequestStatusUpdate" events. A redeem click on an empty field shows a dialog.
 * Otherwise it shows progress, disables the button, hides the keyboard and keeps the returned
 * CouponRedeem. onEvent handles only events whose parameter is that same request: pending statuses
 * keep the busy state, and any other status clears it and shows a success or failure dialog.
 * onResume registers for the event and restores the busy state for some stored statuses.
 */
package com.obnomex.baseapp.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.edit.DialogFactory;
import app.access.PurchaseManager.CouponRedeem;
import generated.enums.unboxing.EnumUtils;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class RedeemCodeFragment extends BaseFragment implements OnClickListener {

	public static final String TAG = RedeemCodeFragment.class.getSimpleName();
	
	private EditText couponInput;
	private TextView redeemButton;
	private ProgressBar progressBar;
	
	/**
	 * Holds the request from the latest redeem click, and each click replaces it; status events
	 * that carry any other object are ignored.
	 */
	private CouponRedeem couponRequest;

	private void showBusy() {
		progressBar.setVisibility(View.VISIBLE);
		redeemButton.setEnabled(false);

		// Progress and button state are set even when getActivity() is null; only hiding the keyboard is
		// skipped.
		if (getActivity() == null) return;
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_redeem_code, container, false);

		v.findViewById(R.id.back_button).setOnClickListener(this);
		
		couponInput = (EditText) v.findViewById(R.id.redeem_coupon_input);
		
		redeemButton = (TextView) v.findViewById(R.id.redeem_coupon_button);
		redeemButton.setOnClickListener(this);
		
		progressBar = (ProgressBar) v.findViewById(R.id.redeem_coupon_progress);
		
		return v;
	}

	@Override
	public boolean onEvent(String s, Object param) {
		// When isActive() is false the event is reported as unhandled and not passed to super.
		if (!isActive())
			return false;
		
		if (s.equals("evCouponRequestStatusUpdate")) {
			// Compared by identity, so only updates for the request this fragment started are
			// handled.
			if (couponRequest != null && param == couponRequest) {
				// This default message stays in place for any ordinal that no case below matches.
				String popupMessage = getString(R.string.gutschein_code_failed);
				// 1-2 pending, 3 redeemed, 5 not valid yet, everything else failed
				switch (EnumUtils.ordinal(couponRequest.getStatus())) {
					case 3:
						progressBar.setVisibility(View.GONE);
						redeemButton.setEnabled(true);
						couponInput.setText(null);

						// The success path returns early, so the field is cleared and only the
						// success dialog is shown, never the failure dialog below.
						DialogFactory.DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.gutschein_code_completed);
						builder.setPositiveButtonText(getString(R.string.ok), null);
						builder.show();

						return true;
					case 1:
					case 2:
						showBusy();
						return true;
					case 4:
					case 6:
					case 7:
						popupMessage = getString(R.string.gutschein_code_failed);
						break;
					case 5:
						popupMessage = getString(R.string.gutschein_code_failed_not_valid_yet);

						break;
				}
				// Reached for every status that is neither pending nor redeemed. For example,
				// ordinal 5 shows the not-valid-yet text, ordinal 4 the generic failure text, and
				// an unmatched ordinal the default set above.
				progressBar.setVisibility(View.GONE);
				redeemButton.setEnabled(true);

				DialogFactory.DialogBuilder b = App.getInstance().getJsonParser().new DialogBuilder(popupMessage);
				b.setPositiveButtonText(getString(R.string.ok), null);
				b.show();
			}
		}
		// Reached after a failure dialog and for any other event name, so the base class still
		// receives those events.
		return super.onEvent(s, param);
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean isBackStackEnabled() {
		// When the fragment was opened directly, a back press closes the drawer and returns true;
		// otherwise it returns false.
		if (fragmentOpenedImmediate) {
			getMainActivity().closeDrawer();
			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			if (fragmentOpenedImmediate)
				getMainActivity().closeDrawer();
			else
				getMainActivity().onBackPressed();
		}
		else if (v == redeemButton) {
			final String coupon = couponInput.getText().toString();
			if (coupon.length() == 0) {
				DialogFactory.DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.rcf_popup_empty_redeem_field);
				b.setPositiveButtonText(getString(R.string.ok), null);
				b.show();
				return;
			}
			// showBusy runs before redeemCoupon is called, so the button is already disabled while
			// the request is being created.
			showBusy();
			this.couponRequest = App.getInstance().getSessionStore().redeemCoupon(coupon);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventPoster.register("evCouponRequestStatusUpdate", this);
		redeemButton.setClickable(true);
		// After returning to the fragment, the busy look is restored when the stored request's raw
		// status is 2 or 3.
		if (couponRequest != null && (couponRequest.getStatus() == 2 || couponRequest.getStatus() == 3))
			showBusy();
	}
}
