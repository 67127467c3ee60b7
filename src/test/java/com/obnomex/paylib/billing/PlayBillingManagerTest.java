/*
 * Checks that PlayBillingManager refuses a store purchase whose signature does not verify. A
 * PurchaseTask is created for one SKU, then onPurchasesUpdated gets an OK result that carries a
 * purchase signed with a string not made over this JSON with the app's licence key. The task's
 * callback must receive false, and the event queue must post only the failure event.
 */
package com.obnomex.paylib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obnomex.baseapp.AppHost;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.paylib.SkuItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Billing takes a store purchase only when its signature verifies against the app's licence key. */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        PlayBillingManager billing = new PlayBillingManager(RuntimeEnvironment.getApplication(), App.getInstance().getAppConfig().getPayLibConfig());
        List<String> events = new ArrayList<>();
        EventListener listener = (event, data) -> events.add(event);
        // One listener takes both outcomes, so the test can tell that exactly one event was posted
        // and which one.
        EventPoster.register("evPayLibPurchaseSuccess", listener);
        EventPoster.register("evPayLibPurchaseFailed", listener);
        // A one-slot array lets the lambda write the result; null would mean the callback never
        // ran.
        Boolean[] result = {null};
        // The purchase started for this SKU; the store's answer is set here, as this test's own call.
        billing.new PurchaseTask(null, (sku, item, success, extra) -> result[0] = success, new SkuItem("issue.mw.2024_03_06", 2, false), null);
        Purchase bought = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"issue.mw.2024_03_06\",\"purchaseTime\":1709683200000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "c2lnbmF0dXJl");
        // Response code 0 is the billing library's OK, so the purchase goes on to signature
        // checking rather than to the error path.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(bought));

        // The callback result is read right after the call, while the event is waited for, because
        // it is delivered later through the event queue.
        assertEquals(Boolean.FALSE, result[0]);
        assertTrue(AppHost.runUntil(() -> !events.isEmpty(), 5000));
        assertEquals("[evPayLibPurchaseFailed]", events.toString());
    }
}
