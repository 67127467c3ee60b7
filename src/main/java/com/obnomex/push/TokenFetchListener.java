package com.obnomex.push;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.obnomex.p4p.core.App;

/**
 * Registers a freshly fetched instance id token with the app's push provider when forceUpdate is
 * set or the token differs, ignoring case, from the stored one; failed fetches and a missing
 * provider are ignored.
 */
class TokenFetchListener implements OnCompleteListener<InstanceIdResult> {

	final boolean forceUpdate;

	TokenFetchListener(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	@Override
	public void onComplete(Task<InstanceIdResult> task) {
		if (task.isSuccessful()) {
			String token = task.getResult().getToken();
			if (App.getInstance().getPushProvider() != null) {
				if (forceUpdate || !token.equalsIgnoreCase(App.getInstance().getPushProvider().getPushToken())) {
					App.getInstance().getPushProvider().registerToken(token);
				}
			}
		}
	}
}
