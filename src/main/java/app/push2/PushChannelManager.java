/*
 * Keeps the list of push channels the backend offers, along with the user's subscription flag for
 * each channel. On construction it asks the server to switch push on when push is not enabled,
 * then downloads the channel list, and every fetchPushState call downloads it again. A successful
 * download is parsed, indexed by id and cached as raw JSON in preferences. The ids the device has
 * marked as subscribed are then sent back in one bulk-subscribe request. Subscription flags live
 * in preferences rather than in the channel objects.
 */
package app.push2;

import android.text.TextUtils;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseRequestParams;
import com.obnomex.p4p.core.P4PHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushChannelManager extends PushMessageHandler {

    /**
     * Replaced both here under the object's lock and by getChannels, which is synchronized, so
     * readers never see a half-built list.
     */
    protected List<PushChannel> channels;
    /**
     * Filled only from a successful download; when the list is rebuilt from the cached response,
     * this map is created empty.
     */
    protected Map<String,PushChannel> channelsById;

    public PushChannelManager() {
        // Registered before the first request, so later evPushStateUpdated posts from
        // fetchPushState reach onEvent below.
        EventPoster.register("evPushStateUpdated", this);
        // isPushEnabled needs both a stored token and an enabled state, so a missing token alone
        // also triggers this server call.
        if (!isPushEnabled() ){
            setPushState(true);
        }
        refreshChannels();
    }

    /**
     * Field initialisers run before the constructor body, so this is already 5 there; no code here
     * resets it, so the whole object gets at most five automatic re-enable attempts.
     */
    protected int retryCount = 5;


    @Override
    public boolean onEvent(String name, Object data) {
        // Only an "off" report with retries left is handled here; each such report uses one retry,
        // e.g. the sixth "off" report falls through to super.onEvent.
        if (name.equals("evPushStateUpdated") && ((Boolean)data) == false && retryCount > 0) {
            retryCount--;
            // setPushState does not post evPushStateUpdated itself, so the next retry depends on a
            // later fetchPushState reporting "off" again.
            App.getInstance().getIoExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    setPushState(true);
                }
            },30, TimeUnit.SECONDS);
            return true;
        }


        return super.onEvent(name,data);
    }

    @Override
    public void fetchPushState() {
        super.fetchPushState();
        // Channels are refreshed after every state fetch, whether or not the fetch succeeded.
        refreshChannels();
    }

    protected String buildChannelUrl(String appId, String udid, String lang) {
        // Example: appId 7, udid u1 and lang de give
        // <base>/directpush/puchannel?appid=7&udid=u1&lang=de; a null lang drops that parameter.
        String url = getBaseUrl() + "/directpush/puchannel?appid=" + appId + "&udid=" + udid;
        if (lang != null) {
            url += "&lang=" + lang;
        }
        return url;
    }

    protected String getBaseUrl() {
        // String.replace removes every occurrence of "/mobile", not just a trailing one.
        return App.getInstance().getCurrentAppState().getConfig().getMobileApiUrl().replace("/mobile", "");


    }

    public synchronized List<PushChannel> getChannels() {
        try {
            // Lazy load from the last cached response; the "[]" default, used when nothing was
            // cached, yields an empty list.
            if (channels == null) {
                channels = parseChannels(prefs().getString("prefLastPushChannelsResponse", "[]"));
                channelsById = new HashMap<>();
            }
        } catch (Throwable ex) {

        }

        // Reached when parsing the cache threw and channels is still null, so callers get an empty
        // list rather than null.
        if (channels == null){
            channels = new ArrayList<>();
            this.channelsById = new HashMap<>();
        }

        return channels;
    }

    protected List<PushChannel> parseChannels(String data) throws JSONException {


        List<PushChannel> channels = new ArrayList<>();

        // Elements are read with getString and parsed again, so both JSON objects and strings
        // holding JSON text are accepted; a missing id throws and aborts the whole list.
        JSONArray arr = new JSONArray(data);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = new JSONObject(arr.getString(i));
            // name defaults to empty and subscribed to false; the constructor writes that flag to
            // preferences only when no flag exists yet.
            PushChannel channel = new PushChannel(obj.getString("id"),obj.optString("name"),obj.optBoolean("subscribed",false));
            channels.add(channel);

        }

        return channels;

    }

    /**
     * channels from backend
     */
    public List<PushChannel> refreshChannels() {
        // Any exception, including one from the configuration lookups, prints its trace and makes
        // the method return null instead of a list.
        try {
            String appId = App.getInstance().getAppConfig().getAppId();
            BaseRequestParams deviceInfo = App.getInstance().getAnalyticsConfig();
            String udid = deviceInfo.getUdid();
            String lang = deviceInfo.getLanguage();
            final String url = buildChannelUrl(appId, udid, lang);


            P4PHttp.RequestBuilder bld = App.getInstance().getPushSettings().getDefaultRequestByString(url);
            bld.setProcessor(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response process(P4PHttp.Response response) {
                    super.process(response);
                    if (response.isOk()) {
                        String data = response.getBody();
                        // Locks the same monitor as getChannels, so the list and the id map are
                        // swapped together.
                        synchronized (PushChannelManager.this) {
                            try {
                                channels = parseChannels(data);
                                channelsById = new HashMap<>();
                                for (PushChannel pushChannel : channels) {
                                    // Writes the server value only for channels without a local
                                    // flag, so local choices survive refreshes.
                                    pushChannel.storeDefault();
                                    channelsById.put(pushChannel.getId(),pushChannel);
                                }
                                // The body is cached only after it parsed, so getChannels can
                                // rebuild the list from it later.
                                prefsEditor().putString("prefLastPushChannelsResponse", data).commit();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                        }


                    }
                    // Runs even when the download failed, using whatever getChannels returns from
                    // memory or from the cache.
                    List<String> subscribedChannels = new ArrayList<>();
                    List<PushChannel> chs = getChannels();

                    // With no channels known, neither the bulk request nor evPushchannelsUpdate is
                    // sent.
                    if (chs.size() == 0) {
                        return response;
                    }

                    for (int i = 0; i < chs.size(); i++) {
                        PushChannel channel = chs.get(i);
                        if (channel.isSubscribed()) {
                            subscribedChannels.add(channel.getId());
                        }
                    }

                    // Example: channels a, b and c with a and c subscribed give channel=a,c; with
                    // none subscribed the parameter is empty.
                    String str = TextUtils.join(",", subscribedChannels);
                    String cl = getBaseUrl()+"/directpush/puchannel?appid=" + appId + "&udid=" + udid + "&opcode=bulksubscribe&channel=" + str;
                    App.getInstance().getPushSettings().getDefaultRequestByString(cl).buildRequest().sendSync();
                    EventPoster.post("evPushchannelsUpdate", getChannels());


                    return response;
                }
            });
            bld.buildRequest().sendSync();

            return getChannels();

        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Subscription state is kept in preferences under prefChannelSubscribed-<id>; the subscribed
     * field only holds the server value used as the default.
     */
    public class PushChannel {
        protected String id;
        protected String prefKey;
        protected String name;
        protected boolean subscribed;

        public PushChannel(String id, String name, boolean subscribed) {
            this.id = id;
            this.prefKey = "prefChannelSubscribed-" + id;
            this.name = name;
            this.subscribed = subscribed;
            storeDefault();
        }

        public String getId() {
            return id;
        }

        public synchronized boolean isSubscribed() {
            // Reads preferences on each call, so a flag written under prefKey takes effect at
            // once; false when the key is absent.
            return prefs().getBoolean(prefKey, false);
        }

        public void storeDefault() {
            // The contains check keeps an existing local choice from being overwritten by the
            // server value.
            if (!prefs().contains(prefKey)) {
                prefsEditor().putBoolean(prefKey, subscribed).commit();
            }
        }



        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PushChannel{");
            sb.append("id='").append(id).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", subscribedOnServer=").append(subscribed);
            sb.append(", local=").append(false);
            sb.append('}');
            return sb.toString();
        }
    }


}
