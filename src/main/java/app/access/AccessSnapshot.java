/*
 * Holds one set of access items, purchase tags and a restore JSON object, and answers lookups over
 * the items. toJson writes the three parts under the keys that LoadTask reads back. toAccessCache
 * copies them into a new PurchaseStore. The constructor keeps the given lists by reference.
 */
package app.access;

import app.magazine.group.Purchase;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessSnapshot {

	protected List<AccessItem> mAccessItems;
	protected List<Purchase> mPurchaseTags;
	protected JSONObject p4pRestore;

	AccessSnapshot(List<AccessItem> aIs, List<Purchase> pTs, JSONObject p4pRestore) {
		mAccessItems = aIs;
		mPurchaseTags = pTs;
		this.p4pRestore = p4pRestore;
	}

	public List<AccessItem> getAccessItems() {
		return mAccessItems;
	}

	/**
	 * Product ids match case-insensitively. A null exactDate returns every item of the product;
	 * otherwise only items for which isActiveOn is true are returned.
	 */
	public List<AccessItem> findByProductAndDate(String productId, Date exactDate) {
			ArrayList<AccessItem> ret = new ArrayList<>();
			for(AccessItem i : mAccessItems) {
				if(i.mProductId.equalsIgnoreCase(productId)) {
					if(exactDate == null) {
						ret.add(i);
					} else {
						if(i.isActiveOn(exactDate)) {
							ret.add(i);
						}
					}
				}
			}
			return ret;
	}

	public List<AccessItem> findByOrderId(String orderId) {
		ArrayList<AccessItem> ret = new ArrayList<>();
		// A null order id matches items whose mOrderId is null; otherwise the match is exact and
		// case-sensitive.
		if(orderId == null) {
			for(AccessItem i : mAccessItems) {
				if(i.mOrderId==null) {
					ret.add(i);
				}
			}
		} else {
			for(AccessItem i : mAccessItems) {
				if(orderId.equals(i.mOrderId)) {
					ret.add(i);
				}
			}
		}
		return ret;
	}

	public PurchaseStore toAccessCache() {
		// Throws NullPointerException when there is no session store, before anything is built.
		Objects.requireNonNull(App.getInstance().getSessionStore());
		PurchaseStore res = new PurchaseStore();
		res.purchases.addAll(mPurchaseTags);
		res.json = p4pRestore;
		res.accessItems.addAll(mAccessItems);
		return res;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();

		int i = 0;
		JSONArray ai = new JSONArray();
		for(AccessItem it : mAccessItems) {
			ai.put(i, it.toJson());
			i++;
		}
		o.put("savedAccessItems" , ai);

		i=0;
		ai = new JSONArray();
		for(Purchase it : mPurchaseTags) {
			// Each tag is stored as a JSON string, which LoadTask reads with optString and
			// GooglePlayPurchaseTag.fromJson.
			ai.put(i, it.toJson().toString());
			i++;
		}
		o.put("savedPurchaseTags" , ai);
		o.put("savedP4PRestore" , p4pRestore);

		return o;
	}
}
