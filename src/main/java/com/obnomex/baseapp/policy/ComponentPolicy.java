/*
 * Session store whose reset step registers an AboLoginRequest through trackExternalAbo.
 */
package com.obnomex.baseapp.policy;

import app.access.PurchaseManager;

import com.obnomex.baseapp.abo.AboLoginRequest;

public class ComponentPolicy extends PurchaseManager {

    @Override
    protected void onReset() {
        this.trackExternalAbo(new AboLoginRequest());
    }
}
