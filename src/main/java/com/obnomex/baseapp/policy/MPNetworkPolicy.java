/*
 * Network policy that counts a mobile connection as online only when the user has enabled mobile
 * downloads in the prefs.
 */
package com.obnomex.baseapp.policy;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;

public class MPNetworkPolicy extends NetworkPolicy {

    public static boolean isMobileDownloadEnabled() {
        return App.getInstance().getPrefs().getBoolean("MOBILE_NETWORK_DOWNLOAD_ENABLED", false);
    }

    @Override
    public boolean isOnline() {
        if (isMobileDownloadEnabled()) {
            return getNetworkType() != NetworkType.NONE;
        }
        // With the pref off (default false): WIFI gives true, MOBILE gives false, NONE gives
        // false; with it on, only NONE gives false.
        return getNetworkType() != NetworkType.MOBILE && getNetworkType() != NetworkType.NONE;
    }

}
