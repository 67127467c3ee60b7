/*
 * Decides whether the user may open an issue by checking cached grant-id maps, a shared
 * entitlement snapshot of purchase records, locally stored access, and externally synced
 * subscriptions, in that order. The constructor registers the manager for pay library, user id and
 * purchase events, and onEvent answers them by loading the cache, restoring purchases or recording
 * a purchase on the IO executor. A restore needs two results, the server payments list and the pay
 * library's restored purchases, and RestoreTask merges them into a PurchaseStore only once both
 * are in. Coupons are redeemed through CouponRedeem and stay listed in shared preferences until a
 * later setEntitlements reports them. External subscriptions sit in a SparseArray that writers
 * replace with an edited clone.
 */
package app.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.magazine.group.GooglePlayPurchaseTag;
import app.magazine.group.IssueGroup;
import app.magazine.group.PersistentSyncState;
import app.magazine.group.Purchase;

import app.document.state.IssueSnapshot;
import app.download.manager.ZipIssueEntry;
import app.p4p.device.DeviceRegistry;

import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.core.TrackingEventHandler;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.paylib.PayLibInitializer;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.billing.PlayBillingManager;

import support.enums.EnumUtils;
import common.util.DateUtils;
import text.util.TextUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Listens on the global event bus for its whole lifetime; most work is handed to the app's IO
 * executor, so results come back as posted events rather than return values.
 */
public class PurchaseManager implements EventListener {

    /**
     * Keyed by an issue group's resolved id; any non-null entry means hasAccess grants every issue
     * of that group, and getGrantedIds copies its ids into the result.
     */
    protected SparseArray<String []> grantedIdsByProduct = new SparseArray<String[]>();
    /**
     * Keyed by issue id; a non-null entry short-cuts hasAccess to true before any other check
     * runs.
     */
    protected SparseArray<String []> grantedIdsByDoc = new SparseArray<String[]>();


    /**
     * Keyed by the abo's id. Writers clone the current array, edit the clone and assign it back,
     * so a reader that copied the reference first keeps iterating an unchanged array.
     */
    protected SparseArray<PersistentSyncState> externalAbos = new SparseArray<PersistentSyncState>();
    /**
     * Non-null exactly while a restore is running; restorePurchases claims it with compareAndSet
     * and RestoreTask.finish clears it.
     */
    protected AtomicReference<RestoreTask> restoreTask = new AtomicReference<RestoreTask>();
    /**
     * Mirrors the Boolean carried by evPayLibInitDone and drops to false on evPayLibShutdown;
     * restore and reinitialize use it to choose between querying the pay library and opening it
     * again.
     */
    private volatile boolean payLibReady = false;


    /**
     * Read and written only through the synchronized getter and setter, so both use this
     * instance's monitor; it stays null until setEntitlements runs.
     */
    private AccessSnapshot entitlements;
    /**
     * Created in the constructor with this manager as its argument.
     */
    protected AccessHelper restoreTrigger;
    /**
     * Keeps the current RestoreTrigger reachable; the event queue holds listeners only weakly.
     */
    protected RestoreTrigger pendingRestore;




    /**
     * ==============================
     * LIFECYCLE
     * ==============================
     */


    public PurchaseManager() {

        // Built before the listeners below are registered, so it exists before any event can reach
        // onEvent.
        restoreTrigger = new DateHelper(this);

        // These registrations are never undone here; every listed event is routed into onEvent for
        // as long as the manager lives.
        EventPoster.register("evPayLibInitDone", this);
        EventPoster.register("evPayLibShutdown", this);
        EventPoster.register("evPayLibPurchasesRestored", this);
        EventPoster.register("evPayLibPurchaseSuccess", this);
        EventPoster.register("evUserIdEstablished", this);
        EventPoster.register("evUserIdChanged", this);
    }


    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void onReset() {
    }

    /**
     * ==============================
     * DATA
     * ==============================
     */


    public static String couponKey(String productId)
    {
        // Builds both the entry kept in the processing set and the preference key under which the
        // coupon's order id is stored, e.g. "ABC" becomes "COUPON-ABC".
        return TextUtils2.concat("COUPON-", productId);
    }

    /**
     * Returns a fresh mutable copy, so callers may add or remove ids and must write the set back
     * themselves, as CouponRedeem.redeem and setEntitlements do.
     */
    public Set<String> getProcessingCouponIds()
    {
        SharedPreferences sharedPref = App.getInstance().getSharedPreferences("couponOrderIds", Context.MODE_PRIVATE);
        // copy, the set returned by SharedPreferences must not be modified
        return new HashSet<String>(sharedPref.getStringSet("couponProductIdsInProcessing", new HashSet<String>()));
    }

    /**
     * ==============================
     * PUBLIC API
     * ==============================
     */

    public void trackExternalAbo(PersistentSyncState abo) {
        // An auto abo is not stored yet; ExternalAboCheck adds it only after a sync reports it
        // valid. A manual abo is stored immediately, but only if it loads.
        if (abo.isAuto()) {
            if (abo.needsRefresh()) {
                EventPoster.post("evExternalAboInitialCheckStart", abo);
            }
        } else {
            // A manual abo that fails to load is dropped without any event or check.
            if (!abo.load()) return;
            SparseArray<PersistentSyncState> clone = externalAbos.clone();
            clone.put(abo.getId(), abo);
            externalAbos = clone;
        }

        // Both kinds stop here when no refresh is due; otherwise the sync runs off the calling
        // thread in ExternalAboCheck.
        if (!abo.needsRefresh()) return;
        App.getInstance().getIoExecutor().execute(new ExternalAboCheck(abo));
    }


