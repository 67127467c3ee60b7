/*
 * Rebuilds the shared payment instance: clears the SKU mapping, releases any previous instance,
 * then creates a Play billing manager.
 */
package com.obnomex.paylib;

import android.content.Context;

import com.obnomex.events.EventPoster;
import com.obnomex.paylib.billing.PlayBillingManager;

public abstract class PayLibInitializer extends PayLibBase{

    protected PayLibInitializer(Context context) { super(context); }

    public static boolean initialize(Context context, String licensePublicKey, SkuMapping skuMapping) {
        SkuItem.sharedMapping = null;

        if (sharedInstance != null) {
            sharedInstance.release();
            sharedInstance = null;
        }

        // If construction throws, the shared instance stays null, a failed "evPayLibInitDone"
        // event is posted and false is returned.
        try {
            sharedInstance = new PlayBillingManager(context, licensePublicKey);
            return true;
        } catch (Throwable e) {
            EventPoster.post("evPayLibInitDone", false);
        }

        return false;
    }
}
