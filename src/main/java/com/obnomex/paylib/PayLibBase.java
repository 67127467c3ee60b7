/*
 * Abstract base for a payment backend held as one static shared instance, with availability,
 * purchase and release left to subclasses. Static helpers install the global SKU mapping used by
 * SkuItem and load a JSON dictionary into the shared instance, whose methods then extend or trim
 * SKU strings.
 */
package com.obnomex.paylib;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public abstract class PayLibBase {
    protected static PayLibBase sharedInstance;

    protected JSONObject dictionary;

    /**
     * Matches ".v" plus one to three digits before a word boundary, so stripSuffix turns
     * "pack.v12" into "pack".
     */
    protected String suffixRegex = "\\.v[0-9]{1,3}\\b";

    protected Context context;

    protected PayLibBase(Context context) {
        this.context = context;
    }

    public abstract boolean isAvailable();
    public abstract void purchase(PayLibBase.PurchaseSession purchaseSession, List<String> list, String userId);
    public abstract void release();

    public static PayLibBase getInstance() {
        return sharedInstance;
    }

    public static SkuMapping getSkuMapping() {
        return SkuItem.sharedMapping;
    }

    /**
     * Any parse failure is logged and leaves the mapping null rather than keeping an older one.
     */
    public static void setSkuMapping(String jsonStr) {
        try {
            SkuItem.sharedMapping = new SkuMapping(jsonStr);
        } catch (Throwable e) {
            Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: " + jsonStr, e);
            SkuItem.sharedMapping = null;
        }
    }

    /**
     * Returns false when no shared instance exists or the JSON fails to parse. A "suffixesRegEx"
     * entry replaces the suffix pattern and is removed so it is not looked up as a SKU.
     */
    public static boolean loadDictionary(String jsonStr) {
        if (sharedInstance != null) {
            try {
                sharedInstance.dictionary = new JSONObject(jsonStr);
                if (sharedInstance.dictionary.has("suffixesRegEx")) {
                    sharedInstance.suffixRegex = sharedInstance.dictionary.getString("suffixesRegEx");
                    sharedInstance.dictionary.remove("suffixesRegEx");
                }

                return true;
            } catch (Throwable e) {}
        }

        return false;
    }

    protected String stripSuffix(String sku) {
        return (suffixRegex != null) ? sku.replaceFirst(suffixRegex, "") : sku;
    }

    /**
     * Appends the dictionary value to the SKU, e.g. "gold" with {"gold":"_x"} gives "gold_x";
     * unknown SKUs and a missing dictionary return it unchanged.
     */
    protected String translateSku(String sku) {
        if (dictionary != null) {
            String value = dictionary.optString(sku, null);
            if (value != null) {
                sku = sku + value;
            }
        }

        return sku;
    }

    public interface PurchaseCallback {
        void onPurchaseResult(String sku, SkuItem skuItem, boolean success, Object extra);
    }

    public interface PurchaseSession {
        void onSkuDetailsLoaded(List<SkuItem> skuDetails);
    }

    public boolean hasDictionaryEntry(String sku) {
        if (dictionary != null) {
            return dictionary.has(sku);
        }
        return false;
    }
}