    @Override
    public boolean onEvent(String event, Object data) {

        // Init
        if (event.equals("evPayLibInitDone")) {
            // The event data is expected to be a Boolean; it becomes the new readiness flag.
            payLibReady = (Boolean)data;
            if (payLibReady) {
                // Only the call matters here; its return value is not used.
                PayLibBase.getInstance().isAvailable();
            }

            // reopen
        } else if (event.equals("evPayLibShutdown")) {
            payLibReady = false;
            // The pay library is reopened after a shutdown only while a session is active;
            // otherwise it stays closed until openPayLib is called again.
            if (App.getInstance().getActivityRegistry().isSessionActive()) {
                openPayLib();
            }
        }

        // AUTOACCESS

        // access trigger (user changed or user id established)
        else if (event.equals("evUserIdEstablished")) {
            // A newly established user id loads that user's stored entitlements on the IO
            // executor.
            LoadTask task = new LoadTask(this);
            App.getInstance().getIoExecutor().execute(task);

        } else if (event.equals("evUserIdChanged")) {
            // A changed user id starts a full restore; restorePurchases ignores the call if a
            // restore is already running.
            restorePurchases();
        }


        else if (event.equals("evPayLibPurchaseSuccess")) {
            // The event data is the completed Purchase; everything below runs on the IO executor.
            final Purchase purchase = (Purchase) data;


            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // sync/process purchase
                    PurchaseStore cache = getEntitlements().toAccessCache();
                    // The purchase is merged into a store built from the current snapshot, so a
                    // snapshot must already be set when a purchase succeeds; updateSnapshot then
                    // publishes the result.
                    final AccessItem accessItem = cache.addPurchase(purchase);
                    cache.updateSnapshot();


                    //Order Tracking
                        TrackingEventHandler.PurchaseData params = new TrackingEventHandler.PurchaseData(accessItem.mOrderId);
                        String token = accessItem.mGpToken;
                        if (token != null) {
                            try {
                                params.put("gp_token", token);
                            } catch (Throwable ex) {
                            }
                        }
                        // Tracking values come from the access item first; the Purchase's price
                        // text, currency and title then replace them, so the store listing wins
                        // when both exist.
                        params.setOriginalProduct(accessItem.mOriginalStoreProduct);
                        params.setAmount(Double.isNaN(accessItem.mPriceVal) ? null : (Double.toString(accessItem.mPriceVal)));
                        params.setCurrency(accessItem.mPriceCurrency);
                        if (purchase != null) {
                            params.setAmount(purchase.getPriceText());
                            params.setCurrency(purchase.getCurrency());
                            params.setOriginalProduct(purchase.getTitle());
                        }

                        // Event type 0 is the same code sendPurchaseEvent uses for a first
                        // purchase.
                        App.getInstance().getTrackingPrefs().trackPurchase(accessItem.mProductId, 0, accessItem.mIssueId, accessItem.mGroupId, accessItem.mStartDate, accessItem.mEndDate, params);

                    if (purchase.isReported()) {
                        ((ZipIssueEntry) purchase.getDocument().getPreviewItem()).isComplete();
                    }
                }
            };

