/*
 * Connects to Google Play Billing, loads SKU details, runs purchase flows and restores owned
 * purchases, then reports outcomes through EventPoster events and PurchaseCallback listeners. The
 * constructor starts the connection, and its setup callback sets connected and
 * subscriptionsSupported; each task first waits up to two seconds for the client to be ready.
 * purchase runs a SkuDetailsTask whose SkuItems carry SkuDetails as their extra, and a
 * PurchaseTask needs that extra to launch a flow. The Play result arrives in onPurchasesUpdated,
 * which ends the single shared pendingPurchase through finishPurchase. Restores fill
 * restoredPurchases and restoredPurchaseDetails keyed by SKU, and an already-owned purchase reads
 * them to consume, grant access or finish.
 */
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.access.AccessItem;
import app.access.AccessSnapshot;
import app.access.PurchaseStore;
import app.magazine.group.AboProduct;
import app.magazine.group.GooglePlayPurchaseTag;
import app.magazine.group.Issue;
import app.magazine.group.LegacyPurchaseTag;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.TaskBase;
import com.obnomex.paylib.Base64Decoder;
import com.obnomex.paylib.Base64DecoderException;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.paylib.PayLibBase.PurchaseCallback;
import com.obnomex.paylib.PayLibBase.PurchaseSession;
import com.obnomex.paylib.PayLibInitializer;
import com.obnomex.paylib.SkuItem;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The manager is itself the client's purchases-updated listener and the shared consume and
 * acknowledge listener, so every Play callback for this client lands in the methods below.
 */
