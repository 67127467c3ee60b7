/*
 * Registers the device push token with the backend and reads or changes the server-side push
 * on/off state, keeping both in app preferences. Each request goes through the app's push request
 * builder, and its processor updates preferences and posts events with the outcome. If a token
 * cannot be registered yet, because no mobile API URL is configured or the request failed, it is
 * held in memory and registered again when evAppInitDone arrives; the push state is then fetched.
 * A requested state is held as an override until the server confirms it, and isPushEnabled prefers
 * that override over the stored value. Incoming pushes are shown through the notification
 * policies.
 */
package app.push2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.push.action.NotificationRequest;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class PushManager implements EventListener {
    /**
     * Non-null from a setPushState call until an OK reply stores the value and clears it.
     */
    private Boolean pushStateOverride = null;
    /**
     * Token waiting for registration; cleared only when the backend answers with errorCode OK.
     */
    private String pendingPushToken = null;

    public PushManager() {
        EventPoster.register("evAppInitDone", this);
    }

    @Override
    public boolean onEvent(String name, Object data) {
        // The token is registered again before the state fetch, so both use the configuration that
        // is now available.
        if (name.equals("evAppInitDone")) {
            if (pendingPushToken != null && pendingPushToken.length() > 0) {
                registerToken(pendingPushToken);
            }
            fetchPushState();
        }
        // Returns true for every event, including ones it ignores.
        return true;
    }

    protected SharedPreferences prefs() {
        return App.getInstance().getPrefs();
    }

    protected SharedPreferences.Editor prefsEditor() {
        // Each call returns a new editor, so every put in this class is chained with commit on
        // that same editor.
        return App.getInstance().getPrefs().edit();
    }

    /**
     * Returns the last stored push token.
     */
    public String getPushToken() {
        return prefs().getString("pushToken", null);
    }

    /**
     * Returns true whenever no exception is thrown; the sound only decides which notification
     * policy is used.
     */
    protected boolean launchPushAction(String title, String desc, Uri sound, String action, Map<String, String> data) {

        Intent i = App.getInstance().getNotificationConfig().createIntent(title, desc, action);

        // Create a notification object and show it
        if (sound == null) {
            // A null sound selects the silent policy, and the request still receives the null
            // sound.
            NotificationRequest req = App.getInstance().getNotificationConfig().getSilentPolicy().createRequest(i, data);
            req.setTitle(title);
            req.setDescription(desc);
            req.setSound(sound);
            req.setExtras(data);
            req.show();
        } else {
            // Any non-null sound selects the single-notification policy built for that sound.
            NotificationRequest req = App.getInstance().getNotificationConfig().getSinglePolicy(sound).createRequest(i, data);
            req.setTitle(title);
            req.setDescription(desc);
            req.setSound(sound);
            req.setExtras(data);
            req.show();
        }

        return true;
    }

    public boolean isPushEnabled() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("pushToken", null);
        // The override wins over the stored flag; when neither is set, push counts as on.
        boolean pushEnabledOnAppLevel = pushStateOverride != null ? pushStateOverride : prefs.getBoolean("pushState", true);
        // Example: stored token "t" with pushState false gives false; an empty or absent token
        // gives false whatever the state.
        boolean state = ((token != null && token.length() > 0) && pushEnabledOnAppLevel);

        App.logInfo("P4PLib2", "pushesEnabledOnAppLevel: " + state);
        return state;
    }

    /**
     * Stores the push token and registers it with the backend.
     */
    public boolean registerToken(final String token) {
        // Perform registering with P4P backend
        try {
            // Without a mobile API URL nothing is sent: the token is held for the evAppInitDone
            // retry and false is returned.
            if (App.getInstance().getCurrentAppState() == null || App.getInstance().getCurrentAppState().getConfig() == null || App.getInstance().getCurrentAppState().getConfig().getMobileApiUrl() == null) {
                pendingPushToken = token;
                return false;
            } else {
                // Saved before the request, so getPushToken and isPushEnabled see the token even
                // if registration later fails.
                prefsEditor().putString("pushToken", token).commit();
                String appId = App.getInstance().getAppConfig().getAppId();

                // Only the token is URL-encoded; an encoder failure is caught below and keeps the
                // token pending.
                String url = App.getInstance().getCurrentAppState().getConfig().getMobileApiUrl() + "?opcode=register&token=" + URLEncoder.encode(token, "utf-8") + "&appid=" + appId + "&newsstand=0";
                P4PHttp.RequestBuilder bld = App.getInstance().getPushSettings().getDefaultRequestByString(url);
                bld.setProcessor(new P4PHttp.StringResponseProcessor() {
                    @Override
                    public P4PHttp.Response process(P4PHttp.Response response) {
                        super.process(response);
                        if (response.isOk()) {
                            try {
                                JSONObject object = new JSONObject(response.getBody());
                                // optString gives an empty string when errorCode is missing, which
                                // counts as failure; the comparison ignores case.
                                if (object.optString("errorCode").equalsIgnoreCase("OK")) {
                                    pendingPushToken = null;
                                } else {
                                    pendingPushToken = token;
                                }
                            } catch (Throwable ex) {
                                pendingPushToken = token;
                            }
                        } else {
                            pendingPushToken = token;
                        }

                        return response;
                    }
                });

                bld.buildRequest().sendSync();

                // true means the request was issued, not that the backend accepted it; the outcome
                // shows only in pendingPushToken.
                return true;
            }

        } catch (Throwable ex) {
            pendingPushToken = token;
            return false;
        }
    }

    public void setPushState(final boolean enabled) {
        try {
            // Set before the request so isPushEnabled reports the requested state at once; it
            // stays set if the reply is not OK or the call throws.
            pushStateOverride = enabled;
            String appId = App.getInstance().getAppConfig().getAppId();

            String url = App.getInstance().getCurrentAppState().getConfig().getMobileApiUrl() + "?opcode=" + (enabled ? "setpushstateon" : "setpushstateoff") + "&appid=" + appId + "&newsstand=0";
            P4PHttp.RequestBuilder bld = App.getInstance().getPushSettings().getDefaultRequestByString(url);
            bld.setProcessor(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response process(P4PHttp.Response response) {
                    super.process(response);
                    // A non-OK HTTP response posts no event; an OK response with a non-OK
                    // errorCode or an unreadable body posts evPushStateSaveFailed.
                    if (response.isOk()) {
                        try {
                            JSONObject object = new JSONObject(response.getBody());
                            if (object.optString("errorCode").equalsIgnoreCase("OK")) {
                                prefsEditor().putBoolean("pushState", enabled).commit();
                                pushStateOverride = null;
                                EventPoster.post("evPushStateSaved", new Boolean(enabled));
                            } else {
                                EventPoster.post("evPushStateSaveFailed", null);
                            }
                        } catch (Throwable ex) {
                            EventPoster.post("evPushStateSaveFailed", null);
                        }
                    }

                    return response;
                }
            });
            bld.buildRequest().sendSync();

        } catch (Throwable ex) {
            // Covers a missing configuration while building the URL as well as failures while
            // sending.
            EventPoster.post("evPushStateSaveFailed", null);
        }


    }

    public void fetchPushState() {
        // All failures are ignored silently, and preferences keep the previous state.
        try {

            String appId = String.valueOf(App.getInstance().getAppConfig().getAppId());
            String url = App.getInstance().getCurrentAppState().getConfig().getMobileApiUrl() + "?opcode=getpushstate&appid=" + appId + "&newsstand=0";
            P4PHttp.RequestBuilder bld = App.getInstance().getPushSettings().getDefaultRequestByString(url);
            bld.setProcessor(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response process(P4PHttp.Response response) {
                    super.process(response);

                    if (response.isOk()) {
                        try {
                            JSONObject resp = new JSONObject(response.getBody());

                            if (resp.optString("errorCode").equalsIgnoreCase("OK")) {
                                // A missing state counts as on; any value other than "true",
                                // ignoring case, counts as off, e.g. "false" or "0".
                                boolean st = resp.optString("state", "true").equalsIgnoreCase("true");
                                prefsEditor().putBoolean("pushState", st).commit();

                                // PushChannelManager listens for this event and schedules a
                                // re-enable when st is false.
                                EventPoster.post("evPushStateUpdated", st);
                            }
                        } catch (Throwable ex) {
                        }
                    }

                    return response;
                }
            });
            bld.buildRequest().sendSync();
        } catch (Throwable ex) {

        }

    }


}
