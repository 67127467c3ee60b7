/*
 * Wraps the app-wide configuration JSON that the JsonObjectParser base fills in, and exposes
 * endpoint URLs, feature flags and derived values from it, with fixed defaults when a key is
 * absent. When the server returns an array, arrayToObject picks the entry whose appId matches the
 * one captured at construction and copies its blocked flag. onWriteStart and onCached store and
 * restore the whole object as one modified-UTF string. Several getters build their value on first
 * use and keep it in a field, so later changes to the JSON or to app state do not reach them.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JsonObjectParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushManager;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.util.GmtDateFormat;

public class AppConfig extends JsonObjectParser {
    /**
     * Built once by getPdfPlacesUrlPattern and returned unchanged afterwards.
     */
    protected String pdfPlacesUrlTemplate = null;
    /**
     * SimpleDateFormat keeps mutable parse state, so shared use has to be serialised; here it is
     * only used inside the synchronized getPdfPlacesUpdateDate.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
    private Date pdfPlacesUpdate = null;
    /**
     * Filled from parameters.googleSubsConfig on the first isGoogleSubs call; stays empty if that
     * array is absent.
     */
    private HashSet<String> googleSubsConfig = null;
    private HashSet<String> excludedProducts = null;
    private InappMessageManager inAppMsgConfig = null;

    /**
     * Captured when the object is built; arrayToObject compares each entry's appId against it.
     */
    protected String appId = App.getInstance().getAppConfig().getAppId();

    /**
     * Set from the app object's "blocked" flag; a blocked config never makes the state ready.
     */
    public boolean blocked = false;

    public boolean isGoogleSubs(String productId){
        try{
            // Once created, the set is reused, so an absent array leaves it empty and every later
            // call returns false without reading the parameters again.
            if(googleSubsConfig == null){
                googleSubsConfig = new HashSet<>();
                JSONArray arr = getParameters().optJSONArray("googleSubsConfig");
                if(arr == null){
                    return false;
                }
                for(int i = 0; i < arr.length(); i++){
                    googleSubsConfig.add(arr.getString(i));
                }
            }

            return googleSubsConfig.contains(productId);

        }catch(Throwable t){
            return false;
        }
    }

    /**
     * Product ids listed in parameters.excludedProducts are not offered for sale.
     */
    public boolean isProductExcluded(String productId){
        try{
            // Same build-once pattern as isGoogleSubs; any failure answers false, so the product
            // is not treated as excluded.
            if(excludedProducts == null){
                excludedProducts = new HashSet<>();
                JSONArray arr = getParameters().optJSONArray("excludedProducts");
                if(arr == null){
                    return false;
                }
                for(int i = 0; i < arr.length(); i++){
                    excludedProducts.add(arr.getString(i));
                }
            }

            return excludedProducts.contains(productId);

        }catch(Throwable t){
            return false;
        }
    }

    public JSONObject getJson(){
        return json;
    }

    public String getPaymentsBuyUrl(){
        return json.optString("paymentsBuyV2", null);
    }
    public String getCouponCheckUrl(){
        return json.optString("couponCheck", null);
    }
    public String getPaymentsListUrl(){
        return json.optString("paymentsList", null);
    }
    public String getPushServerUrl(){
        String url = json.optString("pushServerUrl", null);
        return url == null ? null : url.replace("http:", "https:");
    }

    @Override
    public void onCached(long len, InputStream stream) throws IOException, JSONException {
        // Reads the single modified-UTF string that onWriteStart writes, so the two must keep the
        // same format; blocked is restored from the stored top-level object.
        DataInputStream d = new DataInputStream(stream);
        boolean legacy = len < 20*1024*1024;
        String s = d.readUTF();
        json = new JSONObject(s);
        blocked = json.optBoolean("blocked", false);
    }

    @Override
    public void onWriteStart(OutputStream out) throws IOException{
        DataOutputStream d = new DataOutputStream(out);
        String s = json.toString();
        // writeUTF stores a two-byte length prefix, so the encoded config must stay within 65535
        // bytes or DataOutputStream throws UTFDataFormatException.
        d.writeUTF(s);
    }

    @Override
    protected JSONObject arrayToObject(JSONArray array) {
        try {
            // A single-entry array must belong to this app; a mismatch is rejected rather than
            // falling back to that entry.
            if(array.length()==1) {
                JSONObject app = array.getJSONObject(0);
                if (!app.optString("appId", "").equals(appId)) {
                    throw new IllegalStateException();
                }
                blocked = app.optBoolean("blocked", false);
                return app;
            }
            // With several entries, the first one whose appId matches wins; no match ends in
            // IllegalStateException.
            for (int i = 0; i < array.length(); i++) {
                JSONObject app = array.getJSONObject(i);
                if (app.optString("appId", "").equals(appId)) {
                    blocked = app.optBoolean("blocked", false);
                    return app;
                }
            }
            throw new IllegalStateException();
        } catch (Throwable t) {
            // Every failure, including JSONException from a malformed entry, is rethrown unchanged
            // as an unchecked throwable, since this override declares no checked exceptions.
            throw sneakyThrow(t);
        }

    }
    public String getAppIdUrl() {
        return json.optString("getAppIdUrl", null);
    }
    public String getRegisterDeviceUrl() {
        return json.optString("registerDeviceUrl", null);
    }
    public String getResetAppIdUrl() {
        return json.optString("resetAppIdUrl", null);
    }
    public String getSetResetFlagUrl() {
        return json.optString("setResetFlagUrl", null);
    }
    public String getUnregisterDeviceUrl(){
        return json.optString("unregisterDeviceUrl", null);
    }
    public String getUnregisterAllOthersUrl(){
        return json.optString("unregisterAllOthersUrl", null);
    }
    public boolean isSyncDisabled(){
        return json.optBoolean("syncDisabled", false);
    }
    public boolean isRestoreDisabled(){
        return json.optBoolean("restoreDisabled", false);
    }
    public String getMobileApiUrl(){
        return json.optString("mobileApiUrl", null);
    }



    private String coverBaseUrl = null;
    /**
     * Example: with pdfPlaceId 12, pageNumber 3 and big true, the result is the cached base
     * followed by "12/pages/3/pdf-3-page-0-cover-big.jpg".
     */
    public String getCoverImageUrl(boolean big, int pdfPlaceId, int pageNumber) {
        StringBuilder sb = new StringBuilder();
        // The base URL, including the company id, is computed on the first call only and reused
        // afterwards.
        if(coverBaseUrl == null)
            coverBaseUrl = App.getInstance().getAppStateProvider().getBaseUrl()+"/pdf/published/company/"+getCompanyId()+"/pdfplace/";
        sb.append(coverBaseUrl);
        sb.append(pdfPlaceId);
        sb.append("/pages/");
        sb.append(pageNumber);
        sb.append("/pdf-");
        sb.append(pageNumber);
        if(big)
            sb.append("-page-0-cover-big.jpg");
        else
            sb.append("-page-0-cover.jpg");
        return sb.toString();
    }
    public String getAkamaiUrl(){
        return json.optString("akamaiUrl", null);
    }

    public String getAndroidStoreLink() {
        return json.optString("androidStoreLink", "");
    }

    public int getCompanyId(){
        return json.optInt("companyId", -1);
    }

    private String avTemplateZipUrl = null;
    /**
     * Returns null when the zip URL or its modification date is missing, or when TemplateIssue
     * rejects them with a ParseException.
     */
    public TemplateIssue getAvTemplate(){
        try {
            if(avTemplateZipUrl == null){
                // The Android-specific zip URL takes precedence over the generic one; only a
                // non-null result is kept, so a missing URL is looked up again on each call, while
                // the date is always read fresh.
                avTemplateZipUrl = json.optString("avTemplateZipAndroidUrl", null);
                if (avTemplateZipUrl == null)
                    avTemplateZipUrl = json.optString("avTemplateZipUrl", null);

            }
            String url = avTemplateZipUrl;
            String date = json.optString("avTemplateZipModified", null);
            if(url == null || date == null){
                return null;
            }
            TemplateIssue ti = new TemplateIssue(url, date);
            return ti;
        } catch(ParseException pe){
            return null;
        }
    }

    public JSONObject getFeedbackEmail(){
        return json.optJSONObject("feedbackEmail");
    }

    public String getUpdateText(){
        return json.optString("updateText", "");
    }

    public InappMessageManager getInAppMsgConfig() {
        // The manager is only built when the inAppMsg flag is set; while the flag is unset or
        // construction throws, the field stays null and the next call tries again.
        if (inAppMsgConfig == null) {
            try {
                if (json.optBoolean("inAppMsg", false)) {

                    String massagesUrl = PushManager.getInstance().getServerUrl()+"/msg/inappmsg/get";

                    String confirmUrl = PushManager.getInstance().getServerUrl()+"/msg/inappmsg/confirm";

                    if (massagesUrl != null && massagesUrl.length() > 0 && confirmUrl != null && confirmUrl.length() > 0) {
                        inAppMsgConfig = new InappMessageManager(massagesUrl, confirmUrl, 1);
                    }
                }
            } catch (Throwable t) {
                inAppMsgConfig = null;
            }
        }
        return inAppMsgConfig;
    }


    public String getMinAndroidAppVersion(){
        return json.optString("minAndroidAppVersion", null);
    }
    public String getP4pLifeApiUrl(){
        return json.optString("p4plifeApiUrl", null);
    }
    public JSONObject getParameters() {
        // When the key is absent a new empty object is returned, so the lookups in isGoogleSubs
        // and isProductExcluded simply find no array.
        if (json.has("parameters")){
            return json.optJSONObject("parameters");
        }
        return new JSONObject();
    }

    /**
     * Get the date the PDF Places were added or changed
     * @return Date of last update to the pdf places
     */
    public synchronized  Date getPdfPlacesUpdateDate(){
        // A missing key returns null without caching, so the key is checked again next time; an
        // unparsable value is cached as the epoch date instead.
        if(pdfPlacesUpdate == null){
            try{
                final String timeStr = json.optString("pdfPlacesJSONUpdate",null);
                if(timeStr == null){
                    return null;
                }
                pdfPlacesUpdate = DATE_TIME_FORMAT.parse(timeStr);
            }catch(final ParseException pe){
                pdfPlacesUpdate = new Date(0); // far in the past
            }
        }
        return pdfPlacesUpdate;
    }

    /**
     * Public URL of the PDF Places ZIP containing the pdf places listing
     *
     * @return URL to the ZIP containing the pdf places listing
     */
    public String getPubPdfPlacesZipUrl(){
       return json.optString("pubPdfPlacesJSONZIP", null);
    }
    public JSONObject getSettings(){
        return json.optJSONObject("settings");
    }


    /**
     * Get the url pattern to the pdf place files of the company;
     * it takes two numeric ids and a string
     *
     * @return url pattern to pdf place files
     */
    public String getPdfPlacesUrlPattern(){
        if(pdfPlacesUrlTemplate == null){
            // The company id comes from the current app state's config rather than this instance;
            // e.g. String.format(pattern, 12, 5, "a.pdf") ends in "/pdfplace/12/files/5/a.pdf".
            pdfPlacesUrlTemplate = App.getInstance().getAppStateProvider().getBaseUrl()+"/pdf/published/company/"+App.getInstance().getCurrentAppState().getConfig().getCompanyId()+"/pdfplace/%d/files/%d/%s";
        }
        return pdfPlacesUrlTemplate;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is checked at run time and the original
        // throwable propagates; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t), and the method never returns normally.
        throw (T) thrown;
    }

}
