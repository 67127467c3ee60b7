/*
 * Registers the device with a server and stores the returned IDs on its owning DeviceRegistry. run
 * picks a udid, builds a query URL with the udid, optional SSO id and push flag, and sends it
 * through the push settings' default request, which fills an SsoResponse. A failed request
 * reschedules the same runnable 120 seconds later. A successful one saves the server time; when
 * the response is also OK, a new UserId is saved through updateUserId. Every Throwable ends the
 * run silently.
 */
package app.p4p.device;

import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class ServerSyncTask implements Runnable {
    final DeviceRegistry task;

    ServerSyncTask(DeviceRegistry owner) {
        this.task = owner;
    }

    //Response handler that saves a userid
    private void saveResponse(String udid, DeviceRegistry.SsoResponse result) {

        // With no stored id, the udid argument and all response fields are used. Otherwise the
        // stored udid is kept, appId goes through withAppId and the SSO fields come from the
        // response.
        DeviceRegistry.UserId toSave;
        if (task.getUserId() == null)
            toSave = task.new UserId(udid, result.getAppId(), result.getSsoId(), result.getSsoToken());
        else {
            DeviceRegistry.UserId updated = task.getUserId().withAppId(result.getAppId());
            String ssoId = result.getSsoId();
            String ssoToken = result.getSsoToken();
            toSave = task.new UserId(updated.udid, updated.appId, ssoId, ssoToken);
        }

        task.updateUserId(toSave);

    }

    @Override
    public void run() {
        try {

            if (task.getUserId() == null) {

                if (App.getInstance().getSettingsStore() != null) {
                    App.getInstance().getSettingsStore();
                }
            }

            String uniqueIdentifier;

            // A stored udid wins over the device id.
            if (task.getUserId() == null)
                uniqueIdentifier = DeviceRegistry.getDeviceId();
            else
                uniqueIdentifier = task.getUserId().udid;

            // Polls twice a second until an identifier appears. The loop also falls back to the
            // device id when a stored UserId has a null udid.
            while (uniqueIdentifier == null) {

                try {
                    Thread.sleep(500);
                } catch (Throwable e) {

                }

                if (task.getUserId() == null || task.getUserId().udid == null)
                    uniqueIdentifier = DeviceRegistry.getDeviceId();
                else
                    uniqueIdentifier = task.getUserId().udid;
            }

            String appId;              {
            // appId holds the base URL that the query parameters are appended to.
            appId = App.getInstance().getCurrentAppState().getConfig().getAppIdUrl();
        }

            String p4pSsoId;

            if (task.getUserId() == null)
                p4pSsoId = null;
            else
                p4pSsoId = task.getUserId().p4pSsoId;

            // With no push provider, push_enabled is sent as 0.
            boolean isEnabled = App.getInstance().getPushProvider() != null && App.getInstance().getPushProvider().isPushEnabled();

            //
            // Build request
            //
            Uri.Builder urlBuilder = Uri.parse(appId).buildUpon();
            // With udid "abc", no SSO id and push on, the query becomes udid=abc&push_enabled=1.
            urlBuilder.appendQueryParameter("udid", uniqueIdentifier);
            if (p4pSsoId != null)
                urlBuilder.appendQueryParameter("p4pssoId", p4pSsoId);
            urlBuilder.appendQueryParameter("push_enabled", Integer.toString((isEnabled) ? 1 : 0));

            Uri url = urlBuilder.build();

            DeviceRegistry.SsoResponse result = new DeviceRegistry.SsoResponse();
            P4PHttp.RequestBuilder request = App.getInstance().getPushSettings().getDefaultRequest(url);
            request.setProcessor(result);
            request.execute();

            // Nothing is saved on failure; the retry runs on the IO executor.
            if (!result.isSuccess()) {
                App.getInstance().getIoExecutor().schedule(this, 120, TimeUnit.SECONDS);
                return;
            }


            //
            // Save server time
            //

            String serverTime = result.responseJson.optString("currentDate");

            // optString yields an empty string when currentDate is absent, so the save is skipped.
            if (!serverTime.isEmpty()) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The text is read as Berlin local time, and getTime gives epoch milliseconds. A
                // parse error aborts the run before any id is saved.
                dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

                Date date = dateFormat.parse(serverTime);
                long seconds = date.getTime();

                App.getInstance().getPrefs().edit()
                        .putLong("currServerTime", seconds)
                        .commit();
            }

            //
            // Save id
            //
            if (!result.isOk()) return;

            // Success without OK has already returned. A reset response saves the id and then
            // requests the reset-flag URL.
            if (result.isReset()) {

                saveResponse(uniqueIdentifier, result);
                String url2 = App.getInstance().getCurrentAppState().getConfig().getSetResetFlagUrl();

                App.getInstance().getPushSettings().getDefaultRequestByString(url2).execute();
            } else if (result.isNew())
                saveResponse(uniqueIdentifier, result);
            else {

                // Every remaining branch ends in saveResponse, so any OK response replaces the
                // stored id.
                if (task.getUserId() == null)
                    saveResponse(uniqueIdentifier, result);
                else {
                    if (!result.appId.equals(task.getUserId().appId)) {

                    }
                    saveResponse(uniqueIdentifier, result);
                }
            }
        } catch (Throwable e) {
        }
    }

}
