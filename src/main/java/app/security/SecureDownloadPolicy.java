package app.security;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

public abstract class SecureDownloadPolicy {

    /**
     * True only when the settings property secureDownload is exactly "1". Missing state, settings
     * or properties give false.
     */
    public boolean isSecureDownload() {

        AppState as = App.getInstance().getCurrentAppState();

        return as != null && as.getSettings() != null &&
                as.getSettings().getProperties()!=null && as.getSettings().getProperties().optString("secureDownload", "0").equals("1");
    }
}
