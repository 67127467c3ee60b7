/*
 * Records one access right (type, product, group, issue, date range, store order data and price)
 * and round-trips it through JSON. toJson writes the same keys that the JSON constructor reads
 * back, and the dates in both directions pass through one shared GMT "yyyy-MM-dd" formatter. Every
 * use of that formatter synchronizes on it, because SimpleDateFormat keeps mutable state.
 * isActiveOn tests a date against the start and end fields, and equals and hashCode agree on the
 * same eight identity fields.
 */
package app.access;

import app.magazine.group.AboProduct;

import com.obnomex.util.GmtDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccessItem signals that an issue of a publication (default) or the whole publication can be accessed (baught).
 */
public class AccessItem {

	public enum AccessType { SINGLE, ABO, PRINT_ABO }

	/**
	 * Shared by all instances and threads; every format or parse call below holds its monitor.
	 */
	private static SimpleDateFormat df = new GmtDateFormat("yyyy-MM-dd");
	
	/**
	 * Volatile so that a value written on one thread is seen by readers such as isSync or
	 * FreeIssueUpdateTask on another.
	 */
	protected volatile boolean mSync;
	protected AccessType mType;

	protected int mProductSubscriptionPeriod;
	protected int mDays;
	
	protected String mProductId;
	protected int mGroupId;
	/**
	 * Stays -1 unless a constructor sets it; the JSON constructor requires a "dId" value.
	 */
	protected int mIssueId = -1;

	protected String mOrderId;//an id we can get from the purchase to identify purchases
	protected String mGpToken;
	protected String mOriginalStoreProduct;
	protected String mPlatform;

	/** The price value. This one is Double.NaN if there is no price. */
	protected double mPriceVal = Double.NaN;
	/** The currency symbol of the <code>mPriceVal</code>. */
	protected String mPriceCurrency;
	
	protected Date mStartDate;
	/**
	 * Text form of mStartDate, taken from the "dStart" string on load or filled in lazily by
	 * getStartDateText.
	 */
	protected String mStartDateS;
	protected Date mEndDate;
	protected String mEndDateS;

	protected boolean mIsRestoredViaStore = false;
	protected boolean mIsAutoRenewal = false;

	protected AccessItem() {
		new JSONObject();
	}
	/**
	 * Check if this item should be active on given date.
	 * This method will only deal with product data. It does not check when issues can be accessed.
	 */
	public boolean isActiveOn(Date d) {
		// Print subscriptions never count as active, whatever their dates.
		if(getType() == AccessType.PRINT_ABO) {
			return false;
		}
		// A date equal to the start is active and a date equal to the end is not. A missing start
		// makes the item never active, and a missing end leaves it open-ended.
		boolean isBeforeStart = mStartDate == null || d.before(mStartDate);
		boolean isBeforeEnd = mEndDate == null || d.before(mEndDate);
		return !isBeforeStart && isBeforeEnd;
	}

	public int getGroupId() {
		return mGroupId;
	}
	public String getProductId() {
		return mProductId;
	}
	public String getStartDateText() {
		// Formats once and caches the text; returns null when there is no start date.
		if(mStartDateS==null && mStartDate!=null) {
			synchronized (df) {
				mStartDateS = df.format(mStartDate);
			}
		}
		return mStartDateS;
	}

	public AccessType getType() {
		return mType;
	}

	/**
	 * Decided by AboProduct.isCouponCode on the product id, not by mType.
	 */
	public boolean isSubscription() {
		return AboProduct.isCouponCode(mProductId);
	}

	public boolean isConsumable() {
		return AboProduct.isProbeProduct(mProductId);
	}

	public boolean isSync() {
		return mSync;
	}
	
