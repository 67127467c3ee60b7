/*
 * App loader that shows optional in-app messages, sets up the PDF reader, and turns loaded data
 * into a new AppState. When the config arrives, onConfigLoaded schedules the PDF places download
 * and hands the config to tracking. onLoadComplete then runs on the loader's executor and builds
 * the new state. A fast init publishes that state and goes straight on to a full init. A full init
 * also saves option data and settles the cache flag. setShowInAppMessage gates the dialog path and
 * starts false.
 */
package com.obnomex.baseapp.policy;

import android.os.Bundle;

import app.magazine.group.AppConfig;
import app.magazine.group.PdfPlaces;
import app.loader.AppLoader;
import app.ui.dialog.InAppMessageDialog;

import com.obnomex.baseapp.CloneApp;
import com.obnomex.baseapp.MPReaderActivity;
import com.obnomex.baseapp.TrackingEventHandler;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.pdf.PdfReader;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.List;

public class DataLoadPolicy extends AppLoader {

    public static final String LOG_TAG = "b";
    /**
     * Stays false until setShowInAppMessage(true), so showInappMessages does nothing by default.
     */
    private boolean showInAppMessage = false;
    public void setShowInAppMessage(boolean show){
        showInAppMessage = show;
    }


    @Override
    public void showInappMessages(Bundle bundle) {
        if(showInAppMessage){
            // The incoming bundle is filled in place and becomes the dialog's arguments, so the
            // caller's bundle gains these three keys.
            bundle.putInt("dialogLayoutResId", R.layout.dialog_inapp_message);
            bundle.putBoolean("shouldDialogBeFullScreen", true);
            bundle.putBoolean("shouldOpenExternalBrowser", false);
            InAppMessageDialog messageDialog = new InAppMessageDialog();
            messageDialog.setArguments(bundle);
            // Needs a current activity; the dialog is shown through its fragment manager under the
            // tag "inappPopup".
            messageDialog.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(),"inappPopup");
        }
    }

    @Override
    public void onAppCreated() {
        super.onAppCreated();
        // Runs after the superclass startup so the reader is registered with MPReaderActivity as
        // its activity.
        new PdfReader.PdfReaderInitializer(CloneApp.getInstance2(), MPReaderActivity.class).apply();

    }

    @Override
    protected void onConfigLoaded(final AppConfig config) {
        // The update date goes along with the zip URL, presumably so the loader can judge whether
        // the stored copy is current.
        scheduleLoad("p4pPdfPlaces", new PdfPlaces(), config.getPubPdfPlacesZipUrl(), config.getPdfPlacesUpdateDate());
        TrackingEventHandler.INSTANCE.applyConfig(config);
    }

    @Override
    protected void onLoadComplete(final AppConfig config, final List<P4PDataSource> items, final List<P4PDataSource> cacheItems) {
        // The whole state build runs off the calling thread on the loader's executor.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // create app state to hold new data
                AppState.Builder builder = new AppState.Builder();
                builder.withConfig(config);
                builder.withModules(items);
                // mergeFrom brings in the previous state, so fields not set from this load carry
                // over from it.
                builder.mergeFrom(getState());

                AppState newState = builder.build();
                onInitDone(newState);

                // The kiosk model is replaced with one wrapping the new state, right after
                // onInitDone receives that state.
                KioskModel.setInstance(new KioskModel(newState));

                if (isFastInit()) {
                    App.logInfo(LOG_TAG, new StringBuilder("Fast init data: ").append(appData.toString()).append(", ").append(items.toString()).toString());
                    // A fast load only publishes the state and then starts the full load; saving
                    // and the cache handling happen on that later full pass.
                    startFullInit();
                } else {
                    App.logInfo(LOG_TAG, new StringBuilder("Full init data: ").append(appData.toString()).append(", ").append(items.toString()).toString());

                    // save PDFs
                    if (appData.getState() == 3) {
                        appData.saveOptionData(App.getInstance().getScheduledExecutor());
                    }

                    for (int i = 0; i < items.size(); i++) {
                        P4PDataSource item = items.get(i);

                        // Only items with state 3 save their option data, on the app's scheduled
                        // executor, as done for appData above.
                        if (item.getState() == 3) {
                            item.saveOptionData(App.getInstance().getScheduledExecutor());
                        }
                    }

                    // A non-empty cache list means some data came from cache, so the user sees the
                    // loaded-from-cache message; otherwise the cache flag is reset.
                    if (cacheItems.size() > 0) {
                        loadFromCache(App.getInstance().getString(R.string.appLoadedFromCache), App.getInstance().getString(R.string.OK));
                    } else {
                        resetCacheFlag();
                    }
                }
            }
        });
    }
}