            App.getInstance().getIoExecutor().execute(r);
        }

        // Always returns true, whichever event arrived.
        return true;
    }

    /**
     * Returns a handle at once; the outcome is read later from its claimed and failed flags when
     * evFreeIssueStatusUpdate is posted.
     */
    public PurchaseHandle startPurchase(Issue doc, AboProduct aboProduct) {

        PurchaseHandle purchase = new PurchaseHandle(doc, aboProduct);

        // Only a free product (id prefix Configuration.SUBSCRIPTION_PRODUCT_PREFIX) is claimed
        // here; a paid product goes through startPayLibPurchase.
        if (aboProduct == null || !aboProduct.isSubscription()) {
            // A null or non-subscription product fails synchronously, and the status event is
            // posted before this method returns.
            purchase.onFreeSessionFailed();
            EventPoster.post("evFreeIssueStatusUpdate", purchase);
            return purchase;
        }

        // The claim itself runs on the IO executor, so the handle's flags are still unset when the
        // caller receives it.
        FreeIssueUpdateTask task = new FreeIssueUpdateTask(purchase, true);

        App.getInstance().getIoExecutor().execute(task);

        return purchase;
    }

    /**
     * End date is today's midnight plus the length the product type maps to; start date is the
     * midnight of the earlier of now and the issue's release date. Example: a type with ordinal 1
     * and a release five days before now gives end = today plus one day, start = release day, so
     * noDays = 6.
     */
    public PeriodInfo computePeriod(AboProduct aboProduct, Date now, Issue renewDoc) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(now);

        // Both calendars are cut to midnight so their difference is whole days; Math.round below
        // absorbs a one-hour daylight-saving shift.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Ordinals 2 and any unlisted value add nothing, so the end stays at today's midnight.
        switch (EnumUtils.ordinalOf(aboProduct.getType())) {
            case 0:
                // The trial length comes from the renewal issue's group properties, so renewDoc
                // and its group must be non-null for this type.
                cal.add(Calendar.DAY_OF_YEAR, renewDoc.getGroup().getGroupProperties().getProbeaboDays());
                break;
            case 1:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case 3:
                cal.add(Calendar.MONTH, 1);
                break;
            case 4:
                cal.add(Calendar.MONTH, 2);
                break;
            case 5:
                cal.add(Calendar.MONTH, 3);
                break;
            case 6:
                cal.add(Calendar.MONTH, 6);
                break;
            case 7:
                cal.add(Calendar.YEAR, 1);
                break;
            case 8:
                cal.add(Calendar.DAY_OF_YEAR, aboProduct.getSubscriptionPeriod());
                break;
            default:
                break;
        }

        Calendar ret = DateUtils.getCalendar();
        // An issue already released starts the period on its release day; a future issue starts it
        // today.
        if (now.after(renewDoc.getReleaseDate())) ret.setTime(renewDoc.getReleaseDate());
        else ret.setTime(now);
        ret.set(Calendar.HOUR_OF_DAY, 0);
        ret.set(Calendar.MINUTE, 0);
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);


        int noDays;
        // A type equal to 2 always yields one day, whatever the dates are.
        if (aboProduct.getType() != 2) noDays = (int) Math.round((cal.getTime().getTime() - ret.getTime().getTime()) / 86400000d);
        else noDays = 1;

        return new PeriodInfo(ret.getTime(), cal.getTime(), noDays);
    }

    /**
     * Does nothing before an app state exists; otherwise queues one ExternalAboCheck per stored
     * abo.
     */
    public void refreshExternalAbos() {

        if (App.getInstance().getCurrentAppState() == null) return;

        // Iterates a clone so that checks which replace the field while this loop runs do not
        // change its indexes.
        if (externalAbos.size() > 0) {
            SparseArray<PersistentSyncState> clone = externalAbos.clone();
            for (int i = 0; i < clone.size(); i++) {
                PersistentSyncState abo = clone.valueAt(i);
                App.getInstance().getIoExecutor().execute(new ExternalAboCheck(abo));
            }
        }

    }

    /**
     * Synchronized together with setEntitlements, so a reader never sees the field halfway through
     * an update.
     */
    public synchronized AccessSnapshot getEntitlements() {
        return entitlements;
    }

    /**
     * Returns the list of all registered external abos.
     *
     * @return list of external abos
     */
    public ArrayList<PersistentSyncState> getExternalAbos() {
        // The list follows the SparseArray's ascending key order.
        ArrayList<PersistentSyncState> ret = new ArrayList<PersistentSyncState>();
        synchronized (externalAbos) {
            for (int i = 0; i < externalAbos.size(); i++) {
                ret.add(externalAbos.get(externalAbos.keyAt(i)));
            }
        }
        return ret;
    }


    /**
     * Returns all ids currently granting access to the given doc.
     *
     * @param doc
     * @return the granting ids
     */
    public String[] getGrantedIds(Issue doc) {

        // The result lists doc-level ids, then group-level ids, then each external abo's keys,
        // then the product ids of matching access items; noIds is summed first so the array is
        // allocated at its exact size.
        String[] ids1 = grantedIdsByDoc.get(doc.getId());
        String[] ids2 = grantedIdsByProduct.get(doc.getGroup().getResolvedId());
        int noIds = (ids1 == null ? 0 : ids1.length) + (ids2 == null ? 0 : ids2.length);



        // Items are picked by the same product rules hasAccess uses further down; the outer
        // condition only decides whether the scan runs at all.
        List<AccessItem> items = new ArrayList<>();
        AboProduct customProduct = doc.getMainProduct(false);
        List<AboProduct> abos = doc.getFilteredProducts(false);
        AccessSnapshot snapshot = getEntitlements();
        if (snapshot != null) {
            if (abos.size() > 0 || (customProduct != null && !customProduct.isConsumable())) {

                for (AccessItem ai : snapshot.mAccessItems) {

                    // A subscription item counts when its product id equals a filtered product id,
                    // ignoring case, and it is active on the issue's release date; it is added
                    // once for every product it matches.
                    if (ai.mType == AccessItem.AccessType.ABO) {
                        for (AboProduct abo: abos) {
                            if (abo.getProductId().equalsIgnoreCase(ai.mProductId)) {
                                if (ai.isActiveOn(doc.getReleaseDate())) items.add(ai);
                            }
                        }
                    }

                    // A single-issue item counts only against the main product; a null item
                    // product id is skipped.
                    if (customProduct != null && ai.mType == AccessItem.AccessType.SINGLE) {
                        if (ai.mProductId != null && ai.mProductId.equalsIgnoreCase(customProduct.getProductId())) {
                            if (ai.isActiveOn(doc.getReleaseDate())) items.add(ai);
                        }
                    }
                }
            }
        }







        noIds += items.size();

        ArrayList<String []> tmp = new ArrayList<String[]>();
        for (int i = 0; i < externalAbos.size(); i++) {
            // Each external abo is treated as an AboLoginRequest and asked for its keys for this
            // issue; the arrays are kept in tmp so they can be copied after allocation.
            String[] ids3 = ((AboLoginRequest) externalAbos.valueAt(i)).getKeys(doc);
            tmp.add(ids3);
            noIds += ids3.length;
        }
        String[] ret = new String[noIds];


        int index = 0;
        if (ids1 != null) {
            System.arraycopy(ids1, 0, ret, 0, ids1.length);
            index += ids1.length;
        }
        if (ids2 != null) {
            System.arraycopy(ids2, 0, ret, index, ids2.length);
            index += ids2.length;
        }
        for (int i = 0; i < tmp.size(); i++) {
            String[] ids3 = tmp.get(i);
            System.arraycopy(ids3, 0, ret, index, ids3.length);
            index += ids3.length;
        }
        // Access item ids go into the slots left after all copied arrays, which is where index
        // stands after the loops above.
        for (int i = 0; i < items.size(); i++) {
            ret[index+i] = items.get (i).mProductId;
        }



        return ret;
    }

    /**
     * Returns true on the first source that grants access: cached doc ids, cached group ids, items
     * of the same group, local access, product-matched items, then external abos.
     */
    public boolean hasAccess(Issue doc) {

        // check cached access via doc ids
        String[] cachedPurchases = grantedIdsByDoc.get(doc.getId());
        // Only presence is tested; the array's contents are not read here.
        if (cachedPurchases != null) {
            return true;
        }

        // check cached access via product ids
        IssueGroup product = doc.getGroup();
        // The release date decides which items are active; a null date makes every item of the
        // group count.
        Date localDate = doc.getReleaseDate();
        int prodId = product.getResolvedId();
        boolean groupAccess = grantedIdsByProduct.get(prodId) != null;
        if (!groupAccess) {
            if (getEntitlements() != null) {
                ArrayList<AccessItem> targetItems = new ArrayList<AccessItem>();
                for (AccessItem ai: getEntitlements().mAccessItems) {
                    // An item belongs to the issue's group when its group id equals the group's
                    // resolved id.
                    if (ai.mGroupId != prodId) continue;
                    if (localDate != null) {
                        if (ai.isActiveOn(localDate)) targetItems.add(ai);
                    } else {
                        targetItems.add(ai);
                    }
                }
                groupAccess = targetItems.size() > 0;
            }
        }
        if (groupAccess) {
            return true;
        }

        // check for local access
        IssueSnapshot localIssues = App.getInstance().getStatsManager().getState();
        // Local access is looked up by issue id in the state the stats manager holds; a missing
        // state means no local access.
        if (localIssues != null && localIssues.hasLocalAccess(doc.getId())) {
            return true;
        }


        // This pass repeats the product matching of getGrantedIds but returns at the first active
        // match instead of collecting.
        AboProduct customProduct = doc.getMainProduct(false);
        List<AboProduct> abos = doc.getFilteredProducts(false);
        AccessSnapshot snapshot = getEntitlements();
        if (snapshot != null) {
            if (abos.size() > 0 || (customProduct != null && !customProduct.isConsumable())) {
                for (AccessItem ai : snapshot.mAccessItems) {

                    if (ai != null && ai.mType == AccessItem.AccessType.ABO) {
                        for (AboProduct abo : abos) {
                            if (abo != null && abo.getProductId() != null && abo.getProductId().equalsIgnoreCase(ai.mProductId)) {
                                if (ai.isActiveOn(doc.getReleaseDate())) {
                                    return true;
                                }
                            }
                        }
                    }

                    if (customProduct != null && ai.mType == AccessItem.AccessType.SINGLE) if (ai.mProductId.equalsIgnoreCase(customProduct.getProductId())) {
                        if (ai.isActiveOn(doc.getReleaseDate())) {
                            return true;
                        }
                    }
                }
            }
        }

        // External abos are consulted last, so any cached, local or purchased access decides
        // first.
        boolean external = hasExternalAboAccess(doc);
        if (external) {
            return true;
        }

        return false;
    }

    /**
     * Reads the field once into a local so a concurrent clone-and-swap cannot change the array
     * during the loop; the first abo that allows the issue wins.
     */
    public boolean hasExternalAboAccess(Issue doc) {

        SparseArray<PersistentSyncState> abos = externalAbos;
        if (abos.size() == 0) return false;
        for (int i = 0; i < abos.size(); i++) {
            AboLoginRequest login = (AboLoginRequest) abos.get(abos.keyAt(i));
            if (login.isAllowed(doc)) return true;
        }
        return false;
    }

    protected void openPayLib() {

        // Uses the pay library settings from the app configuration; completion arrives later as
        // evPayLibInitDone.
        PayLibInitializer.initialize(App.getInstance(), App.getInstance().getAppConfig().getPayLibConfig(),  null);
    }

    /**
     * External abo checks are queued on the calling thread; reopening the pay library and arming a
     * new RestoreTrigger happen on the IO executor.
     */
    public void reinitialize() {
        // refresh external abos
        refreshExternalAbos();
        // Assigning pendingRestore replaces any earlier trigger, which keeps only the newest one
        // reachable.
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // recreate paylib
                if (!payLibReady) openPayLib();

                // sync purchases
                 pendingRestore = new RestoreTrigger();
            }
        };
        App.getInstance().getIoExecutor().execute(run);
    }


    /**
     * Reports a redeemed coupon as purchase event type 4.
     */
    protected void sendCouponStatus(AccessItem item) {

        TrackingEventHandler.PurchaseData params = new TrackingEventHandler.PurchaseData(item.mOrderId);

        // A negative issue id is replaced by the id of the group's latest issue; if the lookup
        // fails the negative id is sent unchanged.
        int docKey = item.mIssueId;
        if (docKey < 0) {
            try {
                IssueGroup group = App.getInstance().getCurrentAppState().getSession().getGroupById(item.mGroupId);
                if (group != null) {
                    Issue doc = group.getLatestIssue();
                    if (doc != null) docKey = doc.getId();
                }
            } catch (Throwable ex) {

            }
        }

        App.getInstance().getTrackingPrefs().trackPurchase(item.mProductId, 4, docKey, item.mGroupId, item.mStartDate, item.mEndDate, params);
    }

    /**
     * Chooses the tracking code: 2 for an auto-renewing subscription, 0 when there is no earlier
     * item, 3 when an earlier item exists.
     */
    protected void sendPurchaseEvent(AccessItem item, AccessItem old) {
        int eventType = 0;
        boolean isRenewal = false;

        boolean isRestored   = item.mIsRestoredViaStore;

        // Auto-renewal is checked first, so a renewing subscription is reported as 2 even when an
        // older item exists.
        if (item.mType == AccessItem.AccessType.ABO && item.mIsAutoRenewal) {
            eventType = 2;
            isRenewal = true;
        } else {
            if (old == null) {
                eventType = 0;
            } else {
                eventType = 3;
            }
        }

        // Flags go out as "1" or "0" strings; a failed put just leaves that field out.
        TrackingEventHandler.PurchaseData params = new TrackingEventHandler.PurchaseData(item.mOrderId);
        try { params.put("is_restored", isRestored ? "1" : "0"); } catch (Throwable ex) { }
        String token = item.mGpToken;
        if (token != null) {
            try { params.put("gp_token", token); } catch (Throwable ex) { }
        }
        params.setOriginalProduct(item.mOriginalStoreProduct);
        try { params.put("is_renewal", isRenewal ? "1" : "0"); } catch (Throwable ex) { }
        params.setAmount(Double.isNaN(item.mPriceVal) ? null : (Double.toString(item.mPriceVal)));
        params.setCurrency(item.mPriceCurrency);

        App.getInstance().getTrackingPrefs().trackPurchase(item.mProductId, eventType, item.mIssueId, item.mGroupId, item.mStartDate, item.mEndDate, params);
    }


    /**
     * Runs the payments list request on the calling thread with execute, unlike restorePurchases
     * which sends the same request asynchronously.
     */
    protected StatusCallback fetchStatus() {

        System.currentTimeMillis();
        DeviceRegistry.UserId uid = App.getInstance().getAccountManager().getUserId();
        // Every "%@" in the configured URL is replaced by the device's udid.
        String url = App.getInstance().getCurrentAppState().getConfig().getPaymentsListUrl().replace("%@", uid.udid);

        StatusCallback cb = new StatusCallback();

        P4PHttp.RequestBuilder builder = App.getInstance().getPushSettings().getDefaultRequestByString(url);
        builder.setProcessor(cb);
        builder.execute();
        // Returns null when the callback reports no success, so callers can retry; CouponRedeem
        // tries twice.
        if (!cb.isSuccess()) return null;
        return cb;
    }


    /**
     * ==============================
     * GOOGLE PLAY / PURCHASE
     * ==============================
     */


    public Purchase startPayLibPurchase(AboProduct aboProduct, Issue doc) {

        // Blocks until the billing task reports a result; anything other than TRUE, or any
        // exception, including the cast of the pay library instance, yields null.
        try {
            PlayBillingManager pl = (PlayBillingManager) PayLibBase.getInstance();
            Purchase purchase = new GooglePlayPurchaseTag(aboProduct, doc);

            SkuItem item = purchase.skuDetails;
            // The sku item's selected flag is set to whether the product is consumable, and its
            // payload is cleared before the purchase starts.
            item.setSelected(aboProduct.isConsumable());
            item.setPayload(null);
            // The billing task is bound to the current activity and runs on the scheduled
            // executor, not on the IO executor.
            PlayBillingManager.PurchaseTask purchaseTask = pl.new PurchaseTask(App.getInstance().getCurrentActivity(), null, item, purchase);
            purchaseTask.executeOnExecutor(App.getInstance().getScheduledExecutor(), null);
            // awaitResult waits on this thread for the task's outcome.
            if (!Boolean.TRUE.equals(purchaseTask.awaitResult())) return null;

            return purchase;
        }
        catch (Throwable tx) {}

        return null;
    }



    /**
     * ==============================
     * COUPON CODE
     * ==============================
     */

    public CouponRedeem redeemCoupon(String couponCode) {
        // Returns with status 2 already set; the final status is announced by
        // evCouponRequestStatusUpdate.
        CouponRedeem ret = new CouponRedeem(couponCode);
        ret.redeem();
        return ret;
    }


    /**
     * Removing an id that is absent still posts the update event.
     */
    public void removeExternalAbo(PersistentSyncState abo) {
        SparseArray<PersistentSyncState> clone = externalAbos.clone();
        clone.remove(abo.getId());
        externalAbos = clone;
        // Posted so that listeners re-run their access checks without the removed abo.
        EventPoster.post("evDocAccessUpdated", null);
    }

    /**
     * Fires off the restore and returns; completion is announced by evRestorePurchasesDone with a
     * Boolean result.
     */
    public void restorePurchases() {

        // Cheap early exit; the compareAndSet below covers two callers that both pass this check.
        if (restoreTask.get() != null) return;

        DeviceRegistry.UserId uid = App.getInstance().getAccountManager().getUserId();
        String url = App.getInstance().getCurrentAppState().getConfig().getPaymentsListUrl().replace("%@", uid.udid);

        RestoreTask task = new RestoreTask(url);
        // A caller that loses the race returns here without sending a request.
        if (!restoreTask.compareAndSet(null, task)) return;



        // external abos
        refreshExternalAbos();

        System.currentTimeMillis();

        // The callback and request are stored on the task before sendAsync, so the task's listener
        // can match the completion event by comparing its data to restoreRequest.
        task.restoreResponse = new StatusCallback();
        P4PHttp.RequestBuilder builder = App.getInstance().getPushSettings().getDefaultRequestByString(task.restoreUrl);

        builder.setProcessor(task.restoreResponse);
        task.restoreRequest = builder.buildRequest();
        // After sending, a ready pay library is queried directly; otherwise it is opened and
        // RestoreTask queries it when evPayLibInitDone arrives. evRestorePurchasesStarted is
        // posted last.
        task.restoreRequest.sendAsync();

        // paylib
        if (payLibReady) PayLibBase.getInstance().isAvailable();
        else openPayLib();

        // EVENT
        EventPoster.post("evRestorePurchasesStarted", null);
    }


    /**
     * Publishes the snapshot, posts evDocAccessUpdated, saves it with SaveTask on the IO executor,
     * then reports pending coupons.
     */
    public synchronized void setEntitlements(AccessSnapshot accessSnapshot) {
        this.entitlements = accessSnapshot;
        EventPoster.post("evDocAccessUpdated", null);
        SaveTask task = new SaveTask(this);
        App.getInstance().getIoExecutor().execute(task);

        // For each pending coupon id, every access item whose product id equals that id is
        // reported, and the id is then removed from the stored set, whether or not an item
        // matched.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Set<String> ids = getProcessingCouponIds();
                for (String id: ids) {
                    // Read inside the loop, so a snapshot set while this runs is used for the
                    // remaining ids.
                    List<AccessItem> items = getEntitlements().mAccessItems;
                    try {
                        for (AccessItem item: items) {
                            // Stored ids carry the "COUPON-" prefix, so only items whose product
                            // id has that exact form match here.
                            if (item.mProductId.equals(id)) {
                                sendCouponStatus(item);
                            }
                        }
                    } catch (Throwable e) {
                    }

                    ids = getProcessingCouponIds();
                    // Removes the prefixed form, whichever form the id had; the set is re-read
                    // first so ids added meanwhile are kept.
                    ids.remove(id.startsWith("COUPON-") ? id : couponKey(id));
                    SharedPreferences sharedPref = App.getInstance().getSharedPreferences("couponOrderIds", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putStringSet("couponProductIdsInProcessing", ids).apply();
                }
            }
        };

        // Coupon reporting is skipped when no app state exists; the snapshot is still saved.
        if (App.getInstance().getCurrentAppState() != null) App.getInstance().getIoExecutor().execute(run);
    }


    /**
     * ==============================
     * TASKS
     * ==============================
     */

    static String cacheKey(PurchaseManager manager) {
        // The key is the current user id's hash followed by "ac", giving each user id its own
        // cache entry.
        return App.getInstance().getAccountManager().getUserId().getHash() + "ac";
    }


    /**
     * Restores once both the app init and the user id have been seen; it can fire more than once,
     * since later user id events call tryRestore again.
     */
    protected class RestoreTrigger implements EventListener {

        protected volatile boolean userReady = false;
        protected volatile boolean appInitDone = false;

        protected RestoreTrigger() {
            EventPoster.register("evAppInitDone", this);
            EventPoster.register("evUserIdEstablished", this);
            EventPoster.register("evUserIdrefreshed", this);

            DeviceRegistry.UserId id = App.getInstance().getAccountManager().getUserId();
            // At creation the user counts as ready only if an id exists and has a previous value.
            userReady = id != null && id.previous != null;
        }

        /**
         * Both flags are required, so whichever event arrives last triggers the restore.
         */
        protected void tryRestore() {
            if (userReady && appInitDone) {
                App.logInfo("P4PLib2", "RestorePurchasesTrigger execute");
                restorePurchases();
            }
        }

        @Override
        public boolean onEvent(String event, Object data) {

            if (event.equals("evAppInitDone")) {
                AppState state = (AppState) data;
                // When the config disables restore, appInitDone stays false and this trigger
                // cannot fire until another init event says otherwise.
                if (state.getConfig().isRestoreDisabled()) return true;
                appInitDone = true;
                tryRestore();
                return false;
            }

            // Both user id events recompute readiness from the account manager rather than from
            // the event data.
            if (event.equals("evUserIdEstablished")) {
                userReady = App.getInstance().getAccountManager().getUserId() != null;
                tryRestore();
            }

            else if (event.equals("evUserIdrefreshed")) {
                userReady = App.getInstance().getAccountManager().getUserId() != null;
                tryRestore();
            }

            return true;
        }
    }



    /**
     * ==============================
     * CROSS THREAD EXCHANGE
     * ==============================
     */


    private class RestoreTask implements EventListener, Runnable {

        /**
         * URL built by restorePurchases with the user's udid filled in.
         */
        protected String restoreUrl;
        protected StatusCallback restoreResponse;
        protected P4PHttp.Request restoreRequest;
        /**
         * Stays null until the pay library reports; together with a parsed server response it is
         * what allows run to start.
         */
        protected List<Purchase> restoredPurchases;

        /**
         * Written from event callbacks; once either is true, later events are ignored by the first
         * check in onEvent.
         */
        protected boolean cancelled = false;
        protected boolean finished  = false;

        RestoreTask(String restoreUrl) {
            this.restoreUrl = restoreUrl;
            EventPoster.register("evPayLibPurchasesRestored", this);
            EventPoster.register("evPayLibShutdown", this);
            EventPoster.register("evPayLibInitDone", this);
            EventPoster.register("P4PHttp_asyncReqDone", this);
        }

        @Override
        public boolean onEvent(String event, Object data) {

            // A task that has completed or been cancelled ignores every later event.
            if (finished || cancelled) return false;

            try {
                // Only the completion of this task's own request counts; a failed response ends
                // the restore right away with false.
                if (event.equals("P4PHttp_asyncReqDone") && data == restoreRequest) {
                    if (!restoreRequest.getLastResponse().isOk()) {
                        synchronized (PurchaseManager.this) {
                            finished = true;
                            finish(false);
                        }
                    }
                    return false;

                } else if (event.equals("evPayLibPurchasesRestored")) {

                    // The pay library's restored purchases arrive as a list in the event data.
                    restoredPurchases = (List<Purchase>) data;
                    return false;

                } else if (event.equals("evPayLibInitDone")) {
                    // When initialization fails, an empty list stands in for the store results, so
                    // the restore can still finish with the server data alone.
                    Boolean success = (Boolean) data;
                    if (success) {
                        PayLibBase.getInstance().isAvailable();
                    } else {
                        restoredPurchases = new ArrayList<Purchase>();
                    }
                    return false;
                } else if (event.equals("evPayLibShutdown")) {
                    // A pay library shutdown cancels the task; the finally block then reports
                    // failure through finish.
                    cancelled = true;
                    finished = true;
                    return false;
                }
            } catch (Throwable t) {
                cancelled = true;
            } finally {
                // The finally block runs after every branch: once both inputs are present the
                // merge is queued on the IO executor; a cancelled task is finished with false.
                if (restoredPurchases != null && restoreResponse.isParsed()) {
                    App.getInstance().getIoExecutor().execute(this);
                    finished = true;
                } else if (cancelled) {
                    finish(false);
                }
            }
            // other events: keep listening while the task is still running
            return !finished && !cancelled;
        }



        /**
         * Runs on the IO executor after both inputs are in; it merges them and publishes the new
         * snapshot.
         */
        @Override
        public void run() {

            try {
                // Starts from an empty store when no snapshot exists yet.
                PurchaseStore cache = getEntitlements() == null ? new PurchaseStore() : getEntitlements().toAccessCache();
                List<Purchase> purchases = restoredPurchases;

                // filter unresolved
                cache.purchases = new ArrayList<Purchase>();
                // Only resolved purchases are kept; the store's previous purchase list is
                // replaced, not extended.
                if (purchases != null) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        if (purchase.isResolved()) cache.purchases.add(purchase);
                    }
                }
                // The server response may be null when parsing failed; the merge below is then
                // skipped.
                cache.json = restoreResponse.getResponse();



                // process server response
                if (cache.json != null) {
                    // A missing status counts as "error", so only an explicit "ok" merges server
                    // records.
                    String status = cache.json.optString("status", "error");
                    if (status.equalsIgnoreCase("ok")) try {
                        cache.restorePurchases();
                    } catch (Throwable t2) {
                        // A failure while merging is logged and the snapshot is still updated, and
                        // the restore still ends with success.
                        DateUtils.log("");
                    }
                }
                cache.updateSnapshot();

                finish(true);

            } catch (Throwable t) {
                finish(false);
            }
        }

        protected void finish(boolean success) {

            // The slot is cleared before the done event is posted, so a listener of
            // evRestorePurchasesDone can start a new restore.
            restoreTask.set(null);
            EventPoster.post("evRestorePurchasesDone", success);
        }
    }


    /**
     * Result handle returned by startPurchase; the flags are volatile because the IO task sets
     * them while the UI thread reads them.
     */
    public static class PurchaseHandle {

        Issue doc;
        AboProduct purchase;
        /**
         * Outcome of the free claim, readable by listeners of evFreeIssueStatusUpdate.
         */
        protected volatile boolean claimed;
        protected volatile boolean failed;


        /**
         * Calls doc.getGroup().getResolvedId() and drops the result, so a null doc or group fails
         * here.
         */
        protected PurchaseHandle(Issue doc, AboProduct purchase) {
            this.doc = doc;
            this.doc.getGroup().getResolvedId();
            this.purchase = purchase;
            if (this.purchase != null) purchase.getProductId();
        }

        /**
         * Called by code that performs the free claim; nothing in this class calls it.
         */
        void onFreeSessionClaimed() {
            claimed = true;
        }

        void onFreeSessionFailed() {
            failed = true;
        }
    }



    /**
     * ==================================================================
     *  TASKS
     *  ==================================================================
     */

    protected class ExternalAboCheck implements Runnable {

        /**
         * The abo to sync; one check object is created per scheduled run.
         */
        protected final PersistentSyncState externalAbo;

        protected ExternalAboCheck(PersistentSyncState externalAbo) {
            this.externalAbo = externalAbo;
        }

        @Override
        public void run() {

            // Rechecked on the executor because another check may have refreshed the abo after
            // this one was queued.
            if (!externalAbo.needsRefresh()) return;
            // The sync result's ordinal picks the outcome: 0 valid, 1 invalid, 2 could not check;
            // any other ordinal does nothing.
            int result = EnumUtils.ordinalOf(externalAbo.sync());

            switch (result) {
                case 0:

                    // An auto abo enters the stored array only at this point, after its first
                    // valid sync.
                    if (externalAbo.isAuto()) {
                        SparseArray<PersistentSyncState> clone = externalAbos.clone();
                        clone.put(externalAbo.getId(), externalAbo);
                        externalAbos = clone;
                    }

                    EventPoster.post("evExternalAboCheckStatusValid", externalAbo);
                    if (externalAbo.isAuto()) EventPoster.post("evDocAccessUpdated", null);
                    // After this the abo is no longer auto, so a later trackExternalAbo stores it
                    // as a manual one and checks it without the initial-check event.
                    if (externalAbo.isAuto()) externalAbo.setAuto(false);
                    break;

                case 1:
                    // An invalid abo is removed whether it was stored or not, and listeners are
                    // told through evExternalAboCheckStatusInvalid.
                    SparseArray<PersistentSyncState> clone = externalAbos.clone();
                    clone.remove(externalAbo.getId());
                    externalAbos = clone;
                    EventPoster.post("evExternalAboCheckStatusInvalid", externalAbo);
                    break;

                // A failed check keeps the abo, so its access stays as it was.
                case 2:
                    EventPoster.post("evExternalAboCheckStatusFailedToCheck", externalAbo);
                    break;
            }

        }
    }




    /**
     * Both the HTTP response processor and the status holder for one coupon redemption; process
     * runs on the thread executing the request.
     */
    public static class CouponRedeem extends P4PHttp.JsonResponseProcessor {

        private String couponCode;
        /**
         * Volatile so UI code polling getStatus sees values written by the IO thread.
         */
        private volatile int status = 1;
        private JSONObject response;
        private String orderId;
        protected CouponRedeem(String couponCode) {
            this.couponCode = couponCode;
        }

        @Override
        public P4PHttp.Response process(P4PHttp.Response resp) {
            try {

                // A transport failure or an unparsable body both map to status 5.
                if (!resp.isOk()) {
                    status = 5;
                    return resp;
                }

                response = parseJson(resp);
                if (response == null) {
                    status = 5;
                    return resp;
                }

                // The order id defaults to an empty string when the server sends none.
                String serverStatus = response.optString("status", "error");
                orderId = response.optString("orderId", "");

                // Server status words are compared ignoring case; any unknown word becomes 5.
                if (serverStatus.equalsIgnoreCase("ok")) {
                    status = 3;
                } else if (serverStatus.equalsIgnoreCase("notexists")) {
                    status = 8;
                } else if (serverStatus.equalsIgnoreCase("notvalidyet")) {
                    status = 6;
                } else if (serverStatus.equalsIgnoreCase("notvalidforapp")) {
                    status = 7;
                } else {
                    status = 5;
                }

            } catch (Throwable t) {
                resp.setError(t);
                status = 5;
            }

            return resp;
        }

        /**
         * Runs the whole redemption on the IO executor; every path that reaches the end posts
         * evCouponRequestStatusUpdate with this object.
         */
        protected void redeem() {

            Runnable run = new Runnable() {
                @Override
                public void run() {

                    try {
                        // The configured URL carries two placeholders: the first is filled with
                        // the udid, then every remaining one with the coupon code.
                        String url = App.getInstance().getCurrentAppState().getConfig().getCouponCheckUrl();
                        url = url.replaceFirst("%@", App.getInstance().getAccountManager().getUserId().udid);
                        url = url.replace("%@", couponCode);
                        P4PHttp.RequestBuilder builder = App.getInstance().getPushSettings().postDefaultRequest(url);
                        builder.setProcessor(CouponRedeem.this);
                        P4PHttp.Response resp = builder.execute();
                        // status was just set by process on this same thread, because execute is
                        // synchronous.
                        if (status == 3) {

                            PurchaseManager sessionStore = App.getInstance().getSessionStore();

                            SharedPreferences sharedPref = App.getInstance().getSharedPreferences("couponOrderIds", Context.MODE_PRIVATE);
                            Set<String> processingIds = sessionStore.getProcessingCouponIds();
                            // The coupon is marked as pending and its order id stored, so a later
                            // setEntitlements can report it.
                            processingIds.add(couponKey(couponCode));
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putStringSet("couponProductIdsInProcessing", processingIds).putString(couponKey(couponCode), orderId).apply();

                            StatusCallback statusCallback;
                            // The status fetch is tried at most twice: after a first null,
                            // --retryCount gives 1 and loops; after a second null it gives 0 and
                            // stops.
                            int retryCount = 2;
                            do {
                                statusCallback = App.getInstance().getSessionStore().fetchStatus();
                            } while (statusCallback == null && --retryCount > 0);

                            // If both fetches fail, the method returns here without posting the
                            // event, and status stays 3.
                            if (statusCallback == null) return;

                            // Needs an existing snapshot; the server records are merged into a
                            // copy of it.
                            PurchaseStore cache = App.getInstance().getSessionStore().getEntitlements().toAccessCache();
                            cache.json = statusCallback.getResponse();
                            cache.restorePurchases();

                            // setEntitlements both publishes the snapshot and reports and clears
                            // the pending coupon.
                            AccessSnapshot snapshot = cache.buildSnapshot();
                            App.getInstance().getSessionStore().setEntitlements(snapshot);

                            status = 4;

                        } else {
                            // Server-rejected codes keep their specific status; only an
                            // unsuccessful response overrides them with 5.
                            if (!resp.isSuccessful()) {
                                status = 5;
                            }
                        }
                    } catch (Throwable exc) {
                        status = 5;
                    }

                    EventPoster.post("evCouponRequestStatusUpdate", CouponRedeem.this);
                }
            };

            // Status values used here: 1 new, 2 queued, 3 redeemed by the server, 4 entitlements
            // refreshed, 5 error, 6 not valid yet, 7 not valid for this app, 8 unknown code.
            // Queued is set before the task runs, so it never overwrites the task's result.
            status = 2;
            App.getInstance().getIoExecutor().execute(run);
        }


        /**
         * Safe to poll from any thread, since the field is volatile.
         */
        public int getStatus() {
            return status;
        }
    }

    /**
     * Holds the parsed payments list body; the same class is used by fetchStatus and by
     * RestoreTask.
     */
    public static class StatusCallback extends P4PHttp.JsonResponseProcessor {

        private JSONObject response;


        @Override
        public P4PHttp.Response process(P4PHttp.Response resp) {
            try {

                // On a parse failure the response stays null and the raw response is returned
                // untouched; exceptions are recorded on the response.
                response = parseJson(resp);
                if (response == null) {
                    return resp;
                }

                response.optString("status", "error");

            } catch (Throwable t) {
                resp.setError(t);
            }

            return resp;
        }

        /**
         * Returns null until a body has been parsed successfully.
         */
        public JSONObject getResponse() {
            return response;
        }
    }
}
