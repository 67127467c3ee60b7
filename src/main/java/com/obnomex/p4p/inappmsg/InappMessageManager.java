/*
 * Keeps the local store of in-app messages in step with the server through blocking POST requests
 * sent with sendSync. update() fetches the message list, merges it into InappMessageStore, saves
 * it, pre-downloads HTML content and posts events. confirm() reports one message, and
 * syncPending() re-sends confirmations for messages that are confirmed but not yet synced; it runs
 * from the constructor and before each getMessages(). The inner handlers parse each response,
 * change the shared store and persist it.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PConstants;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.core.P4PHttp.FileDownloadProcessor;
import com.obnomex.p4p.core.P4PHttp.RequestBuilder;
import com.obnomex.p4p.core.P4PHttp.Response;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappMessageManager {

	private String updateUrl;
	private String confirmUrl;
	/**
	 * Checked by every public network and query method. While it is false they return early or
	 * give an empty list; the constructor sets it to true.
	 */
	private boolean enabled = false;

	private InappMessageStore store;
	/**
	 * Static and created lazily, so every manager and every InappMessage.getMessageDir share one
	 * cache directory.
	 */
	private static File cacheDir;

	public InappMessageManager(String updateUrl, String confirmUrl, int storeSize) {
		store = new InappMessageStore(storeSize);
		this.updateUrl = updateUrl;
		this.confirmUrl = confirmUrl;
		this.enabled = true;

		syncPending();
	}

	public static File getCacheDir() {
		if (cacheDir == null) {
			// Created under the download store's data directory on first use; the File is cached
			// whether or not mkdirs succeeds.
			cacheDir = new File(App.getInstance().getDownloadStore().getDataDirectory(), "inappmsgs");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}

	public void confirm(InappMessage msg) {
		if (!this.enabled) {
			return;
		}
		String udid = App.getInstance().getAnalyticsConfig().getUdid();
		String applicationId = App.getInstance().getAppConfig().getApplicationId();

		// The resend flag is cleared in the message JSON before sending. It reaches disk only when
		// a handler later saves the store.
		msg.setResend(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("applicationId", applicationId);
		params.put("udid", udid);
		params.put("msgId", "" + msg.getId());
		// The analytics config may add further entries to the same map before it is sent as form
		// fields.
		App.getInstance().getAnalyticsConfig().putParams(params);

		OkHttpClient client = buildRequestParams();
		RequestBuilder request = App.getInstance().getPushSettings().postRequestByString(confirmUrl,
				client);

		request.addFormFields(params);
		// Once the response body parses as a JSON array, ConfirmHandler marks the message
		// confirmed and synced and saves the store.
		request.setProcessor(new ConfirmHandler(msg));
		request.buildRequest().sendSync();
	}

	public void update() {
		if (!this.enabled) {
			return;
		}
		String udid = App.getInstance().getAnalyticsConfig().getUdid();
		String applicationId = App.getInstance().getAppConfig().getApplicationId();

		Map<String, String> params = new HashMap<String, String>();
		params.put("applicationId", applicationId);
		params.put("udid", udid);
		App.getInstance().getAnalyticsConfig().putParams(params);

		OkHttpClient client = buildRequestParams();
		RequestBuilder request = App.getInstance().getPushSettings().postRequestByString(updateUrl,
				client);

		request.addFormFields(params);
		request.setProcessor(new UpdateHandler());

		request.buildRequest().sendSync();
	}

	/**
	 * Builds a client with the HTTP credentials from P4PConstants for the update and confirm
	 * endpoints. Content downloads use a plain createClient() client instead.
	 */
	static OkHttpClient buildRequestParams() {
		P4PHttp http = App.getInstance().getPushSettings();
		P4PConstants constants = P4PConstants.INSTANCE;
		OkHttpClient client = http.getClient(constants.httpUser, constants.httpPassword);
		return client;
	}

	public List<InappMessage> getMessages() {
		if (!this.enabled) {
			return new ArrayList<InappMessage>(1);
		}
		// Unsynced confirmations are retried before the list is returned, so this call can perform
		// network requests.
		syncPending();
		// The store's own list is returned rather than a copy, so later updates change what the
		// caller holds.
		return store.getMessages();
	}

	public List<InappMessage> getPendingMessages() {
		if (!this.enabled) {
			return new ArrayList<InappMessage>(1);
		}
		return store.getUnconfirmed();
	}

	public void syncPending() {
		if (!this.enabled) {
			return;
		}
		String udid = App.getInstance().getAnalyticsConfig().getUdid();
		String applicationId = App.getInstance().getAppConfig().getApplicationId();

		// Only messages confirmed locally but never synced are re-sent. Each one gets its own
		// blocking request, so three such messages cost three round trips.
		List<InappMessage> unsynced = store.getUnsynced();
		for (InappMessage msg : unsynced) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("applicationId", applicationId);
			params.put("udid", udid);
			params.put("msgId", "" + msg.getId());
			App.getInstance().getAnalyticsConfig().putParams(params);

			OkHttpClient client = buildRequestParams();
			RequestBuilder request = App.getInstance().getPushSettings().postRequestByString(confirmUrl,
					client);

			request.addFormFields(params);
			request.setProcessor(new ConfirmHandler(msg));
			request.buildRequest().sendSync();
		}
	}

	private class UpdateHandler extends P4PHttp.StringResponseProcessor {

		@Override
		public Response process(Response response) {
			super.process(response);
			// The body is expected to be a JSON array whose first element carries status plus
			// either messages or error.
			if (response != null && response.getBody() != null && response.getBody().length() > 0) {
				try {
					JSONArray resArray = new JSONArray(response.getBody());
					JSONObject resObject = resArray.getJSONObject(0);
					String status = resObject.getString("status");
					if (status.equalsIgnoreCase("ok")) {
						JSONArray messages = resObject.getJSONArray("messages");
						ArrayList<InappMessage> msgList = new ArrayList<InappMessage>();
						// All entries are parsed before the store is touched, so one malformed
						// entry throws JSONException and abandons the whole update.
						for (int i = 0; i < messages.length(); i++) {
							JSONObject msgObject = messages.getJSONObject(i);

							msgList.add(new InappMessage(msgObject));
						}

						for (InappMessage msg : msgList) {
							// For ids already present, updateMessage replaces the stored copy only
							// when that copy has a positive resendAfterHours. Otherwise the local
							// copy and its confirmation flags are kept.
							if (store.contains(msg)) {
								store.updateMessage(msg);
							} else {
								store.addMessage(msg);
							}
						}
						// The store is saved before any download starts, so the merged list
						// persists even if fetching content fails.
						store.save();

						for (final InappMessage message : msgList) {
							// Content is downloaded again for every HTML message in the response,
							// including ones already stored. The file is created empty first and
							// is removed again if nothing was written.
							if (message.getType().equals("HTML")) {
								try {
									File dir = message.getMessageDir();
									if (!dir.isDirectory()) {
										dir.mkdirs();
									}
									File target = new File(dir, "index.html");
									if (!target.exists()) {
										target.createNewFile();
									}

									Uri url = Uri.parse(message.getText());
									// Unlike InappMessage.getIndexUrl, this download adds
									// analytics query parameters to the content URL.
									final Uri modifiedUrl = App.getInstance().getAnalyticsConfig().appendQueryParams(url);

									P4PHttp pushSettings = App.getInstance().getPushSettings();
									OkHttpClient client = pushSettings.createClient();
									RequestBuilder request = pushSettings.getRequest(modifiedUrl, client);
									request.setProcessor(new FileDownloadProcessor(target) {
										@Override
										public Response process(Response response) {
											super.process(response);
											if (response != null && response.isOk()) {
												// The per-message event fires only for an OK
												// response, and it fires before the empty-file check
												// below.
												EventPoster.post("evInappMessageContentUpdated", message);
											}
											return response;
										}
									});
									request.buildRequest().sendSync();
									if (target.length() == 0) {
										target.delete();
									}

								} catch (Throwable e) {
								}
							}
						}

						// Because each download is synchronous, this event is posted only after
						// every HTML download in the loop has returned.
						EventPoster.post("evInappMessagesUpdated", InappMessageManager.this);
					} else {
						String error = resObject.getString("error");
						// A non-ok status stores the server's error text on the response and
						// leaves the store unchanged.
						response.setError(new Exception(error));
					}
				} catch (JSONException e) {

				}
			}
			return response;
		}
	}

	private class ConfirmHandler extends P4PHttp.StringResponseProcessor {
		private InappMessage message;

		public ConfirmHandler(InappMessage message) {
			this.message = message;
		}

		@Override
		public Response process(Response response) {
			super.process(response);
			if (response != null && response.getBody() != null && response.getBody().length() > 0) {
				try {
					JSONArray resArray = new JSONArray(response.getBody());
					JSONObject resObject = resArray.getJSONObject(0);
					// Both flags are set and the store saved as soon as the body parses, before
					// the status is read. An error status therefore still leaves the message
					// marked confirmed and synced.
					message.setConfirmed(true);
					message.setSynced(true);

					if (!store.contains(message)) {
						// A message that is not already in the store is added, which evicts the
						// lowest id when the store is full.
						store.addMessage(message);
					}
					store.save();

					String status = resObject.getString("status");
					if (status.equalsIgnoreCase("ok")) {
						EventPoster.post("evInappMessagesConfirmed", message);
					} else {
						String error = resObject.getString("error");
						response.setError(new Exception(error));
					}
				} catch (JSONException e) {

				}
			}
			return response;
		}

	}

}
