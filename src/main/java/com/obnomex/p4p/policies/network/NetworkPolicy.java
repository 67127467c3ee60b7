/*
 * Tracks the device's active network type from connectivity broadcasts and posts
 * evNetworkMonitorStatusUpdate when that type changes. getNetworkType asks ConnectivityManager
 * afresh on every call. onReceive drops broadcasts for transitional states, then compares the
 * fresh type with networkType, the only state kept between broadcasts.
 */
package com.obnomex.p4p.policies.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

public class NetworkPolicy extends BroadcastReceiver {

    /**
     * OTHER and any constant not listed fall to the default label. A null argument makes the
     * switch throw NullPointerException.
     */
    public static String typeName(NetworkType t) {
        switch (t) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            default:
                return "OTHER";
        }
    }

    public enum NetworkType {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    /**
     * Last reported type. Because it starts at NONE, a first broadcast while offline posts
     * nothing, while the first one after connecting does.
     */
    protected NetworkType networkType = NetworkType.NONE;


    public NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A network that is known but not connected counts as NONE.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NetworkType.BLUETOOTH;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            } else
                return NetworkType.OTHER;
        } else {
            return NetworkType.NONE;
        }
    }

    public boolean isConnected() {
        return (getNetworkType() != NetworkType.NONE);
    }

    public boolean isOnline() {
        return (getNetworkType() != NetworkType.NONE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {


            // A null action throws here, and the catch below logs it.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                App.logWarning("NetworkMonitor", "Invalid broadcast received: " + intent.getAction(), null);
                return;
            }

            ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // transitional and failover states are ignored
            if (info == null || !info.isFailover() && info.getState() != NetworkInfo.State.DISCONNECTING && info.getState() != NetworkInfo.State.CONNECTING && info.getState() != NetworkInfo.State.UNKNOWN && info.getState() != NetworkInfo.State.SUSPENDED) {

                // Reached only for a network that is neither connected nor DISCONNECTED. Such a
                // broadcast is processed only if it states that connectivity is gone entirely.
                if (info != null && !info.isConnected() && (info.getState() != NetworkInfo.State.DISCONNECTED)) {
                    if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        return;
                    }
                }

                NetworkType t = getNetworkType();

                // Example: with networkType WIFI, a broadcast after switching to mobile yields
                // MOBILE, so the field updates and the event carries MOBILE; a repeated MOBILE
                // broadcast is only logged.
                if (t != networkType) {
                    networkType = t;
                    App.logInfo("NetworkMonitor", "NETWORK_STATUS_UPDATE: " + typeName(t));
                    EventPoster.post("evNetworkMonitorStatusUpdate", t);
                } else
                    App.logInfo("NetworkMonitor", "NETWORK_STATUS_UPDATE(NOT REPORTED): " + typeName(t));
            }

        } catch (Throwable th) {
            // Any failure, such as a null ConnectivityManager, is logged instead of escaping
            // onReceive.
            App.logError("NetworkMonitor", "Error handling nm broadcast", th);
        }
    }
}
