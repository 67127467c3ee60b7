/*
 * Base for one store purchase: it holds ids, times and an optional SkuItem, and resolves its
 * issue, group, product and bundle lazily from the running app. Subclasses supply getStatus,
 * getKind and getMode, which this class uses as the edition id, group id and document id for those
 * lookups, plus getExpiryTime and isVerified. Resolved objects are cached in fields, so once a
 * lookup succeeds later calls skip it.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.GmtDateFormat;

import app.document.state.IssueSnapshot;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Purchase {

    /**
     * Orders by purchaseTime descending, so the most recent purchase comes first.
     */
    public static final Comparator<Purchase> NEWEST_FIRST = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            Purchase a = (Purchase)lhs;
            Purchase b = (Purchase)rhs;
            return a.purchaseTime > b.purchaseTime ? -1 : (a.purchaseTime < b.purchaseTime ? 1 : 0);
        }
    };

    public Issue document;
    public AboProduct product;

    protected Date date;

    protected long purchaseTime;
    protected String productId;
    protected Edition bundle;

    protected int purchaseType;
    protected String orderId;
    public SkuItem skuDetails;
    protected String originalProductId;
    protected boolean special = false;

    protected boolean reported;


    protected static SimpleDateFormat ID_DATE_FORMAT = new GmtDateFormat("ddMMyyyy");

    public int getSubscriptionPeriod() {
        if (product != null) {
            return this.product.getSubscriptionPeriod();
        }
        return -1;
    }

    public abstract int getStatus();

    public abstract int getKind();

    public abstract int getMode();

    public abstract long getExpiryTime();

    public int getState() {
        return -1;
    }

    public String getOriginalProduct() {
        return null;
    }

    /**
     * Looks up productId in the group from getGroup and caches the result. A null result is
     * retried on the next call.
     */
    public AboProduct getProduct() {
        if(this.product != null) {
            return this.product;
        }
        IssueGroup g = this.getGroup();
        if(g != null) {
            this.product = g.findProduct(this.productId);
        }

        return this.product;
    }

    public Edition getBundle() {
        if (bundle == null) {
            // Returns null without caching when no app state or network is available, so a later
            // call can still resolve the bundle.
            if (App.getInstance().getCurrentAppState() == null || App.getInstance().getCurrentAppState().getNetwork() == null) {
                return null;
            }
            bundle = App.getInstance().getCurrentAppState().getNetwork().getEditionById(getStatus());

        }
        return bundle;
    }

    public IssueGroup getGroup() {
        if (document != null) {
            return document.getGroup();
        }
        if (App.getInstance().getCurrentAppState() != null && App.getInstance().getCurrentAppState().getSession() != null) {
            return  App.getInstance().getCurrentAppState().getSession().getGroupById(getKind());
        }
        return null;
    }

    public Date getDate() {
        if (date == null) {
            if (document != null) {
                date = document.getReleaseDate();
            }
        }
        return date;
    }

    /**
     * Looks the document up by getMode: first in the session, then in the stats snapshot, and
     * finally, for a non-consumable product only, as the latest issue its group holds for that
     * product. Without an app state and session it returns null.
     */
    public Issue getDocument() {
        if (document != null) {
            return document;
        }
        if (App.getInstance().getCurrentAppState() != null && App.getInstance().getCurrentAppState().getSession() != null) {
            int mode = getMode();
            document = App.getInstance().getCurrentAppState().getSession().getDocumentById(mode);
            IssueSnapshot snapShot = App.getInstance().getStatsManager().getState();
            if(document == null && snapShot != null){
                document = snapShot.getIssue(mode);
            }
            
            if(document == null){
                IssueGroup g = this.getGroup();
                AboProduct p = this.getProduct();
                if (g != null && p != null && !p.consumable) {
                    document = g.findLatestIssueForProduct(p);
                }
            }
            return document;
        }
        return null;
    }

    /**
     * For purchases reported by the store. productId is originalProductId mapped through the SKU
     * mapping when one exists, and purchaseType 3 marks the purchase as special.
     */
    protected Purchase(long purchaseTime, int purchaseType, String orderId, String originalProductId) {
        this.purchaseTime = purchaseTime;
        this.purchaseType = purchaseType;
        this.skuDetails = null;
        this.originalProductId = originalProductId;
        this.orderId = orderId;
        this.productId = PayLibBase.getSkuMapping() == null ? originalProductId : PayLibBase.getSkuMapping().keyForSku(originalProductId);
        this.special = this.purchaseType == 3;
    }


    /**
     * For purchases started in the app. The product must already have SkuItem details, or
     * IllegalArgumentException is thrown. A SkuItem status of 3 gives type 3; otherwise consumable
     * products get type 1 and others type 0.
     */
    public Purchase(AboProduct product, Issue document) {
        this.product = product;
        this.document = document;
        this.skuDetails = product.skuDetails;
        if (this.skuDetails == null) {
            throw new IllegalArgumentException();
        }
        this.purchaseTime = System.currentTimeMillis();
        if(skuDetails.getStatus() == 3){
            purchaseType = 3;
        } else {
            purchaseType = (this.product.consumable ? 1 : 0);
        }
        this.productId = this.product.productId;
        this.special = this.purchaseType == 3;
    }

    /**
     * Only purchaseTime, orderId, the original store product and purchaseType are written; the
     * product, document and SkuItem are left out.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject ret = new JSONObject();
        ret.put("purchaseTime", purchaseTime);
        ret.put("orderId", orderId);
        ret.put("originalStoreProduct", originalProductId);
        ret.put("purchaseType", purchaseType);
        return ret;
    }


    public String getPriceText() {
        if (skuDetails != null) {
            return Double.toString(skuDetails.getPriceValue());
        }
        return null;
    }

    public double getPrice() {
        if (skuDetails != null) {
            return skuDetails.getPriceValue();
        }
        return -1;
    }

    public String getCurrency() {
        if (skuDetails != null) {
            return skuDetails.getCurrencyCode();
        }
        return null;
    }

    public String getTitle() {
        if (skuDetails != null) {
            return skuDetails.getOriginalStoreProductId();
        }
        return originalProductId;
    }

    public String getProductIdString() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public String getOrderId() {
        String ret = orderId;
        // Falls back to the SkuItem description when no orderId is set.
        if (ret == null && skuDetails != null) {
            ret = skuDetails.getDescription();
        }
        return ret;
    }


    /**
     * Special purchases are never consumable. Otherwise a present SkuItem decides, with status 1
     * meaning consumable. Without one, type 1 is consumable and type 2 follows the product's flag
     * when a product is set.
     */
    public boolean isConsumable() {
        if (special) {
            return false;
        }
        if (skuDetails != null) {
            return (skuDetails.getStatus() == 1);
        }
        // fallback without sku details
        if (purchaseType == 1) {
            return true;
        }
        if (purchaseType == 2) {
            if (product != null) {
                return product.consumable;
            }
        }
        return false;
    }

    public abstract boolean isVerified();

    public boolean isSpecial() {
        return special;
    }

    /**
     * Resolved when verified or when getState returns 0 or 1. The base getState returns -1, so
     * without an override only verification resolves a purchase.
     */
    public boolean isResolved() {
        if (this.isVerified()) {
            return true;
        } else if (this.getState() == 1 || this.getState() == 0) {
            return true;
        }
        // all other states count as unresolved
        this.getState();
        this.getState();
        return false;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public boolean isReported() {
        return this.reported;
    }
}
