/*
 * Queues push-related tasks and runs them on the app's scheduled executor, and also fetches or
 * updates the device's push channel settings. handleNotificationIntent turns an opened
 * notification into a PushConfirmTask. enqueue adds it to a shared deque and starts a flush at
 * most every two seconds, and QueueFlusher hands each runnable task to a RetryTask while putting
 * the rest back. A flush also runs when evAppInitDone is posted. Channel settings go through a
 * ChannelRequest, which sends an async HTTP request and reports back through a weakly held
 * callback when the matching completion event arrives.
 */
package app.push;

import android.content.Intent;

import com.obnomex.baseapp.account.PushNotificationsFragment;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.gui.Refreshable;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager implements EventListener
{
    private static PushManager instance;
    protected long lastFlushTime = 0;
    protected boolean flushScheduled = false;
    /**
     * Track ids that have already been queued. Ids are only ever added, so a given track id is
     * queued at most once for the life of this object.
     */
    protected HashSet<String> pendingTrackIds = new HashSet<String>();
    protected ChannelRequest activeChannelRequest = null;
    protected ScheduledExecutorService executor;
    /**
     * Tasks are pushed onto the front and taken from the front, so the newest task is handled
     * first.
     */
    protected Deque<PushTask> pendingTasks;

    protected PushManager()
    {
        // The registration happens here, so getInstance must first be called before evAppInitDone
        // is posted for that event to start a flush.
        this.executor = App.getInstance().getScheduledExecutor();
        this.pendingTasks = new ArrayDeque<PushTask>();
        EventPoster.register("evAppInitDone", this);
    }

    public static PushManager getInstance()
    {
        if(instance == null) instance = new PushManager();
        return instance;
    }

    protected synchronized void enqueue(PushTask task)
    {
        pendingTasks.push(task);

        // flush the queue at most every two seconds
        long now = System.currentTimeMillis();
        // A flush runs at once only if more than 2000 ms have passed since the last one. Example:
        // with a flush at t=0, an enqueue at t=1500 schedules one delayed flush for t=2000.
        if ((now - lastFlushTime) > 2000L) {
            lastFlushTime = System.currentTimeMillis();
            executor.execute(new QueueFlusher());
        } else if (!flushScheduled) {
            flushScheduled = true;
            executor.schedule(new QueueFlusher(), 2000L - (now - lastFlushTime), TimeUnit.MILLISECONDS);
        }
    }

    public String getServerUrl()
    {
        try {
            // Any exception along this chain, such as there being no current app state, yields
            // null.
            return App.getInstance().getCurrentAppState().getConfig().getPushServerUrl();
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public boolean onEvent(String eventName, Object param)
    {
        if (eventName.equals("evAppInitDone")) {
            executor.execute(new QueueFlusher());
            return true;
        }
        return false;
    }

    public void requestChannels(ChannelCallback callback, Refreshable listener)
    {
        // If fetch or the enableToggle cast throws, the callback fires at once with no channel
        // result and the field is cleared.
        activeChannelRequest = new ChannelRequest(callback, listener);
        try {
            activeChannelRequest.fetch();
            ((PushNotificationsFragment)listener).enableToggle();
        } catch (Throwable e) {
            activeChannelRequest.notifyCallback();
            activeChannelRequest = null;
        }
    }

    public boolean handleNotificationIntent(Intent intent)
    {
        if (intent == null) return false;

        try {
            if (!intent.hasExtra("extraNotificationAction")) {
                return false;
            }

            String action = intent.getStringExtra("extraNotificationAction");
            if (action == null) return false;

            JSONObject msgObj = new JSONObject(action);
            // optString with a null fallback gives null when the JSON has no trackId; such an
            // intent is still reported as handled.
            String trackId = msgObj.optString("trackId", null);

            if (trackId != null) {
                if (!pendingTrackIds.contains(trackId)) {
                    pendingTrackIds.add(trackId);
                    enqueue(new PushConfirmTask(trackId));
                }
            }
            return true;
        } catch (Throwable e) {
        }
        // Returns false when the action extra is not valid JSON, because the parse error lands in
        // this catch.
        return false;
    }

    public static interface ChannelCallback
    {
        public void onChannelsLoaded(ChannelRequest request);
    }

    public static class ChannelRequest implements EventListener
    {
        /**
         * Held weakly so that a request does not keep the callback or listener alive; once either
         * one is collected, completion events are ignored.
         */
        protected WeakReference<ChannelCallback> callback;
        protected WeakReference<Refreshable> listener;
        /**
         * onEvent compares these by reference with the event parameter to tell which request
         * finished.
         */
        protected volatile P4PHttp.Request fetchRequest, updateRequest;
        /**
         * settings collects the values to send; channelsResult holds the last parsed server reply
         * and stays null until a reply parses.
         */
        protected JSONObject settings, channelsResult;

        protected ChannelRequest(ChannelCallback callback, Refreshable listener)
        {
            this.callback = new WeakReference<ChannelCallback>(callback);
            this.listener = new WeakReference<Refreshable>(listener);
            EventPoster.register("P4PHttp_asyncReqDone", this);
            this.settings = new JSONObject();
        }

        public ChannelRequest setInApp(boolean value)
        {
            try {
                // Stored as 1 or 0 in settings, which send serializes into the channels form
                // field.
                settings.put("inapp", value ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public int getInAppFlag()
        {
            // -1 means either that no reply has been parsed yet or that the reply has no inapp
            // key.
            if (channelsResult == null) return -1;
            return channelsResult.optInt("inapp", -1);
        }

        public void fetch()
        {
            String udid = App.getInstance().getAnalyticsConfig().getUdid();
            String pushServer = PushManager.getInstance().getServerUrl();
            String url = pushServer + "/channels?udid=" + udid;

            P4PHttp.RequestBuilder builder = App.getInstance().getPushSettings().getDefaultRequestByString(url);
            builder.useStringProcessor();
            fetchRequest = builder.buildRequest();
            // Returns at once; the result arrives through onEvent when P4PHttp_asyncReqDone is
            // posted with this request as its parameter.
            fetchRequest.sendAsync();
        }

        public void send(ChannelCallback callback, Refreshable listener)
        {
            String udid = App.getInstance().getAnalyticsConfig().getUdid();
            String applicationId = App.getInstance().getAppConfig().getApplicationId();
            String channels = settings.toString();
            String pushServer = PushManager.getInstance().getServerUrl();
            String url = pushServer + "/channels";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("udid", udid);
            params.put("application_id", applicationId);
            params.put("channels", channels);

            // Rebinding the weak references lets a different callback and listener receive the
            // outcome of this update.
            this.callback = new WeakReference<ChannelCallback>(callback);
            this.listener = new WeakReference<Refreshable>(listener);

            P4PHttp.RequestBuilder builder = App.getInstance().getPushSettings().postDefaultRequest(url);
            builder.addFormFields(params);
            builder.useStringProcessor();
            updateRequest = builder.buildRequest();
            updateRequest.sendAsync();
            ((PushNotificationsFragment)listener).enableToggle();
        }

        @Override
        public boolean onEvent(String eventName, Object param)
        {
            ChannelCallback callback = this.callback.get();
            Refreshable listener = this.listener.get();

            boolean isOk = (callback != null && listener != null);
            // The parameter is matched by reference. A completion event for an unrelated request
            // matches neither branch, and onEvent still returns true as long as both references
            // are alive.
            if (isOk && param == fetchRequest) {
                // Finishing a fetch clears updateRequest, and finishing an update clears
                // fetchRequest, so a completion for the other request that arrives afterwards is
                // ignored.
                updateRequest = null;
                if (listener != null) listener.onRefresh();

                P4PHttp.Response res = fetchRequest.getLastResponse();
                if (res.isOk()) {
                    try {
                        String body = res.getBody();
                        // A body that is not a JSON object leaves the previous channelsResult in
                        // place, but the callback is still notified, as it is for a failed
                        // response.
                        channelsResult = new JSONObject(body);
                        notifyCallback();
                    } catch (Throwable e) {
                        notifyCallback();
                    }
                } else {
                    notifyCallback();
                }
            } else if (isOk && param == updateRequest) {
                fetchRequest = null;
                if (listener != null) listener.onRefresh();

                P4PHttp.Response res = updateRequest.getLastResponse();
                if (res.isOk()) {
                    try {
                        String body = res.getBody();
                        channelsResult = new JSONObject(body);
                        notifyCallback();
                    } catch (Throwable e) {
                        notifyCallback();
                    }
                } else {
                    notifyCallback();
                }
            }
            return isOk;
        }

        protected void notifyCallback()
        {
            ChannelCallback callback = this.callback.get();
            if (callback != null) callback.onChannelsLoaded(this);
        }
    }

    protected class RetryTask implements Runnable
    {
        PushTask task;

        RetryTask(PushTask task)
        {
            this.task = task;
        }

        @Override
        public void run()
        {
            try {
                if (!task.execute()) {
                    // With the default of one attempt, the decrement reaches 0 and a failed task
                    // is dropped. A task that starts with 3 attempts is re-enqueued after its
                    // first two failures only.
                    if ((--task.attempts) > 0) enqueue(task);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected class QueueFlusher implements Runnable
    {
        @Override
        public void run()
        {
            Deque<PushTask> tasks;

            try {
                // Swapping in a fresh deque under the lock lets enqueue keep adding tasks while
                // this flush runs outside the lock.
                synchronized (PushManager.this) {
                    flushScheduled = false;
                    lastFlushTime = System.currentTimeMillis();
                    tasks = pendingTasks;
                    pendingTasks = new ArrayDeque<PushTask>();
                }

                PushTask task = (tasks.isEmpty() ? null : tasks.pollFirst());
                while (task != null) {
                    if (task.canRun()) {
                        // Each runnable task runs separately on the executor, so a slow request
                        // does not hold up the rest of the flush.
                        executor.execute(new RetryTask(task));
                    } else {
                        synchronized (PushManager.this) {
                            // A task that cannot run yet goes into the new deque and waits there
                            // until a later enqueue or evAppInitDone starts another flush.
                            pendingTasks.push(task);
                        }
                    }
                    task = (tasks.isEmpty() ? null : tasks.pollFirst());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
