/*
 * Tracks the device's UserId and calls the register, unregister and unregister-all-others
 * endpoints. It listens for app and payment-library events, and starts a ServerSyncTask when app
 * init finishes and sync is enabled. Each network call runs on the IO executor and builds a URL
 * with udid and appid query parameters. It parses the reply with a response processor, reschedules
 * itself after 120 seconds when the request fails, and otherwise may post an event carrying the ok
 * flag. Each new UserId records the registry's current one as previous, which decides which event
 * setUserId and updateUserId post.
 */
package app.p4p.device;

import android.net.Uri;
import android.provider.Settings;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.CryptoUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistry implements EventListener {
    /**
     * Null until setUserId or updateUserId runs; the register path treats null as no id yet and
     * falls back to getDeviceId.
     */
    private UserId userId = null;

    /**
     * Registers for three events, but only evAppInitDone leads to work in onEvent.
     */
    public DeviceRegistry(){
        EventPoster.register("evAppInitDone",this);
        EventPoster.register("evPayLibPurchasesRestored",this);
        EventPoster.register("evPayLibInitDone",this);
    }


    /**
     * MD5-hashes ANDROID_ID concatenated with the package name into hex, so the same device yields
     * a different id per app.
     */
    public static String getDeviceId(){
        final String packageName = App.getInstance().getPackageName();
        final String androidId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        final String udid = CryptoUtil.md5Hex(androidId+packageName);

        return udid;
    }


    @Override
    public boolean onEvent(String event, Object param) {
        if(event.equals("evPayLibPurchasesRestored")) {
            List purchases = ((List) param);

        }else if(event.equals("evAppInitDone")){
            // Sync starts only when the config doesn't disable it; ServerSyncTask receives this
            // registry.
            AppState appState = (AppState) param;
            if(!appState.getConfig().isSyncDisabled()){
                final ServerSyncTask syncTask = new ServerSyncTask(this);
                App.getInstance().getIoExecutor().execute(syncTask);
            }

        }else if(event.equals("evPayLibInitDone")){
        }

        // Returns true for every event, including those it ignores.
        return true;
    }




    /**
     * Synchronized, so readers see the latest value written by the synchronized setters.
     */
    public synchronized UserId getUserId(){
        return this.userId;
    }

    /**
     * Loading runs on the IO executor through UidLoadTask, so getUserId may still return null
     * right after this call.
     */
    public void scheduleUserIdLoad(){
        final UidLoadTask loadTask = new UidLoadTask(this);
        App.getInstance().getIoExecutor().execute(loadTask);
    }

    public void registerDevice(final String appId){
        final Runnable registerDeviceTask = new Runnable() {
            @Override
            public void run() {
                try {
                    App.logInfo("P4PLib2","performing register device for "+appId);
                    final String endpoint = App.getInstance().getCurrentAppState().getConfig().getRegisterDeviceUrl();
                    // Prefers the udid of the stored UserId and otherwise uses the derived device
                    // id.
                    String udid = getUserId() == null ? getDeviceId() : getUserId().udid;

                    // wait until a udid is available
                    while(udid == null){
                        try {
                            // Polls every 500 ms; the loop ends only when a non-null udid appears,
                            // and this executor thread is held until then.
                            Thread.sleep(500);
                        }catch(Throwable e){}

                        if(getUserId() == null)
                            udid = getDeviceId();
                        else
                            udid = getUserId().udid;
                    }

                        final String p4pAppId = appId;


                    // appendQueryParameter encodes each value and adds it after any query the
                    // endpoint already has.
                    Uri.Builder uriBuilder = Uri.parse(endpoint).buildUpon();
                    uriBuilder.appendQueryParameter("udid",udid);
                    uriBuilder.appendQueryParameter("appid",p4pAppId);

                    final Uri uri = uriBuilder.build();

                    final RegisterDeviceResponse response = new RegisterDeviceResponse();
                    P4PHttp.RequestBuilder rb = App.getInstance().getPushSettings().getDefaultRequest(uri);
                    rb.setProcessor(response);
                    rb.execute();

                    // When the request does not succeed, this same Runnable is rescheduled 120
                    // seconds later with no event posted; the shown code sets no retry limit.
                    if(!response.isSuccess()){
                        App.getInstance().getIoExecutor().schedule(this,120, TimeUnit.SECONDS);
                        return;
                    }

                    // A reply with a non-ok status is logged and not retried, and the event below
                    // still carries false.
                    if(!response.isOk()){
                        App.logInfo("P4PLib2","performRegisterDevice failed! Error message: "+response.getError());
                    }else{
                        App.logInfo("P4PLib2","performRegisterDevice successful for "+appId);
                        final UserId newId;

                        // Keeps the stored SSO id and token and swaps only the appId; without a
                        // stored id, a new one with null SSO fields is created.
                        if(getUserId() == null)
                            newId = new UserId(udid,appId,null,null);
                        else
                            newId = getUserId().withAppId(appId);

                        // updateUserId posts the change event and saves through UidSaveTask when
                        // the new id differs from its previous.
                        updateUserId(newId);
                    }

                    // Posted after updateUserId, so listeners already see the new id through
                    // getUserId.
                    EventPoster.post("evAppIdRegisterDevice",response.isOk());

                }catch(Throwable th){}
            }
        };

        App.getInstance().getIoExecutor().execute(registerDeviceTask);
    }

    /**
     * Uses the udid and appId of the given id, not the stored one; a null argument throws inside
     * the task and the catch ends it with no request sent.
     */
    public void unregisterOtherDevices(final UserId userId){
        final Runnable registerDeviceTask = new Runnable() {
            @Override
            public void run() {
                try {
                    App.logInfo("P4PLib2","performing unregister all others devices");
                    final String endpoint = App.getInstance().getCurrentAppState().getConfig().getUnregisterAllOthersUrl();
                    final String udid = userId.udid;
                    final String appId = userId.appId;


                    Uri.Builder uriBuilder = Uri.parse(endpoint).buildUpon();
                    uriBuilder.appendQueryParameter("udid",udid);
                    uriBuilder.appendQueryParameter("appid",appId);

                    final Uri uri = uriBuilder.build();

                    final UnregisterAllOthersResponse response = new UnregisterAllOthersResponse();
                    P4PHttp.RequestBuilder rb = App.getInstance().getPushSettings().getDefaultRequest(uri);
                    rb.setProcessor(response);
                    rb.execute();

                    // Same 120-second rescheduling as registerDevice.
                    if(!response.isSuccess()){
                        App.getInstance().getIoExecutor().schedule(this,120, TimeUnit.SECONDS);
                        return;
                    }

                    if(!response.isOk()){
                        App.logInfo("P4PLib2","performUnregisterAllOthers failed! Error message: "+response.getError());
                    }else{
                        App.logInfo("P4PLib2","performUnregisterAllOthers successful");
                    }

                    EventPoster.post("evAppIdUnregisterAllOthers",response.isOk());

                }catch(Throwable th){}
            }
        };

        App.getInstance().getIoExecutor().execute(registerDeviceTask);
    }

    public void unregisterDevice(final UserId userId){
        final Runnable registerDeviceTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The log line tolerates a null userId, but the next lines dereference it, so
                    // a null id ends the task in the catch.
                    App.logInfo("P4PLib2","performing unregister device for "+(userId == null ? "null" : userId.udid));
                    final String endpoint = App.getInstance().getCurrentAppState().getConfig().getUnregisterDeviceUrl();
                    final String udid = userId.udid;
                    final String appId = userId.appId;

                    Uri.Builder uriBuilder = Uri.parse(endpoint).buildUpon();
                    uriBuilder.appendQueryParameter("udid",udid);
                    uriBuilder.appendQueryParameter("appid",appId);

                    final Uri uri = uriBuilder.build();

                    final UnregisterDeviceResponse response = new UnregisterDeviceResponse();
                    P4PHttp.RequestBuilder rb = App.getInstance().getPushSettings().getDefaultRequest(uri);
                    rb.setProcessor(response);
                    rb.execute();

                    if(!response.isSuccess()){
                        App.getInstance().getIoExecutor().schedule(this,120, TimeUnit.SECONDS);
                        return;
                    }

                    if(!response.isOk()){
                        App.logInfo("P4PLib2","performUnregisterDevice failed! Error message: "+response.getError());
                        // Returning here, like the reschedule above, means evAppIdUnregisterDevice
                        // is only posted after an ok reply.
                        return;
                    }else{
                        // Clears only the appId; udid and SSO fields stay. The field is assigned
                        // directly, so no user-id event is posted and nothing is saved.
                        DeviceRegistry.this.userId = DeviceRegistry.this.userId.withAppId(null);
                        App.logInfo("P4PLib2","performUnregisterDevice successful for "+(userId == null ? "null" : userId.udid));

                        // This sync receives the account manager, whereas onEvent passes this
                        // registry.
                        final ServerSyncTask serverSyncTask = new ServerSyncTask(App.getInstance().getAccountManager());
                        App.getInstance().getIoExecutor().execute(serverSyncTask);
                    }

                    EventPoster.post("evAppIdUnregisterDevice",response.isOk());

                }catch(Throwable th){}
            }
        };

        App.getInstance().getIoExecutor().execute(registerDeviceTask);
    }



    /**
     * Posts evUserIdEstablished when no id was held before and evUserIdChanged otherwise, but only
     * if the new id differs from its previous; otherwise it posts evUserIdrefreshed. It never
     * saves, unlike updateUserId.
     */
    protected synchronized void setUserId(UserId userId){
        final boolean isNew = this.userId == null;
        this.userId = userId;

        if(userId.isChanged())
            EventPoster.post(isNew? "evUserIdEstablished" : "evUserIdChanged",this.userId);
        else
            EventPoster.post("evUserIdrefreshed",this.userId);

    }

    /**
     * Same event choice as setUserId, and additionally saves the id with UidSaveTask, only in the
     * changed case.
     */
    protected synchronized void updateUserId(final UserId userId){
        final boolean isNew = this.userId == null;
        this.userId = userId;
        final UidSaveTask uidSaveTask;

        if(userId.isChanged()) {
            EventPoster.post(isNew ? "evUserIdEstablished" : "evUserIdChanged", this.userId);
            uidSaveTask = new UidSaveTask(this,userId);
            App.getInstance().getIoExecutor().execute(uidSaveTask);
        }
        else {
            EventPoster.post("evUserIdrefreshed", this.userId);
        }
    }

    /**
     * Non-static so its constructors can read the registry's current id through getUserId and
     * store it as previous.
     */
    public class UserId{
        public final String udid;
        public final String appId;
        public final String p4pSsoId;
        public final String p4pUserSsoToken;
        /**
         * Captured at construction, so isChanged compares against the id the registry held when
         * this one was created, not when it is set.
         */
        public final UserId previous;
        /**
         * Filled lazily by getHash; all hashed fields are final, so the cached value stays valid.
         */
        private String mHash = null;

        protected UserId(final String udid, final String appId, final String p4pSsoId, final String p4pUserSsoToken){
            this.udid = udid;
            this.appId = appId;
            this.p4pSsoId = p4pSsoId;
            this.p4pUserSsoToken = p4pUserSsoToken;
            this.previous = getUserId();
        }

        /**
         * udid is required and throws JSONException when missing; the other fields fall back to
         * null.
         */
        public UserId(final String jsonString) throws JSONException {
            final JSONObject jsonObject = new JSONObject(jsonString);

            this.udid = jsonObject.getString("udid");
            this.appId = jsonObject.optString("appId",null);
            this.p4pSsoId = jsonObject.optString("p4pSsoId",null);
            this.p4pUserSsoToken = jsonObject.optString("p4pUserSsoToken",null);
            this.previous = getUserId();
        }

        /**
         * True when any of the four fields differs from previous, or when previous is null, since
         * equals(null) is false.
         */
        public boolean isChanged(){
            return !equals(this.previous);
        }

        /**
         * Null fields are replaced by their own names before hashing, so all-null hashes
         * "udidappIdp4pSsoIdp4pUserSsoToken", and a null udid hashes the same as a udid of "udid".
         */
        public String getHash(){
            if(mHash != null) return mHash;
            final StringBuilder sb = new StringBuilder();

            sb.append(this.udid == null ? "udid" : this.udid).
                    append(this.appId == null? "appId" : this.appId).
                    append(this.p4pSsoId == null ? "p4pSsoId" : this.p4pSsoId).
                    append(this.p4pUserSsoToken== null ? "p4pUserSsoToken" : this.p4pUserSsoToken);

            mHash = CryptoUtil.md5Hex(sb.toString());

            return mHash;
        }

        public JSONObject toJson(){
            final JSONObject jobj = new JSONObject();

            try {
                // org.json removes a key when put is given null, so null fields are left out and
                // the JSON constructor reads them back as null.
                jobj.put("udid", this.udid);
                jobj.put("appId", this.appId);
                jobj.put("p4pSsoId", this.p4pSsoId);
                jobj.put("p4pUserSsoToken", this.p4pUserSsoToken);
            }catch(JSONException jex){}

            return jobj;
        }


        public UserId withAppId(final String appId){
            return new UserId(this.udid,appId,this.p4pSsoId,this.p4pUserSsoToken);
        }


        /**
         * Compares only the four id fields; previous and the cached hash are ignored, as in
         * hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserId userId = (UserId) o;
            return Objects.equals(udid, userId.udid) &&
                    Objects.equals(appId, userId.appId) &&
                    Objects.equals(p4pSsoId, userId.p4pSsoId) &&
                    Objects.equals(p4pUserSsoToken, userId.p4pUserSsoToken);
        }

        @Override
        public int hashCode() {
            return Objects.hash(udid, appId, p4pSsoId, p4pUserSsoToken);
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("UserId{");
            sb.append("udid='").append(udid).append('\'');
            sb.append(", appId='").append(appId).append('\'');
            sb.append(", p4pSsoId='").append(p4pSsoId).append('\'');
            sb.append(", p4pUserSsoToken='").append(p4pUserSsoToken).append('\'');
            // previous is printed as JSON, which shows one level only and doesn't walk the chain.
            sb.append(", prev=").append(previous == null ? "null" : previous.toJson().toString());
            sb.append(", mHash='").append(mHash).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * A missing status becomes "error", and "new" and "reset" count as true only when they equal
     * 1. If parseJson returns null, all fields keep their defaults, and status stays null.
     */
    protected static class SsoResponse extends P4PHttp.JsonResponseProcessor{
        private String status;
        private String ssoId;
        private String ssoToken;
        private boolean isNew;
        private boolean isReset;
        String appId;

        JSONObject responseJson;

        @Override
        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                this.responseJson = parseJson(response);
                if (responseJson == null)
                    return response;

                this.status = responseJson.optString("status", "error");
                this.appId = responseJson.optString("appId",null);
                this.ssoId = responseJson.optString("p4pssoId", null);
                this.ssoToken = responseJson.optString("ssoToken", null);
                this.isNew = responseJson.optInt("new", 0) == 1;
                this.isReset = responseJson.optInt("reset", 0) == 1;

            } catch (Throwable th) {
                response.setError(th);
            }

            return response;
        }

        public String getAppId() {
            return appId;
        }

        public String getSsoId() {
            return ssoId;
        }

        public String getSsoToken() {
            return ssoToken;
        }

        public boolean isNew(){
            return this.isNew;
        }

        public boolean isReset(){
            return this.isReset;
        }

        public boolean isOk() {
            return this.status.equalsIgnoreCase("ok");
        }
    }


    /**
     * A missing status or error field becomes "error", so after a parsed reply neither isOk nor
     * getError meets a null.
     */
    protected static class RegisterDeviceResponse extends P4PHttp.JsonResponseProcessor{
        private String status;
        private String error;

        private JSONObject responseJson;

        @Override
        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                this.responseJson = parseJson(response);
                if (responseJson == null)
                    return response;

                this.status = responseJson.optString("status", "error");
                final String payments = responseJson.optString("payments","");
                this.error = responseJson.optString("error", "error");


            } catch (Throwable th) {
                response.setError(th);
            }

            return response;
        }

        public String getError(){
            return this.error;
        }

        public boolean isOk() {
            return this.status.equalsIgnoreCase("ok");
        }
    }

    /**
     * Parses status and error exactly as RegisterDeviceResponse does.
     */
    protected static class UnregisterDeviceResponse extends P4PHttp.JsonResponseProcessor{
        private String status;
        private String error;

        private JSONObject responseJson;

        @Override
        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                this.responseJson = parseJson(response);
                if (responseJson == null)
                    return response;

                this.status = responseJson.optString("status", "error");

                this.error = responseJson.optString("error", "error");

            } catch (Throwable th) {
                response.setError(th);
            }

            return response;
        }

        public String getError(){
            return this.error;
        }

        public boolean isOk() {
            return this.status.equalsIgnoreCase("ok");
        }
    }

    /**
     * Same parsing as UnregisterDeviceResponse; only the type differs, so each endpoint's caller
     * has its own processor.
     */
    protected static class UnregisterAllOthersResponse extends P4PHttp.JsonResponseProcessor{
        private String status;
        private String error;

        private JSONObject responseJson;

        @Override
        public P4PHttp.Response process(P4PHttp.Response response) {
            try {
                this.responseJson = parseJson(response);
                if (responseJson == null)
                    return response;

                this.status = responseJson.optString("status", "error");

                this.error = responseJson.optString("error", "error");

            } catch (Throwable th) {
                response.setError(th);
            }

            return response;
        }

        public String getError(){
            return this.error;
        }

        public boolean isOk() {
            return this.status.equalsIgnoreCase("ok");
        }
    }
}