public class PlayBillingManager extends PayLibInitializer implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    /**
     * Null before connectBillingClient and after release; BillingAsyncTask.onPreExecute reconnects
     * when it finds it null.
     */
    private BillingClient billingClient;
    /**
     * Both flags are written only by onBillingSetupFinished, which resets them to false before
     * setting them from the setup and feature-check results.
     */
    protected boolean connected = false;
    protected boolean subscriptionsSupported = false;
    protected String publicKey;

    /**
     * At most one purchase is in flight: the PurchaseTask constructor sets this only when it is
     * null, and finishPurchase clears it.
     */
    protected PendingPurchase pendingPurchase = null;
    /**
     * Holds each running SkuDetailsTask until notifyIfComplete removes it; every access
     * synchronizes on the list itself.
     */
    protected List<SkuDetailsTask> queryTasks = new ArrayList<>();

    /**
     * The connection starts here, but it finishes asynchronously, so connected stays false until
     * onBillingSetupFinished runs.
     */
    public PlayBillingManager(Context context, String publicKey) {
        super(context);
        this.publicKey = publicKey;

        // connect billing client
        connectBillingClient();
    }

    /**
     * True only when the SKU, purchase token and signature are all non-empty. Restore builds
     * records only for purchases that pass this; a null purchase throws here.
     */
    static boolean hasRequiredFields(Purchase purchase) {
        // Only the first SKU of the purchase is checked; an empty SKU list throws here instead of
        // returning false.
        return !TextUtils.isEmpty(purchase.getSkus().get(0)) &&
                !TextUtils.isEmpty(purchase.getPurchaseToken()) &&
                !TextUtils.isEmpty(purchase.getSignature());
    }

    /**
     * Launches one purchase and, when Play answers "already owned" (7), decides whether to consume
     * and re-buy, grant access from a restored record, or finish at once.
     */
    public class PurchaseTask extends BillingAsyncTask {
        private PendingPurchase pendingPurchase;
        private Activity activity;
        private BillingFlowParams flowParams;
        private String purchaseToken;

        /**
         * The record becomes pendingPurchase.purchaseItem, which is what the initiated, failed and
         * success events carry.
         */
        public PurchaseTask(Activity activity, PurchaseCallback listener, SkuItem product, app.magazine.group.Purchase record) {
            this.activity = activity;
            synchronized (PlayBillingManager.this) {
                // When another purchase is still pending, this task keeps a null pendingPurchase,
                // so runTask returns false at once and the earlier purchase is left untouched.
                if (PlayBillingManager.this.pendingPurchase != null)
                    pendingPurchase = null;
                else
                    pendingPurchase = PlayBillingManager.this.pendingPurchase = new PendingPurchase(listener, product, record);
            }

            // Status 3 is the value the SKU listeners give to subscription details, so
            // subscriptions record translateSku's form of the store SKU through
            // setOriginalStoreProductId.
            String originalSku = product.getStoreSku();
            if (product.getStatus() == 3)
                originalSku = translateSku(originalSku);
            product.setOriginalStoreProductId(originalSku);
        }

        /**
         * With a token, the launch waits for consumeAsync and happens only when the consume
         * result code is OK (0). Without a token it launches straight away. Every failing path ends
         * the pending purchase through reportPurchaseFailure.
         */
        private void launchBillingFlow(String purchaseToken) {
            if (purchaseToken != null) {
                // consume the owned item first, then launch the billing flow
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                ConsumeParams params = builder.build();
                // The relaunch happens inside the consume callback and reuses flowParams, which
                // runTask builds before any path reaches this method.
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == 0) {
                            // now really launch billing flow
                            BillingResult responseCode = billingClient.launchBillingFlow(PurchaseTask.this.activity, flowParams);

                            if (responseCode.getResponseCode() == 0) {
                                EventPoster.post("evPayLibPurchaseInitiated", pendingPurchase.purchaseItem);
                            } else {
                                reportPurchaseFailure();
                            }
                        } else {
                            reportPurchaseFailure();
                        }
                    }
                });
            } else {
                // now really launch billing flow
                BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

                if (responseCode.getResponseCode() == 0) {
                    EventPoster.post("evPayLibPurchaseInitiated", pendingPurchase.purchaseItem);
                } else {
                    reportPurchaseFailure();
                }
            }
        }

        /**
         * The failed event is posted 500 ms later, and finishPurchase(false) notifies the listener
         * and clears the shared pendingPurchase; a task that never got a pending purchase does
         * nothing.
         */
        private void reportPurchaseFailure() {
            if (pendingPurchase != null) {
                EventPoster.postDelayed("evPayLibPurchaseFailed", pendingPurchase.purchaseItem, 500L);
                finishPurchase(false, null, null);
            }
        }

        /**
         * Returns false only for the early checks; once a flow has been attempted it returns true,
         * even when a failure was reported.
         */
        @Override
        protected Boolean runTask() {
            if (pendingPurchase == null)
                return false;

            // The base class polls until the client is ready; if it never becomes ready the task
            // ends here.
            if (!super.runTask())
                return false;

            // These early returns don't go through reportPurchaseFailure, so the shared
            // pendingPurchase stays set and no failed event is posted.
            if (!connected || (pendingPurchase.product.getStatus() == 3 && !subscriptionsSupported))
                return false;

            // The extra must be the SkuDetails that SkuDetailsTask attached; a product built any
            // other way cannot be launched.
            if (pendingPurchase.product.getExtra() == null || !(pendingPurchase.product.getExtra() instanceof SkuDetails)) {
                return false;
            }

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails((SkuDetails) pendingPurchase.product.getExtra());
            flowParams = builder.build();

            BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

            // Response 0 is OK and 7 is ITEM_ALREADY_OWNED; every other code ends the purchase as
            // failed.
            if (responseCode.getResponseCode() == 0) {
                EventPoster.post("evPayLibPurchaseInitiated", pendingPurchase.purchaseItem);
            } else if (responseCode.getResponseCode() == 7) {
                try {
                    GooglePlayPurchaseTag record = null;

                    // Restored records are keyed by store SKU, so the owned item is looked up
                    // under the pending product's store SKU.
                    if (restoredPurchases != null) {
                        record = restoredPurchases.get(pendingPurchase.product.getStoreSku());
                    }

                    // With no cached record, a restore runs synchronously on this worker thread;
                    // it replaces both outer maps, so the lookup is repeated only when that
                    // restore reports a receipt.
                    if (record == null) {
                        // attempt immediate restore
                        RestorePurchasesTask restoreTask = new RestorePurchasesTask();

                        // synchronous
                        if (restoreTask.restorePurchases())
                            if (restoredPurchases != null)
                                record = restoredPurchases.get(pendingPurchase.product.getStoreSku());
                    }

                    // Only status 1 takes a purchase token from the restored details, so for every
                    // other status launchBillingFlow receives null and relaunches without
                    // consuming.
                    if (pendingPurchase.product.getStatus() == 1) {
                        if (restoredPurchaseDetails != null && restoredPurchaseDetails.containsKey(pendingPurchase.product.getStoreSku()))
                            purchaseToken = restoredPurchaseDetails.get(pendingPurchase.product.getStoreSku()).getPurchaseToken();
                    }

                    // Without a restored record, only a status 1 product that has a token can go
                    // on, by consuming that token and buying again.
                    if (record == null) {
                        if (pendingPurchase.product.getStatus() == 1 && purchaseToken != null) {
                            launchBillingFlow(purchaseToken);
                        } else {
                            reportPurchaseFailure();
                            return false;
                        }
                    } else {
                        // A consumable record is consumed and bought again; any other record
                        // grants access, which is checked first.
                        if (record.isConsumable()) {
                            // The token is non-null only for status 1, so other consumable
                            // products relaunch directly and Play may answer "already owned"
                            // again.
                            launchBillingFlow(purchaseToken);
                        } else {
                            // check if access is present
                            AccessSnapshot accessSnapshot = App.getInstance().getSessionStore().getEntitlements();
                            // Access is matched first by order id and, when that finds nothing, by
                            // product id and purchase date.
                            List<AccessItem> matchingItems = accessSnapshot.findByOrderId(record.getOrderId());
                            if (matchingItems.isEmpty())
                                matchingItems = accessSnapshot.findByProductAndDate(record.getProductIdString(), record.getDate());

                            if (matchingItems.isEmpty()) {
                                // no access found: add it to the store
                                AboProduct product = record.getProduct();
                                Issue issue = record.getDocument();

                                // When the record lacks its product or issue, nothing is added and
                                // control falls through to the finish check.
                                if (product != null && issue != null) {
                                    PurchaseStore store = accessSnapshot.toAccessCache();
                                    AccessItem accessItem = store.addPurchase(record);
                                    store.updateSnapshot();

                                    // A new access item that is not yet synced counts as not
                                    // granted, so the purchase is failed rather than finished.
                                    if (!accessItem.isSync()) {
                                        reportPurchaseFailure();
                                        return false;
                                    }
                                }
                            } else {
                                // validate
                                int unsynced = 0;

                                for (int i = 0; i < matchingItems.size(); ++i) {
                                    if (!matchingItems.get(i).isSync())
                                        ++unsynced;
                                }

                                // One unsynced match is enough to refresh the snapshot once; the
                                // second loop then fails the purchase if any matching item is
                                // still unsynced.
                                if (unsynced > 0) {
                                    accessSnapshot.toAccessCache().updateSnapshot();
                                }

                                for (int i = 0; i < matchingItems.size(); ++i) {
                                    if (!matchingItems.get(i).isSync()) {
                                        // do not process the purchase yet...
                                        reportPurchaseFailure();
                                        return false;
                                    }
                                }
                            }

                            // Status 2, or a pending item that sameAs reports equal to the
                            // restored record, finishes successfully with the record's order id;
                            // any other case buys again.
                            if (pendingPurchase.product.getStatus() == 2 ||
                                    ((GooglePlayPurchaseTag) pendingPurchase.purchaseItem).sameAs(record))
                                finishPurchase(true, record.getOrderId(), record.getOriginalProduct());
                            else
                                launchBillingFlow(purchaseToken);
                        }
                    }
                } catch (Throwable igonored) {
                    // Any exception during the owned-item handling, including one from the
                    // synchronous restore, ends the purchase as failed.
                    reportPurchaseFailure();
                }
            } else {
                reportPurchaseFailure();
            }

            return true;
        }

        /**
         * Returns the pending purchase's requestId, a timestamp string, not a SKU; it is null for
         * a task that found another purchase pending.
         */
        public String getProductId() {
            if (pendingPurchase != null) {
                return pendingPurchase.requestId;
            } else
                return null;
        }
    }

    /**
     * A purchase counts as verified only when the standard Signature check and the reflective
     * check both pass. Null data or an empty signature gives false, and so does any exception,
     * such as the IllegalArgumentException parsePublicKey throws for a badly encoded key.
     */
    protected boolean verifyPurchase(String publicKey, String signedData, String signature) {
        if (signedData == null) {
            return false;
        }

        boolean verified = false;

        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey key = parsePublicKey(publicKey);
                boolean clientSide = verifySignature(key, signedData, signature);

                if (!clientSide)
                    Log.e("PayLib", "signature does not match data.");

                // The reflective check runs only after the standard one passes and gets the data's
                // bytes in the platform charset together with the Base64-decoded signature.
                if (clientSide && verifyReflectively(signedData.getBytes(), key, Base64Decoder.decode(signature))) {
                    verified = true;
                }
            }

            return verified;
        } catch (Throwable ignored) {
        }

        return false;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String outToken) {
        // Serves as the shared consume listener for onPurchasesUpdated and the already-owned
        // consume path; the result is only logged and triggers nothing.
        Log.e("PayLib", "onConsumeResponse result " + result.toString() + " " + outToken);
    }

    @Override
    public void purchase(PurchaseSession listener, List<String> products, String purchaseHint) {
        SkuDetailsTask task = new SkuDetailsTask(listener, products);

        // The task is registered before it runs, so the removal in notifyIfComplete always finds
        // it.
        synchronized (queryTasks) {
            queryTasks.add(task);
        }

        task.executeOnExecutor(App.getInstance().getScheduledExecutor(), null);
    }

    @Override
    public boolean isAvailable() {
        if (restoreTask != null)
            return false;

        restoreTask = new RestorePurchasesTask();
        restoreTask.executeOnExecutor(App.getInstance().getScheduledExecutor(), null);

        return true;
    }

    /**
     * Non-null while a background restore runs; onPostExecute clears it. The synchronous restore
     * inside PurchaseTask does not use this field.
     */
    protected RestorePurchasesTask restoreTask;
    /**
     * Keyed by the first SKU that Play reports. Each restore replaces the whole map, and
     * onPurchasesUpdated adds entries while holding the map's monitor.
     */
    protected HashMap<String, GooglePlayPurchaseTag> restoredPurchases = new HashMap<String, GooglePlayPurchaseTag>();
    protected HashMap<String, Purchase> restoredPurchaseDetails = new HashMap<String, Purchase>();

    protected class RestorePurchasesTask extends BillingAsyncTask {
        /**
         * Each restore fills fresh maps and publishes them at the end, so readers see either the
         * previous set or the complete new one.
         */
        private HashMap<String, GooglePlayPurchaseTag> restoredPurchases = new HashMap<String, GooglePlayPurchaseTag>();
        private HashMap<String, Purchase> restoredPurchaseDetails = new HashMap<String, Purchase>();

        /**
         * "inapp" is queried only when connected and "subs" only when subscriptions are supported.
         * Only purchases in state 1 (PURCHASED) that pass verifyPurchase are handled. The result is
         * true once any such purchase is processed without an exception, even if it produced no
         * record.
         */
        private boolean restorePurchases() {
            boolean receipted = false;

            if (connected) {
                List<Purchase> purchaseList = billingClient.queryPurchases("inapp").getPurchasesList();
                for (Purchase purchase : purchaseList) {
                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();

                    // State 1 is PURCHASED; pending purchases are skipped and get neither a record
                    // nor an acknowledgement.
                    if (purchase.getPurchaseState() == 1) {
                        if (verifyPurchase(publicKey, signedData, signature)) {
                            try {
                                // create the purchase record and add it to restoredPurchases
                                if (hasRequiredFields(purchase)) {
                                    GooglePlayPurchaseTag record = createPurchaseRecord(
                                            purchase.getPurchaseTime(),
                                            purchase.getOrderId(),
                                            purchase.getPurchaseToken(),
                                            purchase.getSkus().get(0),
                                            purchase.getDeveloperPayload(),
                                            false);
                                    if (record != null) {
                                        // Later entries under the same SKU overwrite earlier ones,
                                        // so the map keeps one purchase per SKU.
                                        restoredPurchases.put(purchase.getSkus().get(0), record);
                                        restoredPurchaseDetails.put(purchase.getSkus().get(0), purchase);
                                    }

                                    // Acknowledges when not yet acknowledged; the response is only
                                    // logged in onAcknowledgePurchaseResponse.
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                                        ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                        AcknowledgePurchaseParams ackParams = ackBuilder.build();
                                        billingClient.acknowledgePurchase(ackParams,
                                                PlayBillingManager.this);
                                    }
                                }

                                // Set even when hasRequiredFields fails or no record was built, so
                                // true means only that a verified purchase was seen.
                                receipted = true;
                            } catch (Throwable e) {
                                Log.e("PayLib", "restore error", e);
                            }
                        }
                    }
                }
            }

            if (subscriptionsSupported) {
                List<Purchase> purchaseList = billingClient.queryPurchases("subs").getPurchasesList();
                for (Purchase purchase : purchaseList) {
                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();

                    if (purchase.getPurchaseState() == 1) {
                        if (verifyPurchase(publicKey, signedData, signature)) {
                            try {
                                // create the purchase record and add it to restoredPurchases
                                String sku = stripSuffix(purchase.getSkus().get(0));
                                if (PayLibBase.getSkuMapping() != null)
                                    sku = PayLibBase.getSkuMapping().keyForSku(sku);

                                if (hasRequiredFields(purchase)) {
                                    // The subscription query builds records flagged as
                                    // subscriptions, unlike the in-app query above.
                                    GooglePlayPurchaseTag record = createPurchaseRecord(
                                            purchase.getPurchaseTime(),
                                            purchase.getOrderId(),
                                            purchase.getPurchaseToken(),
                                            purchase.getSkus().get(0),
                                            purchase.getDeveloperPayload(),
                                            true);

                                    if (record != null) {
                                        restoredPurchases.put(purchase.getSkus().get(0), record);
                                        restoredPurchaseDetails.put(purchase.getSkus().get(0), purchase);
                                    }

                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                                        ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                        AcknowledgePurchaseParams ackParams = ackBuilder.build();
                                        billingClient.acknowledgePurchase(ackParams,
                                                PlayBillingManager.this);
                                    }
                                }

                                receipted = true;
                            } catch (Throwable e) {
                                Log.e("PayLib", "restore error", e);
                            }
                        }
                    }
                }
            }

            HashMap<String, GooglePlayPurchaseTag> restoredPurchases;
            // Publishes the run's maps over the outer fields and posts every restored record,
            // sorted newest first, in evPayLibPurchasesRestored.
            if ((restoredPurchases = this.restoredPurchases) != null) {
                PlayBillingManager.this.restoredPurchases = restoredPurchases;
                ArrayList<GooglePlayPurchaseTag> list = new ArrayList(
                        restoredPurchases.values());

                Collections.sort(list, app.magazine.group.Purchase.NEWEST_FIRST);

                EventPoster.post("evPayLibPurchasesRestored", list);
            }

            HashMap<String, Purchase> restoredPurchaseDetails;
            if ((restoredPurchaseDetails = this.restoredPurchaseDetails) != null) {
                PlayBillingManager.this.restoredPurchaseDetails = restoredPurchaseDetails;
            }

            return receipted;
        }

        @Override
        protected Boolean runTask() {
            if (!super.runTask())
                return false;

            return restorePurchases();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            restoreTask = null;
        }
    }

    /**
     * Polls isReady() every 50 ms for up to 2000 ms (40 checks) and returns false if it never
     * becomes true. Subclasses stop on false.
     */
    protected abstract class BillingAsyncTask extends TaskBase {
        @Override
        protected Boolean runTask() {
            if (billingClient.isReady())
                return true;
            else {
                // poll for the client to become ready, up to 2 seconds
                long wait = 2000;
                while (wait > 0) {
                    try {
                        // An interrupt is swallowed and the countdown still advances, so the wait
                        // never runs longer than the 40 steps.
                        Thread.sleep(50);
                    } catch (Throwable ignored) {
                    }
                    wait -= 50;

                    if (billingClient.isReady())
                        return true;
                }
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            if (billingClient == null) {
                connectBillingClient();
            }
        }
    }

    /**
     * Synchronized on the manager like connectBillingClient and finishPurchase, so teardown cannot
     * interleave with a connect.
     */
    @Override
    public synchronized void release() {
        // Ends the connection via endConnection() and nulls the client. The init-done false event
        // is posted only when a client existed.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            EventPoster.post("evPayLibInitDone", false);
        }
    }

    /**
     * Splits the requested products into in-app and subscription SKUs, runs up to two asynchronous
     * detail queries, and hands the combined SkuItems to the session once both have answered.
     */
    protected class SkuDetailsTask extends BillingAsyncTask {
        private List<String> inAppSkus = new ArrayList<String>();
        private List<String> subsSkus = new ArrayList<String>();

        /**
         * Must be an AboProduct.SkuLoadListener; otherwise the cast in notifyIfComplete throws.
         */
        private PurchaseSession callback;
        private List<SkuItem> results = new ArrayList<SkuItem>();
        /**
         * Set in runTask just before each query starts and cleared by that query's listener; the
         * callback fires once both are false.
         */
        private boolean inAppPending, subsPending;

        private SkuDetailsResponseListener inAppListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult arg0, List<SkuDetails> arg1) {
                // Both listeners add to results, so they synchronize on it.
                synchronized (results) {
                    // Results are added only when a list came back and the response code is 0. Otherwise the
                    // flag is still cleared, so the callback gets whatever the other query found.
                    if (arg1 != null && arg0.getResponseCode() == 0) {

                        for (SkuDetails details : arg1) {
                            String sku = details.getSku();
                            // getPrice is the formatted price text; it goes into setPrice next to
                            // the currency code and the numeric amount.
                            String currency = details.getPrice();
                            details.getTitle();
                            details.getDescription();

                            String type = details.getType();

                            if (PayLibBase.getSkuMapping() != null) {
                                // Detail SKUs are mapped back to app product keys, so callers
                                // receive the keys they asked for.
                                sku = PayLibBase.getSkuMapping().keyForSku(sku);
                            }

                            // Status 3 marks a subscription and 2 an in-app product, the values
                            // PurchaseTask tests later.
                            SkuItem item = new SkuItem(sku, type.equals("subs") ? 3 : 2, false);
                            item.setExtra(details);

                            double priceMicros = details.getPriceAmountMicros();
                            // The amount is in micros, so 2,990,000 micros becomes 2.99.
                            item.setPrice(currency, details.getPriceCurrencyCode(), priceMicros / 1E06);

                            results.add(item);
                        }
                    }
                }

                // Cleared on failure too, so one failing query does not keep the callback from
                // reporting the other query's items.
                inAppPending = false;
                notifyIfComplete(SkuDetailsTask.this);
            }
        };

        private SkuDetailsResponseListener subsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult arg0, List<SkuDetails> arg1) {
                synchronized (results) {
                    if (arg1 != null && arg0.getResponseCode() == 0) {

                        for (SkuDetails details : arg1) {
                            String sku = details.getSku();
                            // The subscription SKU has its suffix removed with stripSuffix before
                            // it is mapped back to a key.
                            sku = stripSuffix(sku);
                            String currency = details.getPrice();
                            details.getTitle();
                            details.getDescription();

                            String type = details.getType();

                            if (PayLibBase.getSkuMapping() != null) {
                                sku = PayLibBase.getSkuMapping().keyForSku(sku);
                            }

                            SkuItem item = new SkuItem(sku, type.equals("subs") ? 3 : 2, false);
                            item.setExtra(details);

                            double priceMicros = details.getPriceAmountMicros();
                            item.setPrice(currency, details.getPriceCurrencyCode(), priceMicros / 1E06);

                            results.add(item);
                        }
                    }
                }

                subsPending = false;
                notifyIfComplete(SkuDetailsTask.this);
            }
        };

        /**
         * Each product key becomes a lowercase store SKU, directly or through the SKU mapping;
         * SKUs with a dictionary entry are queried as subscriptions in translateSku form, and all
         * others as in-app products.
         */
        public SkuDetailsTask(PurchaseSession callback, List<String> products) {
            for (String product : products) {

                String storeSku;
                if (PayLibBase.getSkuMapping() == null)
                    storeSku = product.toLowerCase();
                else
                    storeSku = PayLibBase.getSkuMapping().lowerSkuForKey(product);

                if (hasDictionaryEntry(storeSku)) {
                    subsSkus.add(translateSku(storeSku));
                } else {
                    inAppSkus.add(storeSku);
                }
            }

            this.callback = callback;
        }

        /**
         * Both listeners call this, and it acts only when neither query is pending. If both SKU
         * lists are empty no query starts, so no listener calls it and the session gets no
         * callback.
         */
        void notifyIfComplete(SkuDetailsTask skuDetailsTask) {
            if (!skuDetailsTask.subsPending && !skuDetailsTask.inAppPending) {
                if (skuDetailsTask.callback != null)
                    ((AboProduct.SkuLoadListener) skuDetailsTask.callback).onSkuDetailsLoaded(skuDetailsTask.results);

                synchronized (queryTasks) {
                    queryTasks.remove(skuDetailsTask);
                }
            }
        }

        @Override
        protected Boolean runTask() {
            // A client that never becomes ready ends the task here without any query or callback.
            if (!super.runTask())
                return false;

            if (inAppSkus.size() > 0) {
                // Each flag is set before its query is issued, so that query's listener always
                // clears a flag that is already set.
                inAppPending = true;

                SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
                queryParams.setSkusList(inAppSkus);
                queryParams.setType("inapp");

                SkuDetailsParams params = queryParams.build();

                billingClient.querySkuDetailsAsync(params, inAppListener);
            }

            if (subsSkus.size() > 0) {
                subsPending = true;

                SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
                queryParams.setSkusList(subsSkus);
                queryParams.setType("subs");

                SkuDetailsParams params = queryParams.build();
                billingClient.querySkuDetailsAsync(params, subsListener);
            }

            return true;
        }
    }

    /**
     * Holds what a purchase needs between launch and Play's answer; requestId is the creation time
     * in milliseconds written as a decimal string.
     */
    protected class PendingPurchase {
        String requestId = "" + System.currentTimeMillis();
        SkuItem product;
        PurchaseCallback listener;
        Object purchaseItem;

        protected PendingPurchase(PurchaseCallback listener, SkuItem product, Object purchaseItem) {
            this.listener = listener;
            this.product = product;
            this.purchaseItem = purchaseItem;

            product.getStatus();
        }
    }

    /**
     * Does nothing while a client exists. Otherwise it builds one with this manager as purchases
     * listener and pending purchases enabled, then starts the connection; the outcome comes back
     * only through the evPayLibInitDone event.
     */
    protected synchronized void connectBillingClient() {
        if (billingClient != null)
            return;

        // init service
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // just log and skip
                App.logInfo("PayLib", "PayLibGoogleApi3->no Play service to bind!");
                // A disconnect posts init-done false but leaves connected and billingClient as
                // they are.
                EventPoster.post("evPayLibInitDone", false);
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both flags are reset first, so a setup that fails after an earlier success
                // leaves them false.
                subscriptionsSupported = false;
                connected = false;

                if (billingResult.getResponseCode() == 0) {
                    connected = true;

                    BillingResult featureResult =
                            billingClient.isFeatureSupported("subscriptions");
                    if (featureResult.getResponseCode() == 0) {
                        subscriptionsSupported = true;
                    }
                }

                EventPoster.post("evPayLibInitDone", connected);
            }
        });
    }

    /**
     * Tries the receipt-carrying GooglePlayPurchaseTag, then a LegacyPurchaseTag without the
     * receipt, and returns null when both constructors throw; restore skips null records.
     */
    public GooglePlayPurchaseTag createPurchaseRecord(long time, String orderId, String productId, String token, String receipt, boolean subscription) {
        try {
            return new GooglePlayPurchaseTag(time, orderId, productId, token, receipt, subscription);
        } catch (Throwable e) {
            try {
                return new LegacyPurchaseTag(time, orderId, productId, token, subscription);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Writes orderId into the product's description and productId into its title, notifies the
     * listener, and always clears pendingPurchase, even when the listener throws.
     * onPurchasesUpdated passes the purchase token as productId.
     */
    protected synchronized void finishPurchase(boolean success, String orderId, String productId) {
        try {
            if (pendingPurchase != null) {
                pendingPurchase.product.setDescription(orderId);
                pendingPurchase.product.setTitle(productId);

                if (pendingPurchase.listener != null) {
                    pendingPurchase.listener.onPurchaseResult(pendingPurchase.requestId, pendingPurchase.product, success, pendingPurchase.purchaseItem);
                }
            }
        } catch (Throwable igonored) {
            igonored.printStackTrace();
        }

        pendingPurchase = null;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.e("PayLib", "onAcknowledgePurchaseResponse result " + result.toString());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.e("PayLib", "onPurchasesUpdated result " + result.toString());

        if (result.getResponseCode() == 0 && purchases != null) {
            // handle purchase reply
            for (Purchase purchase : purchases) {
                if (purchase == null) continue;

                try {

                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();

                    // With no pending purchase every update is skipped; a purchase matches when
                    // its raw first SKU or its stripped and mapped key equals the pending store
                    // SKU.
                    if (pendingPurchase != null) {

                        String sku = pendingPurchase.product.getStoreSku();
                        String purchaseSku = stripSuffix(purchase.getSkus().get(0));
                        if (PayLibBase.getSkuMapping() != null)
                            purchaseSku = PayLibBase.getSkuMapping().keyForSku(purchaseSku);

                        if (!sku.equals(purchase.getSkus().get(0)) && !sku.equals(purchaseSku))
                            continue;
                    } else {
                        continue;
                    }

                    // Only a PURCHASED state with a valid signature succeeds; any other state,
                    // including pending, or a failed verification ends the purchase as failed.
                    if (purchase.getPurchaseState() == 1 && verifyPurchase(publicKey, signedData, signature)) {
                        // Locks the map's monitor because a restore may be reading it or replacing
                        // the field.
                        synchronized (restoredPurchaseDetails) {
                            restoredPurchaseDetails.put(purchase.getSkus().get(0), purchase);
                        }

                        GooglePlayPurchaseTag record = null;
                        // A record is cached only when the pending item is a
                        // GooglePlayPurchaseTag; otherwise the success event carries null.
                        if (pendingPurchase.purchaseItem instanceof GooglePlayPurchaseTag) {
                            record = (GooglePlayPurchaseTag) pendingPurchase.purchaseItem;

                            synchronized (restoredPurchases) {
                                restoredPurchases.put(purchase.getSkus().get(0), record);
                            }

                            // Consumable records are consumed when not auto-renewing; otherwise the
                            // purchase is acknowledged when not yet acknowledged.
                            if (record.isConsumable() && !purchase.isAutoRenewing()) {
                                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                                builder.setPurchaseToken(purchase.getPurchaseToken());
                                ConsumeParams params = builder.build();
                                billingClient.consumeAsync(params,
                                        PlayBillingManager.this);
                            } else if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                                builder.setPurchaseToken(purchase.getPurchaseToken());
                                AcknowledgePurchaseParams params = builder.build();
                                billingClient.acknowledgePurchase(params,
                                        PlayBillingManager.this);
                            }
                        }

                        SkuItem item = pendingPurchase.product;
                        // Once this finishes, pendingPurchase is null, so any later purchase in
                        // the same list throws at pendingPurchase.product, which the catch below
                        // skips.
                        finishPurchase(true, purchase.getOrderId(), purchase.getPurchaseToken());

                        // Posted 500 ms later, after the listener has already been told of the
                        // success.
                        EventPoster.postDelayed("evPayLibPurchaseSuccess", record, 500L);
                    } else {
                        // The event is posted before finishPurchase because finishPurchase clears
                        // pendingPurchase, which holds the item the event carries.
                        EventPoster.postDelayed("evPayLibPurchaseFailed",
                                pendingPurchase.purchaseItem, 500L);
                        SkuItem item = pendingPurchase.product;
                        finishPurchase(false, purchase.getOrderId(), purchase.getPurchaseToken());
                    }
                } catch (Throwable e) {
                    // skip purchases that cannot be processed
                }
            }

        } else {
            // For an already-owned status 1 product, each owned purchase whose SKU matches is
            // consumed so a later attempt can buy again; the current attempt is still reported as
            // failed below.
            if (result.getResponseCode() == 7 && purchases != null && pendingPurchase != null
                    && pendingPurchase.product != null && pendingPurchase.product.getStoreSku() != null &&
                    pendingPurchase.product.getStatus() == 1) {
                // consume the owned purchases matching the pending product
                String sku = pendingPurchase.product.getStoreSku();

                for (Purchase purchase : purchases) {
                    String purchaseSku = stripSuffix(purchase.getSkus().get(0));
                    if (PayLibBase.getSkuMapping() != null)
                        purchaseSku = PayLibBase.getSkuMapping().keyForSku(purchaseSku);

                    if (!sku.equals(purchase.getSkus().get(0)) && !sku.equals(purchaseSku))
                        continue;

                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    ConsumeParams params = builder.build();
                    billingClient.consumeAsync(params,
                            PlayBillingManager.this);
                }
            }

            // purchase failed
            String event = "evPayLibPurchaseFailed";
            // A response code of 1 is reported as cancelled; every other non-success result is reported as
            // failed.
            if (result.getResponseCode() == 1)
                event = "evPayLibPurchaseCancelled";

            // With no pending purchase nothing is posted, so a late or repeated error does not
            // report a purchase twice.
            if (pendingPurchase != null) {
                EventPoster.postDelayed(event, pendingPurchase.purchaseItem, 500L);
                finishPurchase(false, null, null);
            }
        }
    }

    /**
     * Decodes a Base64 X.509 public key with the configured algorithm. A bad encoding or key spec
     * throws IllegalArgumentException, and an unknown algorithm throws RuntimeException;
     * verifyPurchase catches both.
     */
    protected PublicKey parsePublicKey(String key) {
        try {
            byte[] decodedKey = Base64Decoder.decode(key);
            KeyFactory keyFactory = KeyFactory.getInstance(App.getInstance().getConfiguration().KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("PayLib", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each checked exception is logged and gives false, the same result as a signature that does
     * not match; runtime exceptions pass up to verifyPurchase.
     */
    protected boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(App.getInstance().getConfiguration().SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64Decoder.decode(signature))) {
                Log.e("PayLib", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PayLib", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("PayLib", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("PayLib", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Loads classes and methods whose names come from the app configuration and gets a verifier
     * object by invoking the configured method with the signature algorithm. It then passes in the
     * key, then the data, then the signature, and returns the final result; any reflection failure
     * gives false.
     */
    protected boolean verifyReflectively(byte[] signedData, Object publicKey, byte[] signature) {
        try {
            boolean verified = true;

            Class VerifierStub = Class.forName(App.getInstance().getConfiguration().STUB_CLASS_NAME);
            Class Callback = Class.forName(App.getInstance().getConfiguration().CALLBACK_CLASS_NAME);
            Method getVerifierStubMethod = VerifierStub.getDeclaredMethod(App.getInstance().getConfiguration().GET_STUB_METHOD, String.class);

            Object verifierStubImpl = getVerifierStubMethod.invoke(this, App.getInstance().getConfiguration().SIGNATURE_ALGORITHM);

            Method setCallbackMethod = verifierStubImpl.getClass().getMethod(App.getInstance().getConfiguration().SET_CALLBACK_METHOD, Callback);
            Method verifySignatureMethod = verifierStubImpl.getClass().getMethod(
                    App.getInstance().getConfiguration().VERIFY_METHOD_NAME,
                    Class.forName(App.getInstance().getConfiguration().BYTE_ARRAY_CLASS_NAME));
            Method verifyResultMethod = verifierStubImpl.getClass().getMethod(
                    App.getInstance().getConfiguration().VERIFY_RESULT_METHOD,
                    Class.forName(App.getInstance().getConfiguration().BYTE_ARRAY_CLASS_NAME));

            // The three calls must run in this order: the key first, then the data, and only then
            // the signature, whose call yields the result.
            setCallbackMethod.invoke(verifierStubImpl, publicKey);
            verifySignatureMethod.invoke(verifierStubImpl, signedData);
            Object result = verifyResultMethod.invoke(verifierStubImpl, signature);

            // Only a result equal to Boolean false rejects; a null result throws, and the catch
            // turns that into false.
            if (result.equals(false))
                return false;
            else
                return verified;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
