/*
 * Keeps the in-memory list of access entitlements (AccessItem) and builds it from three sources:
 * store purchases added one at a time, the server's payments JSON held in json, and the local
 * Purchase records in purchases. restorePurchases rebuilds the whole list. It first sets aside
 * print and unsynced items, then turns each payment into items, folds in local purchases through
 * itemsForPurchase and mergeAccessItem, and finally re-appends the items it set aside. syncPending
 * posts every unsynced item to the payments server and rewrites it from the answer. updateSnapshot
 * is the synchronized entry point: it builds a snapshot, runs syncPending and hands the snapshot
 * to the session store. Duplicate detection everywhere relies on AccessItem.equals and hashCode,
 * through indexOf, contains and HashMap keys.
 */
package app.access;

import android.content.SharedPreferences;

import app.magazine.group.AboProduct;
import app.magazine.group.DateRange;
import app.magazine.group.Edition;
import app.magazine.group.EditionItem;
import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;
import app.magazine.group.PdfPlaces;
import app.magazine.group.Purchase;
import app.access.AccessItem.AccessType;
import app.magazine.util.DateUtils;

import common.enums.util.EnumUtils;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PConstants;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.core.TrackingEventHandler;
import com.obnomex.util.FontLoader;
import com.obnomex.util.GmtDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStore {
    /**
     * Day-level pattern with a US locale, used only by parseRestoredItems to read the "date" of
     * each purchase returned by the server.
     */
    protected SimpleDateFormat dateFormat = new GmtDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Local purchase records that the third phase of restorePurchases reconciles against the
     * restored payments; the list is also passed into every snapshot.
     */
    protected List<Purchase> purchases = new ArrayList<>();
    /**
     * The entitlement list itself. The add methods append to it, restorePurchases clears and
     * rebuilds it, parseRestoredItems appends to it, and syncPending edits its items in place;
     * only updateSnapshot is synchronized.
     */
    protected List<AccessItem> accessItems = new ArrayList<>();
    /**
     * Server payments response; restorePurchases reads its "payments" array, so it has to be set
     * before that method runs.
     */
    protected JSONObject json = null;
    /**
     * One calendar shared by every create method and by the coupon branch of restorePurchases:
     * each call sets it to a start date and adds days. Overlapping calls from two threads could
     * therefore mix up each other's end dates.
     */
    protected Calendar calendar = DateUtils.newCalendar();

    /**
     * Keeps at most one item per equality class and lets a newcomer replace a duplicate only when
     * it brings data the stored one lacks. For example, if the stored item has order id "RESTORED"
     * and no token, and the new one has a real order id, the score is 1 and the new item wins.
     */
    private void mergeAccessItem(AccessItem entry) {
        // indexOf relies on AccessItem.equals, so "duplicate" means whatever fields that method
        // compares.
        int within = accessItems.indexOf(entry);

        if (within >= 0) {
            //got a duplicate entry
            final AccessItem existing = accessItems.get(within);

            int score = 0;

            // The "RESTORED" placeholder counts as no order id at all, so a real id always beats
            // it.
            if (entry.mOrderId != null && (existing.mOrderId == null || existing.mOrderId.equals("RESTORED")))
                ++score;
            if (entry.mGpToken != null && existing.mGpToken == null)
                ++score;
            if (!Double.isNaN(entry.mPriceVal) && Double.isNaN(existing.mPriceVal))
                ++score;
            if (entry.mPriceCurrency != null && existing.mPriceCurrency == null)
                ++score;

            // Any single gain is enough, and the whole object is swapped rather than merged, so
            // fields only the old item had are dropped.
            if (score > 0) {
                accessItems.set(within, entry);
            }
        } else {
            // No equal item exists yet, so the entry is simply appended.
            accessItems.add(entry);
        }
    }

    /**
     * Builds an entitlement from a product, a computed period and an issue, and appends it without
     * any duplicate check. The group id comes from the issue's group through getResolvedId.
     * createItem types the entry SINGLE when durationDays is 1 or less and ABO otherwise. No
     * token, price or currency is carried.
     */
    public AccessItem addAbo(AboProduct product, PeriodInfo period, Issue issue, String orderId) {
        AccessItem entry;

        if (period.durationDays == 1) {
            entry = createItem(product.getProductId(), product.getSubscriptionPeriod(), issue.getId(), issue.getGroup().getResolvedId(),
                    period.purchaseDate, 1, orderId, null, null, Double.NaN, null, false, false);
        } else {
            entry = createItem(product.getProductId(), product.getSubscriptionPeriod(), issue.getId(), issue.getGroup().getResolvedId(),
                    period.purchaseDate, period.durationDays, orderId, null, null, Double.NaN, null, false, false);
        }

        // createItem returns null only when building the item threw; nothing is added then, and
        // null is returned to the caller.
        if (entry != null)
            accessItems.add(entry);
        return entry;
    }

    /**
     * Turns a fresh Purchase into items. A purchase without a product falls back to its bundle
     * edition. Product ordinal 1 gives a one-day item. Ordinals 3 to 8 give a period item, plus
     * one copy for every other session group that sells the same product id. Any other ordinal
     * adds nothing and returns null. Only the primary item is returned; copies exist only in
     * accessItems.
     */
    public AccessItem addPurchase(Purchase purchase) {
        AccessItem entry = null;
        final AboProduct product = purchase.getProduct();

        if (product == null) {
            final Edition edition = purchase.getBundle();

            // Neither a product nor a bundle: nothing is recorded.
            if (edition == null)
                return null;

            // Passing 0 for both the period and the day count makes createItem type the item
            // SINGLE, with its end date equal to the edition's release date.
            entry = createItem(edition.getProductId(), 0, edition.getIssue().getId(), edition.getGroup().getGroupId(),
                    edition.getReleaseDate(), 0, purchase.getOrderId(), purchase.getOriginalProduct(), purchase.getTitle(), purchase.getPrice(), purchase.getCurrency(), false, false);

            accessItems.add(entry);
        } else switch (EnumUtils.ordinal(product.getType())) {
            case 1:

                // The purchase's mode fills the issue-id slot and its kind the group-id slot. The
                // start date falls back to the purchase time in milliseconds when getDate is null.
                // One day means the item is typed SINGLE.
                entry = createItem(purchase.getProductIdString(), 1, purchase.getMode(), purchase.getKind(),
                        purchase.getDate() != null ? purchase.getDate() : new Date(purchase.getPurchaseTime()), 1, purchase.getOrderId(), purchase.getOriginalProduct(), purchase.getTitle(),
                        purchase.getPrice(), purchase.getCurrency(), false, false);

                accessItems.add(entry);
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // The session store works out the start date and length of the paid period from
                // the product, the current date and the purchased document.
                PeriodInfo period = App.getInstance().getSessionStore().computePeriod(product, App.getInstance().getCurrentDate(), purchase.getDocument());
                entry = createItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), purchase.getMode(), purchase.getKind(),
                        period.purchaseDate, period.durationDays, purchase.getOrderId(), purchase.getOriginalProduct(), purchase.getTitle(), purchase.getPrice(), purchase.getCurrency(), false, false);

                accessItems.add(entry);

                // Every link of the chain is null-checked; if any is missing, only the primary
                // item is added and no copies are made.
                if (App.getInstance().getCurrentAppState() != null && App.getInstance().getCurrentAppState().getSession() != null && App.getInstance().getCurrentAppState().getSession().getGroups() != null) {
                    for (IssueGroup group : App.getInstance().getCurrentAppState().getSession().getGroups()) {
                        // A group that sells the same product but differs from the purchase's own
                        // group (its kind) gets its own copy of the entitlement.
                        if (group.hasProduct(purchase.getProductIdString()) && group.getGroupId() != purchase.getKind()) {
                            // The issue id is first looked up in the purchase's group and then in
                            // the other group. If only the first finds it, the other group's issue
                            // with the same release date is used, since the same edition can have
                            // a different id there.
                            Issue issue1 = purchase.getGroup().findIssueById(purchase.getMode());
                            Issue issue2 = group.findIssueById(purchase.getMode());

                            if (issue2 == null && issue1 != null)
                                issue2 = group.findIssueByDate(issue1.getReleaseDate());

                            // -1 marks that no matching issue was found in the other group; the
                            // copy is still added.
                            int docId = -1;
                            if (issue2 != null)
                                docId = issue2.getId();

                            AccessItem entry2 = createItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), docId, group.getGroupId(),
                                    period.purchaseDate, period.durationDays, purchase.getOrderId(), purchase.getOriginalProduct(), purchase.getTitle(), purchase.getPrice(), purchase.getCurrency(), false, false);

                            accessItems.add(entry2);
                        }
                    }
                }
                break;
        }
        return entry;
    }

    /**
     * Erstellt einen Snapshot der aktuellen Purchases
     */
    public AccessSnapshot buildSnapshot() {
        // Hands the current items, purchases and raw JSON to a new AccessSnapshot; whether those
        // are copied depends on that class.
        return new AccessSnapshot(accessItems, purchases, json);
    }

    /**
     * Baut einen AccessSnapshot und setzt diesen in den sessionStore
     */
    public synchronized AccessSnapshot updateSnapshot() {
        // The snapshot is built before syncing, so it reflects the post-sync changes only if it
        // shares the same item objects.
        AccessSnapshot snapshot = buildSnapshot();
        // syncPending returns the number of unsynced items whose upload did not succeed in this
        // pass.
        int syncErrors = syncPending();
        if (syncErrors > 0) {
            App.logInfo("P4PLib2", "setAccessModel->run with " + syncErrors + " syncErrors");
            try {
                // Waits two seconds before one retry while still holding this object's lock. The
                // interruption is swallowed, which clears the thread's interrupted flag.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            // The retry is the syncPending call inside the log message; its count is only logged,
            // and the snapshot is published whatever it returns.
            App.logInfo("P4PLib2", "setAccessModel->run with " + syncPending() + " syncErrors after retry...");
        }
        // Publishes the snapshot built before syncing to the session store.
        App.getInstance().getSessionStore().setEntitlements(snapshot);
        return snapshot;
    }

    /**
     * Builds a subscription item that is already marked synced, so syncPending skips it unless a
     * caller clears mSync. The end date is taken from endDate when given, otherwise it is
     * startDate plus nDays days. Any exception, such as a null startDate together with a null
     * endDate making calendar.setTime throw, yields null instead of an item.
     */
    public AccessItem createAboItem(String productId, final int subscriptionPeriod, final int docId, final int kind,
                                    int nDays, final Date startDate, final Date endDate, String platform, String originalStoreProduct, String gpToken,
                                    String orderId, double priceVal, String currency, boolean restoreViaStore, boolean autoRenewal) {
        try {
            AccessItem entry = new AccessItem();
            entry.mType = AccessType.ABO;
            entry.mSync = true;
            entry.mProductSubscriptionPeriod = subscriptionPeriod;
            entry.mDays = nDays;
            entry.mProductId = productId;
            entry.mIssueId = docId;
            entry.mGroupId = kind;
            entry.mStartDate = startDate;

            // Example: a start on 1 March with nDays 30 gives an end of 31 March, because
            // DAY_OF_YEAR addition rolls over month and year boundaries.
            if (null == endDate) {
                calendar.setTime(startDate);
                calendar.add(Calendar.DAY_OF_YEAR, entry.mDays);
                entry.mEndDate = calendar.getTime();
            } else {
                entry.mEndDate = endDate;
            }

            // A null order id becomes the "RESTORED" placeholder, which mergeAccessItem and
            // parseRestoredItems treat as having no real order id.
            entry.mOrderId = orderId == null ? "RESTORED" : orderId;
            entry.mOriginalStoreProduct = originalStoreProduct;
            entry.mGpToken = gpToken;
            entry.mPlatform = platform;
            entry.mPriceVal = priceVal;
            entry.mPriceCurrency = currency;
            entry.mIsRestoredViaStore = restoreViaStore;
            entry.mIsAutoRenewal = autoRenewal;

            return entry;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * General factory: the type follows nDays (above 1 is ABO; 1, 0 or negative is SINGLE). The
     * platform is fixed to "android" and the order id is stored as given, even when null. mSync
     * isn't set here, so it keeps whatever AccessItem starts with. A null item is returned if
     * construction throws.
     */
    public AccessItem createItem(String productId, final int subscriptionPeriod, final int docId, final int kind,
                                 final Date startDate, int nDays, String orderId, String gpToken, String originalStoreProduct, double priceVal, String currency,
                                 boolean restoreViaStore, boolean autoRenewal) {
        try {
            AccessItem entry = new AccessItem();
            entry.mType = nDays > 1 ? AccessType.ABO : AccessType.SINGLE;
            entry.mProductSubscriptionPeriod = subscriptionPeriod;
            entry.mDays = nDays;
            entry.mProductId = productId;
            entry.mIssueId = docId;
            entry.mGroupId = kind;
            entry.mStartDate = startDate;

            // Unlike the other factories, a null start is accepted and simply leaves the end date
            // null.
            if (startDate != null) {
                calendar.setTime(startDate);
                // With nDays 0, as the edition paths pass, the end date equals the start date.
                calendar.add(Calendar.DAY_OF_YEAR, entry.mDays);
                entry.mEndDate = calendar.getTime();
            } else {
                entry.mEndDate = null;
            }

            entry.mOrderId = orderId;
            entry.mGpToken = gpToken;
            entry.mOriginalStoreProduct = originalStoreProduct;
            entry.mPlatform = "android";
            entry.mPriceVal = priceVal;
            entry.mPriceCurrency = currency;
            entry.mIsRestoredViaStore = restoreViaStore;
            entry.mIsAutoRenewal = autoRenewal;

            return entry;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Builds a synced one-day item for a single issue; the subscription period and day count are
     * both fixed at 1, and autoRenewal is always false. For example, a date of 5 June gives an end
     * of 6 June. A null date makes calendar.setTime throw, and the method then returns null.
     */
    public AccessItem createSingleItem(String productId, final int singleId, final int kind, final Date date, String platform,
                                       String originalStoreProduct, String gpToken, String orderId, double priceVal, String currency, boolean restoreViaStore) {
        try {
            AccessItem entry = new AccessItem();
            entry.mType = AccessType.SINGLE;
            entry.mSync = true;
            entry.mProductSubscriptionPeriod = 1;
            entry.mDays = 1;
            entry.mProductId = productId;
            entry.mIssueId = singleId;
            entry.mGroupId = kind;
            entry.mStartDate = date;

            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, entry.mDays);
            entry.mEndDate = calendar.getTime();
            // Same placeholder rule as createAboItem: a missing order id becomes "RESTORED".
            entry.mOrderId = orderId == null ? "RESTORED" : orderId;
            entry.mOriginalStoreProduct = originalStoreProduct;
            entry.mGpToken = gpToken;
            entry.mPlatform = platform;
            entry.mPriceVal = priceVal;
            entry.mPriceCurrency = currency;
            entry.mIsRestoredViaStore = restoreViaStore;
            entry.mIsAutoRenewal = false;

            return entry;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Returns items whose product id matches case-insensitively. A null date returns all of them;
     * otherwise only those that isActiveOn reports active on that date. Every stored item needs a
     * non-null mProductId, or the comparison throws.
     */
    public List<AccessItem> findItems(String productId, Date date) {
        ArrayList<AccessItem> items = new ArrayList<>();

        for (AccessItem item : accessItems) {
            if (item.mProductId.equalsIgnoreCase(productId)) {
                if (date == null) {
                    items.add(item);
                } else {
                    if (item.isActiveOn(date)) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Baut die Access-Items aus den wiederhergestellten Payments in {@code json} neu auf.
     *
     * @throws ParseException
     * @throws JSONException
     */
    protected void restorePurchases() throws ParseException, JSONException {
        // Print subscriptions are kept aside and are not rebuilt from ordinary payments; they are
        // re-appended at the end.
        final ArrayList<AccessItem> printItems = new ArrayList<AccessItem>();
        // Items still waiting for upload are kept so that a restore cannot drop a purchase the
        // server has not seen yet; they are re-added at the end.
        final ArrayList<AccessItem> unsyncedItems = new ArrayList<AccessItem>();
        // Maps each old item to itself so that a newly built, equal item can fetch the old one and
        // inherit its order id or token. The capacity of twice the list size avoids rehashing.
        final HashMap<AccessItem, AccessItem> existingMap = new HashMap<>(accessItems.size() * 2);
        // Items built from payments whose product can't be resolved. They are never added to
        // accessItems; they only serve later as proof that the server already knows an item, which
        // sets its mSync flag.
        final ArrayList<AccessItem> restoredItems = new ArrayList<AccessItem>();
        // Product ids present in the server's payments; phase three uses this set to decide which
        // local purchases need handling.
        final HashSet<String> restoredProdIds = new HashSet<String>();
        // Local formatter for payment dates. It is separate from the dateFormat field and uses the
        // default locale.
        SimpleDateFormat utcDateFormat = new GmtDateFormat("yyyy-MM-dd");
        AppState state = App.getInstance().getCurrentAppState();
        // Both early returns happen before accessItems.clear(), so a missing app state or session
        // leaves the list untouched.
        if (state == null)
            return;
        PdfPlaces config = state.getSession();

        if (config == null)
            return;

        for (int i = 0; i < accessItems.size(); i++) {
            AccessItem e = accessItems.get(i);
            // Every old item goes into existingMap. Print items go only to printItems, and
            // non-print items with mSync false go only to unsyncedItems.
            if (e.mType == AccessType.PRINT_ABO) {
                printItems.add(e);
            } else if (!e.mSync)
                unsyncedItems.add(e);

            existingMap.put(e, e);
        }

        // From here on the list is rebuilt. A ParseException or JSONException thrown later leaves
        // it partly rebuilt, and the set-aside items are not re-added.
        accessItems.clear();

        // json must be non-null and hold a "payments" array, or this line throws after the list
        // has been cleared.
        final JSONArray payments = json.getJSONArray("payments");

        for (int i = 0; i < payments.length(); i++) {
            final JSONObject payment = payments.getJSONObject(i);
            String productId;
            final JSONObject prodObj = payment.getJSONObject("product");

            productId = prodObj.getString("productId");

            restoredProdIds.add(productId);

            final int nPeriod = prodObj.getInt("subscriptionPeriod");
            // Missing group or issue ids default to -1.
            final int kind = payment.optInt("groupID", -1);
            final int docId = payment.optInt("issueID", -1);
            final JSONArray purchases = payment.getJSONArray("purchases");
            final IssueGroup group = config.getGroupById(kind);

            // Payments for a group the session doesn't know are dropped whole, coupons and print
            // subscriptions included.
            if (null == group) {
                continue; //no group, abort
            }

            //1. first check if this is a resolvable product
            AboProduct product = group.findProduct(productId);
            // Without a network the product can only be resolved through the group; an edition is
            // then never found.
            Edition edition = state.getNetwork() == null ? null : state.getNetwork().findEdition(productId, false);

            // Neither a product nor an edition resolves: the id is checked as a coupon, then as a
            // print subscription, and otherwise restored from the raw payment data.
            if (product == null && edition == null) { //cant resolve, also look for coupons
                // Only the first purchase entry of a coupon payment is read.
                if (AboProduct.isCouponCode(productId)) {
                    //coupon...
                    JSONObject purch = purchases.getJSONObject(0);
                    final int nDays = purch.getInt("days");
                    final Date date = utcDateFormat.parse(purch.getString("date"));
                    final String sysString = purch.optString("sys");
                    // The coupon's real order id may be stored in the "couponOrderIds"
                    // preferences. The key is the product id itself when it starts with "COUPON-",
                    // otherwise PurchaseManager.couponKey(productId).
                    final SharedPreferences prefs = App.getInstance().getSharedPreferences("couponOrderIds", 0);
                    String storedOrderId;
                    if (productId.startsWith("COUPON-"))
                        storedOrderId = prefs.getString(productId, null);
                    else
                        storedOrderId = prefs.getString(PurchaseManager.couponKey(productId), null);

                    AccessItem entry;

                    try {
                        entry = new AccessItem();
                        // As in createItem, more than one day makes the coupon an ABO item. The
                        // end is the date plus nDays, for example a 7-day coupon from 1 May ends
                        // on 8 May.
                        entry.mType = nDays > 1 ? AccessType.ABO : AccessType.SINGLE;
                        entry.mSync = true;
                        entry.mDays = nDays;
                        entry.mProductId = productId;
                        entry.mIssueId = docId;
                        entry.mGroupId = kind;
                        entry.mStartDate = date;
                        calendar.setTime(date);
                        calendar.add(Calendar.DAY_OF_YEAR, entry.mDays);
                        entry.mEndDate = calendar.getTime();
                        // Without a stored id the placeholder "RESTORED" is used, so a later merge
                        // can replace it with a real order id.
                        entry.mOrderId = storedOrderId != null ? storedOrderId : "RESTORED";
                        entry.mPlatform = sysString;
                    } catch (Throwable t) {
                        entry = null;
                    }

                    if (entry != null) {
                        accessItems.add(entry);
                    }
                } else if (productId.startsWith("PrintAbo.")) {
                    // A print subscription is added only if no kept print item already has the
                    // same id (case-insensitive).
                    boolean have = false;

                    for (int aPos = 0; aPos < printItems.size(); aPos++) {
                        AccessItem access = printItems.get(aPos);

                        if (access.mProductId.equalsIgnoreCase(productId)) {
                            have = true;
                            break;
                        }
                    }

                    if (!have) {
                        JSONObject purch = purchases.getJSONObject(0);
                        final Date date = utcDateFormat.parse(purch.getString("date"));
                        final String sysString = purch.optString("sys");
                        AccessItem entry = null;

                        try {
                            String[] parts = null;

                            if (productId.startsWith("PrintAbo.")) {
                                // Drops the nine-character "PrintAbo." prefix and splits the rest
                                // on dots; only 2 or 3 parts are accepted. For example,
                                // "PrintAbo.A.B" splits into ["A", "B"] and is kept, while
                                // "PrintAbo.A" has one part and yields no item.
                                parts = productId.substring(9).split("\\.");

                                if (parts.length != 2 && parts.length != 3)
                                    parts = null;
                            }

                            if (parts != null) {
                                entry = new AccessItem();
                                // Print items have 0 days, no end date and no issue id, and their
                                // order id is always the placeholder.
                                entry.mType = AccessType.PRINT_ABO;
                                entry.mSync = true;
                                entry.mDays = 0;
                                entry.mProductId = productId;
                                entry.mGroupId = kind;
                                entry.mStartDate = date;
                                entry.mEndDate = null;
                                entry.mOrderId = "RESTORED";
                                entry.mPlatform = sysString;
                            }
                        } catch (Throwable t) {
                        }

                        // Appended to printItems, not to accessItems, so the final loop adds it
                        // together with the old print items.
                        if (entry != null)
                            printItems.add(entry);
                    }
                } else {
                    // Each purchase of an unresolved product becomes a single item when the
                    // payment's product period is 1, and a subscription item when it is above 1; a
                    // period of 0 or less produces nothing. These items only feed restoredItems.
                    for (int i2 = 0; i2 < purchases.length(); i2++) {
                        final JSONObject purch = purchases.getJSONObject(i2);
                        final int nDays = purch.getInt("days");
                        final Date date = utcDateFormat.parse(purch.getString("date"));
                        final String sysString = purch.optString("sys");
                        final String orderId = purch.optString("orderId", null);
                        final String transactionId = purch.optString("transactionId", null);
                        final String gpToken = purch.optString("gpToken", null);
                        final String originalStoreProduct = purch.optString("originalStoreProductId", null);

                        AccessItem entry;

                        if (nPeriod == 1) {
                            entry = createSingleItem(productId, docId, kind, date,
                                    sysString, originalStoreProduct, gpToken, orderId, Double.NaN, null, false);
                        } else if (nPeriod > 1) {
                            entry = createAboItem(productId, nPeriod, docId, kind,
                                    nDays, date, null, sysString, originalStoreProduct, gpToken, orderId, Double.NaN, null, false, false);
                        } else {
                            entry = null;
                        }

                        if (entry != null) {
                            restoredItems.add(entry);
                        }
                    }
                }
            } else if (product != null) {
                //if can resolve get the date
                for (int i2 = 0; i2 < purchases.length(); i2++) {
                    // The product resolves within the payment's group: each purchase is rebuilt,
                    // and the old equal item, if any, supplies its order id and fills in a missing
                    // token or original product.
                    final JSONObject purch = purchases.getJSONObject(i2);
                    final int nDays = purch.getInt("days");
                    final Date date = utcDateFormat.parse(purch.getString("date"));
                    final String sysString = purch.optString("sys");
                    final String orderId = purch.optString("orderId", null);
                    final String transactionId = purch.optString("transactionId", null);
                    final String gpToken = purch.optString("gpToken", null);
                    final String originalStoreProduct = purch.optString("originalStoreProductId", null);

                    // Ordinal 1 makes one single item. Every other type gets one subscription item
                    // for each session group whose hasProduct accepts this id.
                    if (EnumUtils.ordinal(product.getType()) == 1) {
                        AccessItem entry = createSingleItem(productId,
                                docId, kind, date,
                                sysString, originalStoreProduct, gpToken, orderId, Double.NaN, null, false
                        );

                        if (entry != null) {
                            // The old item's order id replaces the payment's without any
                            // condition, while the token and original product are only copied when
                            // the payment had none.
                            final AccessItem match = existingMap.get(entry);

                            if (match != null) {
                                //better orderId if available
                                entry.mOrderId = match.mOrderId;
                                //take token and orig orderId if available
                                if (entry.mGpToken == null)
                                    entry.mGpToken = match.mGpToken;
                                if (entry.mOriginalStoreProduct == null)
                                    entry.mOriginalStoreProduct = match.mOriginalStoreProduct;
                            }

                            // No duplicate check happens here; duplicates are only resolved later,
                            // through mergeAccessItem in phase three.
                            accessItems.add(entry);
                        }
                    } else {
                        for (IssueGroup other : state.getSession().getGroups()) {
                            if (other.hasProduct(productId)) {
                                int newKind = other.getGroupId();

                                // The issue is looked up by id in the payment's group first, then
                                // by the purchase date in the target group. The target group's
                                // issue is then found by id, or else by the release date of the
                                // first issue. If nothing is found, the item gets issue id -1.
                                Issue issue1 = group.findIssueById(docId);
                                Issue issue2 = other.findIssueById(docId);

                                if (issue1 == null)
                                    issue1 = other.findIssueByDate(date);

                                if (issue2 == null && issue1 != null)
                                    issue2 = other.findIssueByDate(issue1.getReleaseDate());

                                int newDocId = -1;
                                if (issue2 != null)
                                    newDocId = issue2.getId();

                                // The period comes from the product, while the day count and the
                                // end date (start plus nDays) come from the payment.
                                AccessItem entry = createAboItem(productId, product.getSubscriptionPeriod(), newDocId, newKind,
                                        nDays, date, null, sysString, originalStoreProduct, gpToken, orderId, Double.NaN, null, false, false
                                );
                                if (entry != null) {
                                    final AccessItem match = existingMap.get(entry);

                                    if (match != null) {
                                        //better orderId if available
                                        entry.mOrderId = match.mOrderId;
                                        //take token and orig orderId if available
                                        if (entry.mGpToken == null)
                                            entry.mGpToken = match.mGpToken;
                                        if (entry.mOriginalStoreProduct == null)
                                            entry.mOriginalStoreProduct = match.mOriginalStoreProduct;
                                    }

                                    accessItems.add(entry);
                                }
                            }
                        }
                    }
                }
            } else {
                // Only an edition resolved: each purchase becomes a subscription item whose length
                // covers the longest element of the bundle.
                for (int i2 = 0; i2 < purchases.length(); i2++) {
                    final JSONObject purch = purchases.getJSONObject(i2);
                    final int nDays = purch.getInt("days");
                    final Date date = utcDateFormat.parse(purch.getString("date"));
                    final String sysString = purch.optString("sys");
                    final String orderId = purch.optString("orderId", null);
                    final String transactionId = purch.optString("transactionId", null);
                    final String gpToken = purch.optString("gpToken", null);
                    final String originalStoreProduct = purch.optString("originalStoreProductId", null);

                    // Example: payment days 7 and bundle elements with subscription periods 30 and
                    // 90 give days = 90.
                    int days = nDays;

                    for (EditionItem entry : edition.resolveElements(null)) {
                        // The element's group is dereferenced directly, so each bundle element
                        // must point at a group the session knows.
                        AboProduct ap = state.getSession().getGroupById(entry.getPdfPlaceId()).findProduct(entry.getProductId());
                        if (ap != null)
                            days = Math.max(ap.getSubscriptionPeriod(), days);
                    }

                    // The widened day count is used both as the subscription period and as the
                    // duration.
                    AccessItem entry = createAboItem(productId, days, docId, kind,
                            days, date, null, sysString, originalStoreProduct, gpToken, orderId, Double.NaN, null, false, false
                    );

                    if (entry != null) {
                        // Here only the order id is inherited from an equal old item; the token
                        // and original product are not.
                        final AccessItem match = existingMap.get(entry);

                        if (match != null) {
                            //better orderId if available
                            entry.mOrderId = match.mOrderId;
                        }

                        accessItems.add(entry);
                    }
                }
            }

        }

        // Phase three walks the purchases field; the JSONArray of the same name above was local to
        // the payment loop.
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);

            // A local purchase is handled only if it is unverified, unknown to the server, special
            // or consumable. Verified, non-special, non-consumable purchases whose product came
            // back from the server are treated as covered by the payments.
            if (!purchase.isVerified() || !restoredProdIds.contains(purchase.getProductIdString()) || purchase.isSpecial() || purchase.isConsumable()) {
                // Purchase type 2 (the edition path in itemsForPurchase) whose product the server
                // returned: its items are merged but never cloned into other groups.
                if (purchase.getPurchaseType() == 2 && restoredProdIds.contains(purchase.getProductIdString())) {
                    final List<AccessItem> recovered = itemsForPurchase(state, purchase);
                    if (recovered != null && recovered.size() > 0)
                        for (AccessItem access : recovered) {
                            // An item counts as synced if an equal one existed before the restore
                            // or was built from an unresolved payment; otherwise mSync is false
                            // and syncPending will upload it.
                            access.mSync = existingMap.containsKey(access) || restoredItems.contains(access);

                            mergeAccessItem(access);
                        }
                } else {
                    // Other purchases: the recovered items are merged, then cloned into every
                    // other group listed under the same product id.
                    final List<AccessItem> recovered = itemsForPurchase(state, purchase);

                    if (recovered != null && recovered.size() > 0)
                        for (AccessItem access : recovered) {
                            access.mSync = existingMap.containsKey(access) || restoredItems.contains(access);

                            mergeAccessItem(access);

                            //multiple PDF-Places possible for this product...
                            final List<IssueGroup> groups = state.getSession().getGroupsByName(access.mProductId);
                            // A product id can map to several groups; each group other than the
                            // item's own gets a copy whose issue is found by the item's start
                            // date, or -1.
                            if (groups != null && groups.size() > 1) {
                                if (access.mType == AccessType.ABO) {
                                    for (IssueGroup group : groups) {
                                        if (group.getGroupId() != access.mGroupId) {
                                            final Issue issue = group.findIssueByDate(access.mStartDate);

                                            //clone
                                            AccessItem entry = createAboItem(access.mProductId, access.mProductSubscriptionPeriod, issue == null ? -1 : issue.getId(), group.getGroupId(),
                                                    access.mDays, access.mStartDate, access.mEndDate, "android", access.mOriginalStoreProduct, access.mGpToken, access.mOrderId, access.mPriceVal, access.mPriceCurrency, true, access.mIsAutoRenewal);
                                            entry.mSync = true;

                                            mergeAccessItem(entry);
                                        }
                                    }
                                } else if (access.mType == AccessType.SINGLE) {
                                    // Single-issue clones are only made for non-consumable
                                    // products, so getProduct must not be null at this point.
                                    if (!purchase.getProduct().isConsumable())
                                    {
                                        for (IssueGroup group : groups) {
                                            if (group.getGroupId() != access.mGroupId) {
                                                final Issue issue = group.findIssueByDate(access.mStartDate);

                                                //clone
                                                AccessItem entry = createSingleItem(access.mProductId, issue == null ? -1 : issue.getId(), group.getGroupId(),
                                                        access.mStartDate, "android", access.mOriginalStoreProduct, access.mGpToken, access.mOrderId, access.mPriceVal, access.mPriceCurrency, true);
                                                entry.mSync = true;

                                                mergeAccessItem(entry);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        }

        // Unsynced old items come back only if the rebuilt list lacks an equal item, so a pending
        // upload survives without being duplicated.
        for (int i = 0; i < unsyncedItems.size(); i++) {
            AccessItem item = unsyncedItems.get(i);

            if (!accessItems.contains(item)) //dont re-add, to avoid problems
                accessItems.add(item);
        }

        // Old and newly found print items are appended last, again only when no equal item is
        // already present.
        for (int i = 0; i < printItems.size(); i++) {
            AccessItem item = printItems.get(i);

            if (!accessItems.contains(item)) //dont re-add, to avoid problems
                accessItems.add(item);
        }
    }

    /**
     * Entries to array
     */
    public List<AccessItem> parseRestoredItems(AccessItem entry, JSONArray purchases) {
        // Expands a server payments array into items that copy the given item's order id, token,
        // original product, price and flags, with dates and days taken from each purchase. New
        // items are appended to accessItems and returned. For an existing equal item only the
        // order id is updated, and only when the new one isn't "RESTORED". Any exception returns
        // null, but items appended before it stay in the list.
        ArrayList<AccessItem> list = new ArrayList<>();

        try {
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject payment = purchases.getJSONObject(i);

                // groupID is required, and its absence throws into the catch; issueID defaults to
                // -1.
                int groupId = payment.getInt("groupID");
                int id = payment.optInt("issueID", -1);

                JSONObject prodObj = payment.getJSONObject("product");
                int subscriptionPeriod = prodObj.getInt("subscriptionPeriod");
                String productId = prodObj.getString("productId");
                JSONArray purchases2 = payment.getJSONArray("purchases");

                for (int i2 = 0; i2 < purchases2.length(); i2++) {
                    JSONObject purchase = purchases2.getJSONObject(i2);
                    // createItem types each entry from its day count and sets the end date to the
                    // parsed date plus those days.
                    AccessItem entry2 = createItem(
                            productId, subscriptionPeriod, id, groupId, dateFormat.parse(purchase.getString("date")),
                            purchase.getInt("days"), entry.mOrderId, entry.mGpToken, entry.mOriginalStoreProduct, entry.mPriceVal,
                            entry.mPriceCurrency, entry.mIsRestoredViaStore, entry.mIsAutoRenewal);

                    int idx = accessItems.indexOf(entry2);
                    // Newly seen items are both stored and returned; syncPending sends one
                    // purchase event for each returned item.
                    if (idx < 0) {
                        accessItems.add(entry2);
                        list.add(entry2);
                    } else if (!entry2.mOrderId.equalsIgnoreCase("RESTORED")) {
                        // An existing equal item keeps all its fields except the order id, which
                        // the real one overwrites.
                        AccessItem cur = accessItems.get(idx);
                        cur.mOrderId = entry2.mOrderId;
                    }
                }
            }
            return list;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Helferfunktion, um ein passendes Access-Item zum Purchase zu finden
     */
    protected List<AccessItem> itemsForPurchase(AppState appState, Purchase purchase) {
        // Works out the items a local purchase implies, without adding them. null means the
        // purchase is skipped; an empty list means nothing new. Type-2 purchases are resolved
        // through an edition found by the purchase status. Other purchases go through the session
        // product and branch on the document, the subscription period and the consumable flag.
        // Most branches check findItems first, so only dates that no stored item already covers
        // get an item.
        final ArrayList<AccessItem> list = new ArrayList<>();

        AccessItem matchingItem = null;

        // If the product id matches AboProduct.DATE_REGEX and any stored item has that id, the
        // purchase is skipped entirely; the regex test does not depend on the item.
        for (int i = 0; i < accessItems.size(); i++) {
            AccessItem item = accessItems.get(i);
            if (item.mProductId.equalsIgnoreCase(purchase.getProductIdString()) && purchase.getProductIdString().matches(AboProduct.DATE_REGEX)) {
                matchingItem = item;
                break;
            }
        }

        if (matchingItem != null)
            return null;

        // Exactly one of these lookups runs: type 2 uses the edition, every other type uses the
        // product.
        AboProduct product = purchase.getPurchaseType() == 2 ? null : appState.getSession().findProduct(purchase.getProductIdString());
        Edition edition = purchase.getPurchaseType() == 2 ? appState.getNetwork().getEditionById(purchase.getStatus()) : null;

        // Nothing resolvable means nothing to recover.
        if (product == null && edition == null)
            return null;

        String orderId = purchase.getOrderId();

        ArrayList<AccessItem> probableMatches = new ArrayList<>();

        // Collects stored items with the same order id, or with no order id when the purchase has
        // none. Only the document branch below uses them.
        if (orderId == null) {
            for (AccessItem item : accessItems) {
                if (item.mOrderId == null)
                    probableMatches.add(item);
            }
        } else {
            for (AccessItem item : accessItems) {
                if (orderId.equals(item.mOrderId)) {
                    probableMatches.add(item);
                }
            }
        }

        if (purchase.getPurchaseType() == 2) {
            if (edition != null) {
                // On this path product is always null, since type 2 skips the product lookup, so
                // only isConsumable decides this branch.
                if (product != null && product.getType() == 2 || purchase.isConsumable()) {
                    // Period and days of 0 give a SINGLE item ending on the edition's release
                    // date, flagged restoreViaStore.
                    AccessItem entry = createItem(edition.getProductId(), 0, edition.getIssue().getId(), edition.getGroup().getGroupId(),
                            edition.getReleaseDate(), 0, purchase.getOrderId(), purchase.getOriginalProduct(), purchase.getTitle(), purchase.getPrice(), purchase.getCurrency(), true, false);

                    list.add(entry);
                } else {
                    // The period is the longest subscription period among the bundle's elements,
                    // starting from 0.
                    int days = 0;
                    //get period for item....
                    for (EditionItem entry : edition.resolveElements(null)) {
                        AboProduct ap = appState.getSession().getGroupById(entry.getPdfPlaceId()).findProduct(entry.getProductId());
                        if (ap != null)
                            days = Math.max(ap.getSubscriptionPeriod(), days);
                    }

                    // The span from the purchase time to the current date is split by the period
                    // length. The first range becomes the initial term and each later range
                    // becomes a renewal.
                    ArrayList<DateRange> ranges = (ArrayList<DateRange>) DateRange.splitPeriods(new Date(purchase.getPurchaseTime()),
                            App.getInstance().getCurrentDate(), days);

                    if (ranges.size() > 0) {
                        // The first term starts at the earlier of the purchase date and the
                        // purchase time, normalized; getDate must not be null here.
                        Date newStart = purchase.getDate().getTime() < purchase.getPurchaseTime() ? purchase.getDate() : new Date(purchase.getPurchaseTime());
                        newStart = DateUtils.normalize(newStart);
                        List<AccessItem> items = findItems(purchase.getProductIdString(), newStart);

                        // A term is created only when no stored item for the product is active on
                        // its start date, which avoids doubling an entitlement.
                        if (items.isEmpty()) { //we apparently don't already have this
                            AccessItem entry = createAboItem(purchase.getProductIdString(), days, purchase.getMode(), purchase.getKind(),
                                    purchase.getSubscriptionPeriod(), newStart, DateUtils.normalize(ranges.get(0).end),
                                    "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, false);

                            list.add(entry);
                        }
                    }

                    // Ranges after the first are the renewals and are flagged autoRenewal.
                    for (int i = 1; i < ranges.size(); i++) {
                        final DateRange dr = ranges.get(i);
                        List<AccessItem> items = findItems(purchase.getProductIdString(), DateUtils.normalize(dr.start));

                        if (items.isEmpty()) {
                            AccessItem entry = createAboItem(purchase.getProductIdString(), days, purchase.getMode(), purchase.getKind(),
                                    purchase.getSubscriptionPeriod(), DateUtils.normalize(dr.start), DateUtils.normalize(dr.end),
                                    "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, true);

                            list.add(entry);
                        }
                    }
                }
            }
        } else if (purchase.getDocument() != null) {
            // A document purchase of product type 2 with no order-id match gives one single item
            // for the document's release date, unless a stored item is already active on the
            // purchase date.
            if (product.getType() == 2 && probableMatches.isEmpty()) {
                List<AccessItem> items = findItems(purchase.getProductIdString(), purchase.getDate());

                if (items.isEmpty()) { //we apparently don't already have this
                    AccessItem entry = createSingleItem(purchase.getProductIdString(), purchase.getDocument().getId(),
                            purchase.getDocument().getGroupId(), purchase.getDocument().getReleaseDate(),
                            "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true);

                    list.add(entry);
                }
            } else if (purchase.isConsumable()) {
                List<AccessItem> items = findItems(purchase.getProductIdString(), purchase.getDate());

                if (items.isEmpty()) {
                    AccessItem entry = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), purchase.getMode(), purchase.getKind(),
                            purchase.getSubscriptionPeriod(), purchase.getDate(), null,
                            "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, false);

                    list.add(entry);
                }
            } else {
                // Other document purchases are split between the purchase time and the expiry
                // time, in the same way as the edition path.
                long expiry = purchase.getExpiryTime();

                ArrayList<DateRange> ranges = (ArrayList<DateRange>) DateRange.splitPeriods(new Date(purchase.getPurchaseTime()),
                        new Date(expiry), purchase.getSubscriptionPeriod());

                if (ranges.size() > 0) {
                    // Same start rule as for editions: the earlier of the purchase date and the
                    // purchase time, normalized.
                    Date newStart = purchase.getDate().getTime() < purchase.getPurchaseTime() ? purchase.getDate() : new Date(purchase.getPurchaseTime());
                    newStart = DateUtils.normalize(newStart);
                    List<AccessItem> items = findItems(purchase.getProductIdString(), newStart);

                    if (items.isEmpty()) { //we apparently don't already have this
                        AccessItem entry = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), purchase.getMode(), purchase.getKind(),
                                purchase.getSubscriptionPeriod(), newStart, DateUtils.normalize(ranges.get(0).end),
                                "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, false);

                        list.add(entry);
                    }
                }

                // Each later range becomes an auto-renewal term if no stored item is active on its
                // start.
                for (int i = 1; i < ranges.size(); i++) {
                    final DateRange dr = ranges.get(i);
                    List<AccessItem> items = findItems(purchase.getProductIdString(), DateUtils.normalize(dr.start));

                    if (items.isEmpty()) {
                        final AccessItem entry2 = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), purchase.getMode(), purchase.getKind(),
                                purchase.getSubscriptionPeriod(), DateUtils.normalize(dr.start), DateUtils.normalize(dr.end),
                                "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, true);

                        list.add(entry2);
                    }
                }

            }

        } else if (purchase.getSubscriptionPeriod() == 1) {
            // No document and a period of 1: one single item for the mode as issue id. Its date
            // falls back to the purchase time when getDate is null.
            AccessItem entry = createSingleItem(purchase.getProductIdString(), purchase.getMode(), purchase.getKind(),
                    purchase.getDate() != null ? purchase.getDate() : new Date(purchase.getPurchaseTime()),
                    "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true);

            list.add(entry);
        } else if (purchase.getSubscriptionPeriod() > 1) {
            //try to find the release-date and the closest issue...
            int docId = purchase.getMode();
            // Without a release date, a verified purchase takes the date from the group's previous
            // issue before the purchase time, then from the closest issue, and finally the
            // purchase time itself. The issue id is filled from that issue when it was -1.
            Date releaseDate = purchase.getDate();

            if (releaseDate == null && purchase.isVerified() && product != null && product.getGroup() != null) {
                final Issue someLater = product.getGroup().findPreviousIssue(new Date(purchase.getPurchaseTime()));

                if (someLater != null) {
                    releaseDate = someLater.getReleaseDate();
                    if (docId == -1)
                        docId = someLater.getId();
                } else {
                    final Issue closest = product.getGroup().findClosestIssue(new Date(purchase.getPurchaseTime()));

                    if (closest != null) {
                        releaseDate = closest.getReleaseDate();
                        if (docId == -1)
                            docId = closest.getId();
                    } else
                        releaseDate = new Date(purchase.getPurchaseTime());
                }
            }

            // The term starts at the release date, unless that date (normalized) falls at or after
            // the purchase time. For example, an issue released 1 May and bought 3 May starts 1
            // May, while one released 10 May and bought 3 May starts 3 May.
            Date newStart = DateUtils.normalize(releaseDate).getTime() >= purchase.getPurchaseTime() ? new Date(purchase.getPurchaseTime()) : releaseDate;

            // Consumables ignore the computed start and use the purchase date directly.
            if (purchase.isConsumable()) {
                List<AccessItem> items = findItems(purchase.getProductIdString(), purchase.getDate());

                if (items.isEmpty()) {
                    AccessItem entry = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), docId, purchase.getKind(),
                            purchase.getSubscriptionPeriod(), purchase.getDate(), null,
                            "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, false);

                    list.add(entry);
                }
            } else {
                long expiry = purchase.getExpiryTime();

                // Non-consumables are split between the purchase time and the expiry time into one
                // range per subscription period.
                ArrayList<DateRange> ranges = (ArrayList<DateRange>) DateRange.splitPeriods(new Date(purchase.getPurchaseTime()),
                        new Date(expiry), purchase.getSubscriptionPeriod());

                if (ranges.size() > 0) {
                    // The first term uses the computed start rather than the first range's own
                    // start.
                    List<AccessItem> items = findItems(purchase.getProductIdString(), newStart);

                    if (items.isEmpty()) { //we apparently don't already have this
                        AccessItem entry = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), docId, purchase.getKind(),
                                purchase.getSubscriptionPeriod(), DateUtils.normalize(newStart), DateUtils.normalize(ranges.get(0).end),
                                "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, false);

                        list.add(entry);
                    }
                }

                // Each later range becomes an auto-renewal term unless a stored item already
                // covers its start.
                for (int i = 1; i < ranges.size(); i++) {
                    final DateRange dr = ranges.get(i);
                    List<AccessItem> items = findItems(purchase.getProductIdString(), DateUtils.normalize(dr.start));

                    if (items.isEmpty()) {
                        AccessItem entry2 = createAboItem(purchase.getProductIdString(), product.getSubscriptionPeriod(), docId, purchase.getKind(),
                                purchase.getSubscriptionPeriod(), DateUtils.normalize(dr.start), DateUtils.normalize(dr.end),
                                "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true, true);

                        list.add(entry2);
                    }
                }
            }
        } else if (purchase.isVerified()) { //try to resolve purchase
            // Period 0 or less on a verified, non-consumable product: one single item for the
            // latest issue of the first listed group that has one; the loop stops there.
            if (product != null && !product.isConsumable()) {
                for (IssueGroup group : appState.getSession().getGroupsByName(product.getProductId())) {
                    Issue lastIssue = group.findLatestIssueForProduct(product);

                    if (lastIssue != null) {
                        AccessItem entry = createSingleItem(product.getProductId(),
                                lastIssue.getId(), lastIssue.getGroupId(), lastIssue.getReleaseDate(),
                                "android", purchase.getTitle(), purchase.getOriginalProduct(), purchase.getOrderId(), purchase.getPrice(), purchase.getCurrency(), true);

                        list.add(entry);
                        break;
                    }
                }
            }
        }

        // The returned items are not stored here; the caller decides whether to merge them.
        return list;
    }

    /**
     * @return nr of errors syncing
     */
    public int syncPending() {
        // Uploads each item with mSync false to the payments buy URL, one at a time, under the
        // session store's restoreTrigger lock. On an "ok" status the item's dates, days and order
        // id are rewritten from the answer, it is marked synced and purchase events are sent. A
        // final non-ok answer marks it synced too, but still counts as an error in this pass.
        // Exceptions inside the request are swallowed and counted as errors.
        int syncErrors = 0;
        // The size is read once, so items that parseRestoredItems appends during the loop are not
        // visited in this pass.
        final int l = accessItems.size();

        for (int i = 0; i < l; i++) {
            final AccessItem access = accessItems.get(i);
            if (!access.mSync) {
                boolean sync = false;
                // restoreTrigger must be a DateHelper; the cast sits outside the try, so a wrong
                // type ends the whole pass with an exception.
                final DateHelper dateHelper = (DateHelper) App.getInstance().getSessionStore().restoreTrigger;

                synchronized (dateHelper) {//ensure serial
                    try {
                        final String url = App.getInstance().getCurrentAppState().getConfig().getPaymentsBuyUrl();
                        final HashMap<String, String> request = new HashMap<String, String>();

                        // Required form fields come first; token, original product, currency and
                        // start date are sent only when present, and a NaN price is left out.
                        request.put("product_id", access.mProductId);
                        request.put("days", Integer.toString(access.mDays));
                        request.put("pdf_place_id", Integer.toString(access.mGroupId));
                        request.put("pdf_document_id", Integer.toString(access.mIssueId));
                        // The item's order id goes out as transactionId, which can be the
                        // "RESTORED" placeholder.
                        request.put("transactionId", access.mOrderId);
                        if (FontLoader.isNotEmpty(access.mGpToken))
                            request.put("gpToken", access.mGpToken);
                        if (FontLoader.isNotEmpty(access.mOriginalStoreProduct))
                            request.put("originalStoreProduct", access.mOriginalStoreProduct);
                        if (!Double.isNaN(access.mPriceVal))
                            request.put("amount", Double.toString(access.mPriceVal));
                        if (FontLoader.isNotEmpty(access.mPriceCurrency))
                            request.put("currency", access.mPriceCurrency);
                        if (access.getStartDateText() != null)
                            request.put("date", access.getStartDateText());
                        final P4PHttp.RequestBuilder httpRequest = App.getInstance().getPushSettings().postDefaultRequest(url);
                        httpRequest.addFormFields(request);
                        final P4PHttp.Response result = httpRequest.execute();

                        if (result.isOk()) {
                            final String response = result.getBody();
                            final JSONArray sync_arr = new JSONArray(response);
                            final JSONObject sync_response = sync_arr.getJSONObject(0);
                            final String statusMsg = sync_response.optString(P4PConstants.HeaderNames.STATUS_MESSAGE, "no");
                            // tryAgain may be a JSON boolean; otherwise a string value of "1"
                            // counts as true.
                            boolean retry = sync_response.optBoolean("tryAgain", sync_response.optString("tryAgain", "").equals("1"));

                            int newPeriod = 0;
                            Date currentDate;
                            Date startDate;
                            String newOrderId = null;

                            if (sync_response.getString("status").equalsIgnoreCase("ok")) {
                                // The server's current date is the default start of the term.
                                currentDate = dateHelper.dateFormat.parse(sync_response.getString("currentDate"));

                                startDate = currentDate;
                                if (sync_response.has("payments")) {
                                    final JSONArray purchases = sync_response.getJSONArray("payments");

                                    // Looks for the first payment whose product id
                                    // (case-insensitive) and group match the item. Since newPeriod
                                    // starts at 0, the first purchase entry in it is always taken
                                    // and the inner loop stops. A matching payment without days
                                    // leaves newPeriod at 0, so the search moves on to the next
                                    // payment.
                                    for (int p = 0; p < purchases.length(); p++) {
                                        try {
                                            JSONObject purchase = purchases.getJSONObject(p);
                                            final int groupId = purchase.getInt("groupID");
                                            purchase.optInt("issueID", -1);

                                            if (purchase.getJSONObject("product").getString("productId").equalsIgnoreCase(access.mProductId) && groupId == access.mGroupId) {
                                                final JSONArray recentPayments = purchase.getJSONArray("purchases");

                                                for (int i2 = 0; i2 < recentPayments.length(); i2++) {
                                                    JSONObject s = recentPayments.getJSONObject(i2);
                                                    Date stamp = dateHelper.dateFormat.parse(s.getString("date"));

                                                    if (newPeriod == 0 || stamp.after(startDate)) {
                                                        try {
                                                            newPeriod = s.getInt("days");
                                                        } catch (Throwable t) {
                                                            // the date is taken even without a period
                                                        }
                                                        startDate = stamp;
                                                        break;
                                                    }
                                                }
                                            }

                                            // Stops at the first matching payment that gave a
                                            // positive day count; errors in a single payment only
                                            // skip that payment.
                                            if (newPeriod > 0)
                                                break; //give up searching
                                        } catch (Throwable t) {
                                            //continue
                                        }
                                    }
                                }

                                // Explicit top-level startDate and days in the response override
                                // whatever the payments gave.
                                if (sync_response.has("startDate"))
                                    startDate = dateHelper.dateFormat.parse(sync_response.getString("startDate"));

                                newPeriod = sync_response.optInt("days", newPeriod);
                                // The end date uses DateHelper's own calendar. For example, a
                                // start of 1 March with days 30 gives 31 March, and days 0 gives
                                // an end equal to the start.
                                final Calendar calendar = dateHelper.calendar;
                                calendar.setTime(startDate);
                                calendar.add(Calendar.DAY_OF_YEAR, newPeriod);
                                Date endDate = calendar.getTime();

                                // The item keeps its old order id when the response has none.
                                newOrderId = sync_response.optString("orderId", access.mOrderId);

                                access.mStartDate = startDate;
                                access.mStartDateS = null;
                                access.mEndDate = endDate;
                                access.mEndDateS = null;
                                access.mDays = newPeriod;
                                access.mOrderId = newOrderId;
                                access.mSync = true;

                                if (sync_response.has("payments")) {
                                    final JSONArray payments = sync_response.getJSONArray("payments");
                                    // Items new to the list are reported each with the synced item
                                    // as the second argument; equal items already stored are not
                                    // reported.
                                    final List<AccessItem> entries = parseRestoredItems(access, payments);

                                    for (AccessItem access2 : entries) {
                                        dateHelper.owner.sendPurchaseEvent(access2, access);
                                    }
                                } else {
                                    // Without a payments array the synced item itself is reported.
                                    dateHelper.owner.sendPurchaseEvent(access, null);
                                }

                                sync = true;
                            } else if (!P4PConstants.HeaderNames.STATUS_RETRY.equalsIgnoreCase(statusMsg)
                                    && !P4PConstants.HeaderNames.STATUS_PENDING.equalsIgnoreCase(statusMsg) && !retry) {
                                // Only a final refusal (not retry, not pending, no tryAgain) stops
                                // further attempts; sync stays false, so the item still adds to
                                // this pass's error count.
                                access.mSync = true;
                            }
                        }
                    } catch (Throwable t) {
                    }
                }

                if (sync) {
                    // Successful uploads of probe products are also sent to tracking with the
                    // item's dates, issue, group and order id.
                    if (AboProduct.isProbeProduct(access.mProductId)) {
                        final TrackingEventHandler.PurchaseData params = new TrackingEventHandler.PurchaseData(access.mOrderId);

                        App.getInstance().getTrackingPrefs().trackPurchase(access.mProductId,
                                7, access.mIssueId, access.mGroupId, access.mStartDate, access.mEndDate, params);
                    }
                } else {
                    // Every unsynced item that didn't end with an "ok" status counts, including
                    // ones just marked as finally refused.
                    ++syncErrors;
                }
            }
        }

        return syncErrors;
    }
}
