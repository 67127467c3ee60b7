package com.obnomex.push;

import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.core.App;

/**
 * Passes incoming push messages and new tokens to the app's push provider and does nothing when no
 * provider is set. On creation it asks for the current instance id token without forcing, and
 * TokenFetchListener registers that token only if it differs from the stored one.
 */
public class BaseFirebaseMessagingService extends FirebaseMessagingService {
	public static void fetchToken(boolean forceUpdate) {
		// Returns the running FirebaseApp when FirebaseInitProvider has already made it.
		FirebaseApp.initializeApp(App.getInstance());
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenFetchListener(forceUpdate));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (App.getInstance().getPushProvider() != null) {
			App.getInstance().getPushProvider().handleMessage(remoteMessage);
		}
	}

	@Override
	public void onNewToken(String token)
	{
		// A null token is always passed on; any other token is registered only if it differs,
		// ignoring case, from the provider's stored token.
		if (App.getInstance().getPushProvider() != null && (token==null || !token.equalsIgnoreCase(App.getInstance().getPushProvider().getPushToken())) )
		{
			App.getInstance().getPushProvider().registerToken(token);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		BaseFirebaseMessagingService.fetchToken(false);
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);

	}


}
