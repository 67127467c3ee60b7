/*
 * Drives app startup loading: fetches the app configuration, then the data sources that depend on
 * it, and reports the results to subclass hooks; it also shows hello and in-app message dialogs
 * when those events arrive. onAppCreated picks a fast init from cache through FastInitTask when
 * appData has a cache, otherwise startFullInit requests a fresh load. Both paths lead to onEvent.
 * When appData arrives in a usable state, the config is applied, an update dialog may be shown on
 * full init, billing mappings are set and onConfigLoaded runs, where sources are queued with
 * scheduleLoad. Each finished source moves to cachedItems or optionalItems, and when none are left
 * onLoadComplete receives the config and both lists. The fastInit flag is shared by both init
 * tasks and by onEvent.
 */
package app.loader;

import android.os.Bundle;

import app.edit.DialogFactory;
import app.ui.dialog.HelloMessageDialog;
import app.magazine.group.AppConfig;
import app.magazine.group.HelloMessages;
import app.magazine.group.MinVersionCheck;
import app.magazine.group.UserIssuesUpdatedEvent;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class AppLoader extends BaseAppLoader implements EventListener {

    /**
     * Created in onAppCreated; onEvent recognizes its load events by comparing object identity.
     */
    protected P4PDataSource<AppConfig> appData;

    /**
     * Built for each session in onSessionStarted and deactivated in onAppDestroyed.
     */
    protected UserIssuesUpdatedEvent userIssuesUpdatedEvent;

    /**
     * Set by the init tasks; onInitDone logs it followed by the milliseconds since startTime, for
     * example "FullInit-<ms> done in 842".
     */
    protected String initLog = "";
    protected long startTime;
    protected AppConfig appConfig = null;
    /**
     * True while loading from cache; set false by a full init or when a cached config cannot be
     * used.
     */
    boolean fastInit = true;

    /**
     * Sources queued by scheduleLoad that have not reached a final state; onLoadComplete fires
     * when this list is empty.
     */
    private List<P4PDataSource> loadingItems = new ArrayList<>();
    /**
     * Sources that loaded, or were reused from previousItems, in this round.
     */
    private List<P4PDataSource> cachedItems = new ArrayList<>();
    /**
     * Sources that ended in a state treated as fallback.
     */
    private List<P4PDataSource> optionalItems = new ArrayList<>();
    /**
     * cachedItems of the last round, which scheduleLoad checks so a source that is still fresh is
     * not loaded again.
     */
    private List<P4PDataSource> previousItems = new ArrayList<>();


    /**
     * All four event ids are routed to onEvent.
     */
    public AppLoader() {

        EventPoster.register("evP4PDataSourceLoaded", this);
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        EventPoster.register("evHelloMessagesUpdated", this);
        EventPoster.register("evInappMessagesUpdated", this);

    }

    @Override
    public void onAppCreated() {
        App.logInfo("P4PLib2", "onAppCreated");
        // URL is the server URL with the app id appended; the cache date is the app's current
        // date.
        appData = new P4PDataSource<>("p4pAppData", getServerUrl() + App.getInstance().getAppConfig().getAppId(), App.getInstance().getCurrentDate());
        if (appData.hasCache()) {
            // The timestamp in the id labels this init in the log written by onInitDone.
            String fastInitId = new StringBuilder("FastInit-").append(System.currentTimeMillis()).toString();
            FastInitTask task = new FastInitTask(this, fastInitId);
            App.getInstance().getIoExecutor().execute(task);
        } else {
            startFullInit();
        }
    }

    @Override
    public final boolean onEvent(String evId, Object data) {
        // A full init is retried only after a cache fallback set fromCache in loadFromCache and
        // the network is no longer NONE.
        if (evId.equals("evNetworkMonitorStatusUpdate")) {
            //network monitor update
            NetworkPolicy.NetworkType networkType = (NetworkPolicy.NetworkType) data;
            if (fromCache) {
                if (networkType != NetworkPolicy.NetworkType.NONE) {
                    App.logInfo("P4PLib2", new StringBuilder("onNetworkStateChanged( to ").append(NetworkPolicy.typeName(networkType)).append(" )->startFullInit").toString());
                    startFullInit();
                }
            }
        } else if (data == appData) {//config loaded
            // every state other than 3 and 4 means the config could not be loaded
            if (appData.getState() != 3 && appData.getState() != 4) {
                // With no state from an earlier init and not in fast init, there is nothing to
                // fall back on: the dialog's OK leads to CloseAction, which asks the app to exit.
                if (getState() == null && !fastInit) {

                    String noConn = App.getInstance().getString(R.string.errorLoadingAppNoNetwork);
                    String ok = App.getInstance().getString(R.string.OK);
                    App.logInfo("P4PLib2", "unableToLoadWithoutConnectionState");

                    DialogFactory df = App.getInstance().getJsonParser();
                    DialogFactory.DialogBuilder d = df.new DialogBuilder(noConn);

                    d.setPositiveButtonText(ok, new CloseAction(this));
                    d.show();
                    return false;
                }

                // A failed cached config switches to full init and asks for a fresh instance; that
                // result comes back here with fastInit false.
                if (fastInit) {
                    fastInit = false;
                    appData.requestLoadNewInstance(true);
                } else {

                    // A full init failed but an earlier state exists: the user is told the app
                    // runs from cache, and fromCache makes a network change trigger a retry.
                    loadFromCache(App.getInstance().getString(R.string.appLoadedFromCache), App.getInstance().getString(R.string.OK));

                }

            } else {
                // States 3 and 4: the config is usable.
                appConfig = appData.getData();
                loadingItems.clear();
                optionalItems.clear();
                // The last round's cached sources become previousItems for reuse by scheduleLoad;
                // the move only happens when there are some, so an empty round does not wipe older
                // entries.
                if (cachedItems.size() > 0) {
                    previousItems.clear();
                    previousItems.addAll(cachedItems);
                    cachedItems.clear();
                }

                // The version check runs only on full init, so a start from cache is not held up
                // by it.
                if (!fastInit) {
                    //check update

                    MinVersionCheck versionCheck = new MinVersionCheck(appConfig);
                    String appVersion = App.getInstance().getAnalyticsConfig().getAppName();
                    boolean updateRequired = versionCheck.isUpdateRequired(appVersion);

                    if (updateRequired || !appVersion.startsWith(App.getInstance().getAppConfig().getBaseUrl())) {
                        String updateText = appConfig.getUpdateText();
                        String openAppStore = appConfig.getAndroidStoreLink();
                        String updateMsgOKBtnLabel = App.getInstance().getString(R.string.OK);

                        //showUpdateNeededPopup
                        DialogFactory df = App.getInstance().getJsonParser();
                        DialogFactory.DialogBuilder d = df.new DialogBuilder(updateText);

                        d.setCancelable(true);

                        // OK opens the store link and then requests exit; returning false stops
                        // the load here.
                        d.setPositiveButtonText(updateMsgOKBtnLabel, new OpenLinkAction(this, openAppStore));
                        d.show();
                        return false;
                    }

                }

                //activateInAppBilling
                if (appConfig != null) {

                    // The subscription dictionary is loaded only when non-empty, while the product
                    // mapping is applied whenever it is present.
                    String subsDict = appConfig.getParameters().optString("googleSubsConfig", null);
                    if (subsDict != null && subsDict.length() > 0) {
                        PayLibBase.loadDictionary(subsDict);

                    }
                    String prodMap = appConfig.getParameters().optString("gpProductMapping", null);

                    if(prodMap != null)
                        PayLibBase.setSkuMapping(prodMap);
                }
                // onConfigLoaded is where sources are queued; if none are, loading completes at
                // once on this thread.
                onConfigLoaded(appConfig);

                if (loadingItems.isEmpty()) {
                    onLoadComplete(appConfig, cachedItems, optionalItems);
                }
            }

        } else if (data instanceof P4PDataSource && loadingItems.contains(data)) {//data source loaded

            // Only sources still in loadingItems are handled; events for others are ignored.
            P4PDataSource p4PDataSource = (P4PDataSource) data;
            // zero-based index of the load state
            if (fastInit) {

                // Shifted states 2 and 3 (raw states 3 and 4, the same usable states as for
                // appData) go to cachedItems, and shifted 4 and 5 go to optionalItems; any other
                // state leaves the source in loadingItems.
                switch (p4PDataSource.getState() - 1) {
                    case 2:
                    case 3:
                        cachedItems.add(p4PDataSource);
                        loadingItems.remove(p4PDataSource);
                        break;
                    case 4:
                    case 5:
                        optionalItems.add(p4PDataSource);
                        loadingItems.remove(p4PDataSource);
                        break;
                }

            } else {
                switch (p4PDataSource.getState() - 1) {
                    case 2:
                    case 3:
                        cachedItems.add(p4PDataSource);
                        loadingItems.remove(p4PDataSource);
                        break;
                    // On full init a source in raw state 5 is retried and stays in loadingItems: a
                    // fresh instance is requested while fewer than 2 attempts were made, otherwise
                    // it is loaded on the scheduled executor. Only raw state 6 makes it optional.
                    case 4:

                        if(p4PDataSource.getAttemptCount() < 2)
                            p4PDataSource.requestLoadNewInstance(true);
                        else
                            p4PDataSource.loadWithNewInstance(App.getInstance().getScheduledExecutor());
                        break;
                    case 5:
                        optionalItems.add(p4PDataSource);
                        loadingItems.remove(p4PDataSource);
                        break;
                }
            }
            if (loadingItems.isEmpty()) {
                // onLoadComplete is handed to the IO executor instead of running inside the event
                // callback.
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        onLoadComplete(appConfig, cachedItems, optionalItems);
                    }
                });

            }

        }else if(evId.equalsIgnoreCase("evHelloMessagesUpdated")){//open Dialog with Hello-Message-Content
            // Skipped when there is no activity to show it on or a hello popup is already open.
            if((App.getInstance().getCurrentActivity() == null) || App.getInstance().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("helloPopup") != null){
                return true;
            }

            Bundle arguments = new Bundle();
            HelloMessages helloMessages = (HelloMessages)data;

            HelloMessages.Product helloProduct = helloMessages.findProduct(null);
            HelloMessages.Product updateMsgProduct = helloMessages.findProduct(null);
            HelloMessages.Product eolMsgProduct = helloMessages.findProduct(null);

            // Set when any of the three messages has non-empty text; each message that is added is
            // also refreshed.
            boolean helloProductAdded = false;
            if(helloProduct != null && helloProduct.isAvailable()){
                String helloMsgString = helloProduct.getChecksumText();
                if(helloMsgString != null && helloMsgString.length() > 0){
                    arguments.putString("helloMessageString", helloMsgString);
                    helloProduct.refresh();
                    helloProductAdded = true;
                }
            }
            if (updateMsgProduct != null && updateMsgProduct.isAvailable()){
                String updateMsgString = updateMsgProduct.getChecksumText();
                if(updateMsgString != null && updateMsgString.length() > 0){
                    arguments.putString("updateMessageString", updateMsgString);
                    updateMsgProduct.refresh();
                    helloProductAdded = true;
                }
            }

            if (eolMsgProduct != null && eolMsgProduct.isAvailable()) {
                String eolMsgString = eolMsgProduct.getChecksumText();
                if(eolMsgString != null && eolMsgString.length() > 0){
                    arguments.putString("eolMessageString", eolMsgString);
                    eolMsgProduct.refresh();
                    helloProductAdded = true;
                }
            }

            if(helloProductAdded) {
                arguments.putInt("dialogLayoutResId", R.layout.hello_message_dialog);
                arguments.putBoolean("shouldDialogBeFullScreen", false);
                arguments.putBoolean("shouldOpenExternalBrowser", false);

                HelloMessageDialog dialog = new HelloMessageDialog();
                dialog.setArguments(arguments);
                // The tag matches the check above, so a second event does not open a second popup.
                dialog.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(), "helloPopup");
            }
        } else if(evId.equalsIgnoreCase("evInappMessagesUpdated")){//open Dialog with Inapp-Message-Content
            // Same guard as for hello messages, using the inappPopup tag.
            if(App.getInstance().getCurrentActivity() == null || App.getInstance().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("inappPopup") != null){
                return true;
            }
            InappMessageManager inapp = (InappMessageManager)data;
            ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) inapp.getPendingMessages();
            // Only a non-empty list is passed on; showInappMessages does nothing here unless
            // overridden.
            if(pendingMessages.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("pendingMessages", pendingMessages);
                showInappMessages(bundle);
            }
        }

        // Every path returns true except the two that show a blocking dialog and return false.
        return true;

    }


    /**
     * Hook called with the loaded config before completion is checked; this is where scheduleLoad
     * is called.
     */
    protected void onConfigLoaded(AppConfig appConfig) {
    }

    /**
     * Receives the loader's own cachedItems and optionalItems lists, which the next load round
     * moves and clears.
     */
    protected void onLoadComplete(AppConfig cfg, List<P4PDataSource> cachedAssets, List<P4PDataSource> fallbackAssets) {

    }


    @Override
    public void onAppDestroyed() {
        // Without onSessionStarted having run, userIssuesUpdatedEvent is null here and nothing is
        // deactivated.
        if (userIssuesUpdatedEvent != null) {
            userIssuesUpdatedEvent.deactivate();
        }
        userIssuesUpdatedEvent = null;
    }

    @Override
    public void onSessionStarted() {

        // With a state from an earlier init, each new session reloads through a full init; without
        // one, nothing is started here.
        if (state == null) {
            App.logInfo("P4PLib2", "onAppSessionStarted->no state");
        } else {
            startFullInit();
        }
        // A new watcher is made for each session.
        userIssuesUpdatedEvent = new UserIssuesUpdatedEvent();
    }

    @Override
    public void onSessionEnded() {
        // The template watcher made in onSessionStarted lives for one session.
        onAppDestroyed();
    }

    /**
     * Looks up a source with the same key in previousItems and removes it; if its cache date is
     * not before cacheDate it is reused without loading. Example: an equal date means reuse, an
     * older date means a new source is created and loaded.
     */
    protected void scheduleLoad(String key, P4PDataSource.P4PDataHandler handler, String url, Date cacheDate) {
        for (Iterator<P4PDataSource> it = previousItems.iterator(); it.hasNext(); ) {
            P4PDataSource dataSource = it.next();
            if (dataSource.getKey().equals(key)) {
                it.remove();
                if (!dataSource.getCacheDate().before(cacheDate)) {
                    cachedItems.add(dataSource);
                    return;
                }
            }
        }

        P4PDataSource dataSource = new P4PDataSource(key, url, cacheDate);
        loadingItems.add(dataSource);
        if (fastInit) {
            // Fast init loads on the executor, from cache; full init requests a load with the flag
            // true.
            dataSource.load(handler, getExecutor());
        } else {
            dataSource.requestLoad(handler, true);
        }
    }

    protected ScheduledExecutorService getExecutor() {
        return App.getInstance().getIoExecutor();
    }

    protected boolean isFastInit() {
        return fastInit;
    }

    /**
     * Stores the finished state, posts it and logs the elapsed time; after a full init the in-app
     * message config, if there is one, is updated too.
     */
    protected void onInitDone(AppState state) {
        this.state = state;
        EventPoster.post("evAppInitDone", state);
        App.logInfo("P4PLib2", initLog + (System.currentTimeMillis() - startTime));

        if(!fastInit){
            AppState appState = getState();
            if(appState.getConfig().getInAppMsgConfig() != null)
                appState.getConfig().getInAppMsgConfig().update();
        }

    }

    /**
     * fullInitId is fixed when the task is scheduled. The task clears fastInit before requesting
     * the load, so onEvent handles the result as a full init.
     */
    protected void startFullInit() {
        String fullInitId = new StringBuilder("FullInit-").append(System.currentTimeMillis()).toString();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                fastInit = false;
                startTime = System.currentTimeMillis();
                initLog = new StringBuilder().append(fullInitId).append(" done in ").toString();
                appData.requestLoad(new AppConfig(), true);
            }
        };
        App.getInstance().getIoExecutor().execute(task);
    }

    protected void showInappMessages(Bundle bundle) {
    }

}
