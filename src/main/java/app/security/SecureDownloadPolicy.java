package app.security;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

public abstract class SecureDownloadPolicy {

    /**
     * True only when the config parameter secureDownload is exactly "1". Missing state or config
     * give false.
     */
    public boolean isSecureDownload() {

        AppState as = App.getInstance().getCurrentAppState();

        return as != null && as.getConfig() != null &&
                as.getConfig().getParameters()!=null && as.getConfig().getParameters().optString("secureDownload", "0").equals("1");
    }
}
