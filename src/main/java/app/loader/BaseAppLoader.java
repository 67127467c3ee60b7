package app.loader;

import app.edit.DialogFactory;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAppLoader {

    protected AppState state;

    protected boolean fromCache = false;

    private AtomicBoolean starting = new AtomicBoolean(false);


    public BaseAppLoader() {
    }


    public abstract void onAppCreated();

    public abstract void onAppDestroyed();

    public abstract void onSessionStarted();


    public synchronized AppState getState() {
        return state;
    }

    public String getServerUrl(){
        return App.getInstance().getAppConfig().getSetResetFlagUrl();
    }

    protected void resetCacheFlag() {
        fromCache = false;
    }

    protected void loadFromCache(String text, String ok){

        App.logInfo("P4PLib2", "appLoadedFromCacheState");

        DialogFactory df = App.getInstance().getJsonParser();
        DialogFactory.DialogBuilder d = df.new DialogBuilder(text);

        d.setPositiveButtonText(ok, null);

        d.show();

        // Stays true until resetCacheFlag; while it is true, AppLoader restarts full init when the
        // network changes to any type other than NONE.
        fromCache = true;

    }
}
