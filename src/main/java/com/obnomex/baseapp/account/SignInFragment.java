/*
 * Signs a subscriber in with e-mail and password through an external subscription check and
 * reports the outcome in dialogs. A sign-in click checks that both fields are filled, hides the
 * keyboard, shows progress, disables the button and passes an AboLoginRequest to the session
 * store. The result arrives as one of four events registered in onResume. An initial-check start
 * shows progress, while the valid, invalid and failed-to-check outcomes hide progress, may show a
 * dialog and re-enable the button. The forgot-password link opens a reset page taken from the app
 * config, with a built-in address as fallback.
 */
package com.obnomex.baseapp.account;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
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
import app.magazine.group.Issue;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class SignInFragment extends BaseFragment implements OnClickListener {
	
	public static final String TAG = SignInFragment.class.getSimpleName();
	
	private View backButton;
	private View signInButton;
	
	private TextView forgotPasswordButton;
	private EditText emailInput;
	private EditText passwordInput;
	
	private ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_sign_in, container, false);
		
		this.backButton = v.findViewById(R.id.back_button);
		this.backButton.setOnClickListener(this);
		
		this.signInButton = v.findViewById(R.id.sign_in_button);
		this.signInButton.setOnClickListener(this);
		
		this.forgotPasswordButton = (TextView) v.findViewById(R.id.forgot_password_button);
		// OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline.
		this.forgotPasswordButton.setPaintFlags(((TextView) this.forgotPasswordButton).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.forgotPasswordButton.setOnClickListener(this);
		
		this.emailInput = (EditText) v.findViewById(R.id.sign_in_email_input);
		this.passwordInput = (EditText) v.findViewById(R.id.sign_in_password_input);
		
		this.progressBar = (ProgressBar) v.findViewById(R.id.sign_in_progress);
		
		return v;
	}

	@Override
	public boolean onEvent(String s, Object param) {
		// While the fragment is inactive, all four events are reported as unhandled; this method
		// never calls the base class onEvent.
		if (!isActive())
			return false;
		
		if ("evExternalAboInitialCheckStart".equalsIgnoreCase(s)) {
			this.progressBar.setVisibility(View.VISIBLE);
			return true;
		}
		else if ("evExternalAboCheckStatusValid".equalsIgnoreCase(s)) {
			// Both flags are computed over every issue in the current session. The first is set
			// for issues the session store already grants access to, the second for issues the
			// login request itself allows.
			boolean anyIssueAvailable = false;
			boolean userAbleToLogin = false;
			// The valid event must carry an AboLoginRequest; any other parameter type makes this
			// cast throw.
			final AboLoginRequest aboRequest = (AboLoginRequest) param;

			for (final Issue group : App.getInstance().getCurrentAppState().getSession().getAllDocs()) {
				if (App.getInstance().getSessionStore().hasAccess(group))
					anyIssueAvailable = true;

				if (aboRequest.isAllowed(group))
					userAbleToLogin = true;
			}
			
			this.progressBar.setVisibility(View.GONE);
			// The branches are checked in order, and accessible issues win. If none is accessible,
			// a request that allows nothing gets the no-SSO message. A request that allows some
			// issues, but none of those in the session, gets the no-access message. For example,
			// countAllowed() of 2 with no matching session issue shows no-access.
			if (anyIssueAvailable) {
				DialogFactory.DialogBuilder b = 
						App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_valid_login);
				b.setPositiveButton(R.string.ok, null);
				b.show();
				
				getMainActivity().closeDrawer();
			}
			else if (aboRequest.countAllowed() == 0) {
				DialogFactory.DialogBuilder b = 
						App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_no_sso_access);
				b.setPositiveButton(R.string.ok, null);
				b.show();
				
				// Both rejection branches clear the request after their dialog; the accepted
				// branch leaves it as is.
				aboRequest.clear();
			}
			else if (!userAbleToLogin) {
				DialogFactory.DialogBuilder b = 
						App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_no_access);
				b.setPositiveButton(R.string.ok, null);
				b.show();
				
				aboRequest.clear();
			}

						// Runs for every outcome of the valid event. This includes the case where
						// some session issue is allowed but none is accessible yet, which shows no
						// dialog at all.
						this.signInButton.setEnabled(true);
			return true;
		}
		else if ("evExternalAboCheckStatusInvalid".equalsIgnoreCase(s)) {
			
			this.progressBar.setVisibility(View.GONE);
			this.signInButton.setEnabled(true);

			DialogFactory.DialogBuilder b = 
					App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_invalid_login);
			b.setPositiveButton(R.string.ok, null);
			b.show();
			
			return true;
		}
		else if ("evExternalAboCheckStatusFailedToCheck".equalsIgnoreCase(s)) {
			this.progressBar.setVisibility(View.GONE);
			
			DialogFactory.DialogBuilder b = 
					App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_failed_to_check);
			b.setPositiveButton(R.string.ok, null);
			b.show();
			
			this.signInButton.setEnabled(true);
			return true;
		}
		// Unknown event names are reported as unhandled without being passed to the base class.
		return false;
	}
	
	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean isBackStackEnabled() {
		if (this.fragmentOpenedImmediate) {
			getMainActivity().closeDrawer();
			return true;
		}

		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (v == this.backButton){
			if (this.fragmentOpenedImmediate)
				getMainActivity().closeDrawer();
			else
				getMainActivity().onBackPressed();
		}
		else if (v == this.signInButton) {
			final String emailString = emailInput.getText().toString();
			final String passwordString = passwordInput.getText().toString();
			
			if (emailString.isEmpty() || passwordString.isEmpty()) {
				DialogFactory.DialogBuilder b = 
						App.getInstance().getJsonParser().createBuilder(R.string.sif_popup_empty_fields);
				b.setPositiveButton(R.string.ok, null);
				b.show();
				
				return;
			}

			final View rootView = getView();
			try {
				// Any failure while hiding the keyboard, such as a missing activity or root view,
				// is swallowed so that sign-in still starts.
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
			}
			catch (Throwable ex) {
				// Ignore passthru
			}
			
			this.progressBar.setVisibility(View.VISIBLE);
			
			App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest(emailString, passwordString));
			// The button stays disabled until one of the outcome events enables it again; the
			// initial-check start event leaves it disabled.
			this.signInButton.setEnabled(false);
		}
		else if (v == this.forgotPasswordButton) {
			// Each link in the chain is null-checked, so a missing app, app state, config or JSON
			// yields null. optString yields an empty string for an absent key, and the length
			// check below treats that the same as null, using the built-in address.
			final String lostPasswordUrl = (App.getInstance() != null && App.getInstance().getCurrentAppState() != null
					&& App.getInstance().getCurrentAppState().getConfig() != null && App.getInstance().getCurrentAppState().getConfig().getJson() != null)
					? App.getInstance().getCurrentAppState().getConfig().getJson().optString("passReset")
					: null;

			final Uri webpage = (lostPasswordUrl != null && lostPasswordUrl.length() > 0) ? Uri.parse(lostPasswordUrl)
					: Uri.parse("https://digital.publisher.example/password/request");

			MenuFragment.openUrlInBrowser(webpage);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration repeats on every resume; the events are acted on only while isActive() is
		// true.
		EventPoster.register("evExternalAboInitialCheckStart", this);
		EventPoster.register("evExternalAboCheckStatusValid", this);
		EventPoster.register("evExternalAboCheckStatusInvalid", this);
		EventPoster.register("evExternalAboCheckStatusFailedToCheck", this);
	}
}
