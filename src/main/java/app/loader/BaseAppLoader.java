/*
 * Base for app loaders: holds the AppState of the last completed init and the cache-fallback flag,
 * declares the lifecycle hooks the app calls, and supplies URL helpers and the dialog shown when
 * running from cache.
 */
package app.loader;

import app.edit.DialogFactory;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAppLoader {

    /**
     * Null until an init completes; AppLoader.onInitDone sets it.
     */
    protected AppState state;

    /**
     * Set by loadFromCache and cleared by resetCacheFlag; AppLoader reads it to retry a full init
     * when the network returns.
     */
    protected boolean fromCache = false;

    private AtomicBoolean starting = new AtomicBoolean(false);


    public BaseAppLoader() {
    }


    public abstract void onAppCreated();

    public abstract void onAppDestroyed();

    public abstract void onSessionStarted();

    public abstract void onSessionEnded();


    public synchronized AppState getState() {
        return state;
    }

    public String getServerUrl(){
        // AppLoader appends the app id to this value to build the config URL.
        return App.getInstance().getAppConfig().getSetResetFlagUrl();
    }

    /**
     * Root of the server's published files, from the server_base_url setting, without a trailing
     * slash, since the paths appended to it start with one.
     */
    public String getBaseUrl(){
        String base = App.getInstance().getString(R.string.server_base_url);
        // Example: "host/files/" becomes "host/files", while "host/files" is returned as it is.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    protected void resetCacheFlag() {
        fromCache = false;
    }

    protected void loadFromCache(String text, String ok){

        App.logInfo("P4PLib2", "appLoadedFromCacheState");

        DialogFactory df = App.getInstance().getJsonParser();
        DialogFactory.DialogBuilder d = df.new DialogBuilder(text);

        // A null action makes OK only close the dialog.
        d.setPositiveButtonText(ok, null);

        d.show();

        // Set after the dialog is shown.
        fromCache = true;

    }
}