	@Override
	public boolean equals(Object o) {
		// Do simple tests first
		if (this == o) return true;
		// o must be exactly AccessItem; an instance of a subclass passed as o is never equal.
		if (o == null || AccessItem.class != o.getClass()) return false;
		AccessItem that = (AccessItem) o;
		if(mIssueId != that.mIssueId) return false;
		if(mGroupId != that.mGroupId) return false;
		if(mType != that.mType) return false;
		// Order id, token, price, sync and renewal flags play no part in equality.
		if(mDays != that.mDays) return false;
		// DONE simple tests
		return Objects.equals(mProductId, that.mProductId) && Objects.equals(mPlatform, that.mPlatform) && Objects.equals(mStartDate, that.mStartDate) && Objects.equals(mEndDate, that.mEndDate);
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal items hash alike.
		return Objects.hash(mType, mDays, mProductId, mGroupId, mIssueId, mPlatform, mStartDate, mEndDate);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("sync", mSync);
		// Writes the lowercase type names that the JSON constructor maps back to the enum.
		switch(mType) {
			case SINGLE:
				root.put("type", "single");
				break;
			case ABO:
				root.put("type", "abo");
				break;
			case PRINT_ABO:
				root.put("type", "printAbo");
				break;
			default: break;
		}
		root.put("subscriptionPeriod", mProductSubscriptionPeriod);
		root.put("days", mDays);
		// One lock covers both format calls on the shared formatter.
		synchronized (df) {
			if(mStartDate != null) {
				root.put("dStart", df.format(mStartDate));
			}
			if(mEndDate != null) {
				root.put("dEnd", df.format(mEndDate));
			}
		}
		root.put("pId", mProductId);
		root.put("gId", mGroupId);
		root.put("dId", mIssueId);
		root.put("sys", mPlatform);

		// org.json's put drops a key whose value is null, so a null order id, token or product is
		// left out here and comes back from optString as an empty string after a reload.
		root.put("orderId", mOrderId);
		root.put("gpToken", mGpToken);
		root.put("orygProd", mOriginalStoreProduct);

		// NaN marks "no price" and is left out; on load the missing key yields NaN again.
		if(!Double.isNaN(mPriceVal)) {
			root.put("pval", mPriceVal);
		}
		if(mPriceCurrency != null) {
			root.put("pcurr", mPriceCurrency);
		}

		root.put("restoredViaStore", mIsRestoredViaStore);
		root.put("autoRenewal", mIsAutoRenewal);
		return root;
	}

	@Override
	public String toString() {
		return "AccessItem{" +
				"mSync=" + mSync +
				", mType=" + mType +
				", mProductSubscriptionPeriod=" + mProductSubscriptionPeriod +
				", mDays=" + mDays +
				", mProductId='" + mProductId + '\'' +
				", mGroupId=" + mGroupId +
				", mIssueId=" + mIssueId +
				", mOrderId='" + mOrderId + '\'' +
				", mGpToken='" + mGpToken + '\'' +
				", mOriginalStoreProduct='" + mOriginalStoreProduct + '\'' +
				", mPlatform='" + mPlatform + '\'' +
				", mPriceVal=" + mPriceVal +
				", mPriceCurrency='" + mPriceCurrency + '\'' +
				", mStartDate=" + mStartDate +
				", mEndDate=" + mEndDate +
				", mIsRestoredViaStore=" + mIsRestoredViaStore +
				", mIsAutoRenewal=" + mIsAutoRenewal +
				'}';
	}

	/**
	 * sync, type, subscriptionPeriod, days, pId, gId and dId are required, and getX throws
	 * JSONException when one is missing. A malformed date throws ParseException. LoadTask skips
	 * any item whose construction throws.
	 */
	protected AccessItem(JSONObject o) throws JSONException, ParseException {
		mSync = o.getBoolean("sync");
		String t = o.getString("type");
		// A type string other than these three leaves mType null.
		if(t.equals("single")) {
			mType = AccessType.SINGLE;
		} else if(t.equals("abo")) {
			mType = AccessType.ABO;
		} else if(t.equals("printAbo")) {
			mType = AccessType.PRINT_ABO;
		}
		mProductSubscriptionPeriod = o.getInt("subscriptionPeriod");
		mDays = o.getInt("days");
		mPlatform = o.optString("sys");
		synchronized (df) {
			// The null default keeps absent dates null instead of parsing an empty string; parsing
			// runs under the formatter lock.
			mStartDateS = o.optString("dStart", null);
			if(mStartDateS != null) {
				mStartDate = df.parse(mStartDateS);
			}
			mEndDateS = o.optString("dEnd", null);
			if(mEndDateS != null) {
				mEndDate = df.parse(mEndDateS);
			}
		}
		mProductId = o.getString("pId");
		mGroupId = o.getInt("gId");
		mIssueId = o.getInt("dId");

		mOrderId = o.optString("orderId");
		mGpToken = o.optString("gpToken");
		mOriginalStoreProduct = o.optString("orygProd");

		// A missing "pval" yields NaN, matching what toJson omits.
		mPriceVal = o.optDouble("pval", Double.NaN);
		mPriceCurrency = o.optString("pcurr");

		mIsRestoredViaStore = o.optBoolean("restoredViaStore", false);
		mIsAutoRenewal = o.optBoolean("autoRenewal", false);
	}
	
}
