/*
 * Confirms receipt of one push message by posting its track id, together with the application id
 * and the device udid, to the push server. The task queue calls canRun first, which reads the
 * server URL and the ids into fields and checks connectivity. It then calls execute, which posts
 * those fields and reads the reply; execute relies on canRun having filled them. Equality rests
 * only on the track id.
 */
package app.push;

import android.text.TextUtils;

import app.tracking.TrackingManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushConfirmTask extends PushTask
{
    protected String baseUrl;
    protected String trackId;
    protected String udid;
    protected String applicationId;

    public PushConfirmTask(String trackId)
    {
        this.trackId = trackId;
    }

    @Override
    public boolean canRun()
    {
        // With tracking disabled the task reports itself runnable, and execute then reports
        // success without sending anything, so the task leaves the queue.
        if (TrackingManager.getInstance().isTrackingDisabled()) return true;

        try {
            baseUrl = PushManager.getInstance().getServerUrl();
            applicationId = App.getInstance().getAppConfig().getApplicationId();
            udid = App.getInstance().getAnalyticsConfig().getUdid();
            AppState state = App.getInstance().getCurrentAppState();
            // Any failure while reading configuration, such as a missing app state, lands in the
            // catch and returns false, which keeps the task waiting in the queue.
            return App.getInstance().getNetworkPolicy().isConnected() &&
                    state != null &&
                    !TextUtils.isEmpty(baseUrl) &&
                    !TextUtils.isEmpty(applicationId) &&
                    !TextUtils.isEmpty(udid);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean execute()
    {
        if (TrackingManager.getInstance().isTrackingDisabled()) return true;

        try {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params.put("trackId", trackId);

            P4PHttp.RequestBuilder request =
                App.getInstance().getPushSettings().postDefaultRequest(baseUrl + "/msg/pushmsg/confirm");
            request.addFormFields(params);
            P4PHttp.Response res = request.execute();

            // Only a 200 response whose body is a JSON array, with a status in its first element,
            // can succeed. Both OK and ERROR count as finished, so a task answered with ERROR is
            // not retried. Any other status, or a parse failure, returns false.
            if (res.isOk() && res.getStatusCode() == 200) {
                String body = res.getBody();
                JSONArray array = new JSONArray(body);
                JSONObject object = array.getJSONObject(0);
                String status = object.getString("status");

                if (status.equalsIgnoreCase("OK")) return true;
                if (status.equalsIgnoreCase("ERROR")) return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || PushConfirmTask.class != o.getClass()) return false;

        PushConfirmTask task = (PushConfirmTask) o;
        // Two tasks whose track ids are both null are equal, and hashCode gives 0 for them.
        return (trackId != null ? trackId.equals(task.trackId) : task.trackId == null);
    }

    @Override
    public int hashCode()
    {
        int result = (trackId != null ? trackId.hashCode() : 0);
        return result;
    }
}
