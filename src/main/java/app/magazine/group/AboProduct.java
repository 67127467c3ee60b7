/*
 * Models one purchasable store offer attached either to an issue group or to a single issue. It
 * classifies the offer into a numeric type and a consumable flag from its subscription period and
 * product id. Instances are built by the public constructor, by the JSON readers or by
 * readFromStream, and are written back by toJson and writeToStream. Store details are fetched
 * lazily: scheduleSkuRefresh queues products into a static batch, SkuRefreshTask submits that
 * batch to PayLibBase after a short delay, and SkuLoadListener attaches each returned SkuItem and
 * posts an event.
 */
package app.magazine.group;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.config.Configuration;
import com.obnomex.paylib.PayLibBase;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.GmtDateFormat;

import base.util.enums.EnumUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * represents a product offer that can be purchased (single issue or subscription)
 * 
 * NOTE parent can be both a document or a group
 */
public class AboProduct {
	/**
	 * Expands to ".*[0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].*", so it matches any id containing
	 * that digit pattern anywhere, such as "issue_1234_56_78".
	 */
	public static final String DATE_REGEX = ".*yyyy_MM_dd.*".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	public static final GmtDateFormat DMY_FORMAT = new GmtDateFormat("dd-MM-yyyy");
	
	protected Issue document;
	protected IssueGroup group = null;
	
	protected int available;
	protected int subscriptionPeriod;	
	protected boolean consumable = false;
	protected String productId;
	protected String sapId = "";
	protected int type;
	
	// not part of the json
	protected SkuItem skuDetails;
	
	public AboProduct(IssueGroup grp, String productId, int subPeriod){
		this.group = grp;
		this.productId = productId;
		this.available = 1; // default available
		this.subscriptionPeriod = subPeriod;
		
		// A period of 1 gives type 2, and the product is consumable only when its id lacks the
		// DATE_REGEX pattern. Periods of 30, 60, 90, 180 and 365 give types 4 to 8. Every branch
		// except period 1 marks the product consumable.
		switch (subPeriod){
			case 1 : 
				type = 2;
				consumable = !productId.matches(DATE_REGEX); 
				break;
			case 30  : type = 4; consumable = true;  break;
			case 60  : type = 5; consumable = true;   break; 
			case 90  : type = 6; consumable = true;   break; 
			case 180 : type = 7; consumable = true; break; 
			case 365 : type = 8; consumable = true; break; 
			default:
				// For other periods, a "probeAbo." id becomes type 1 when the group's probe days
				// are positive and type 10 otherwise, and this branch needs a non-null group. An
				// id with the configured subscription prefix gives type 2. Any other positive
				// period gives type 9, e.g. period 14 yields 9, and zero or a negative period
				// gives 10.
				if (isProbeProduct(productId)){
					if (group.groupProperties.getProbeaboDays()>1){
						 type = 1;
					}else if (group.groupProperties.getProbeaboDays()>0){
						type = 1;
					}else{
						type = 10;
					}
				}else  if (isSubscriptionId(productId)){
					type = 2;
				} else if (this.subscriptionPeriod>0){
					type = 9;
				} else {
					type = 10;
				}
				consumable = true;
				break;
		}
	}
	
	//constructor for products for documents
	AboProduct(IssueGroup grp,Issue document){
		// Leaves productId, period and type at their field defaults; readDocumentFromJson and
		// fromJson fill them in afterwards.
		this.group = grp;
		this.document = document;
	}
	
	
	public IssueGroup getGroup(){
		return group;
	}	
	public String getSkuId(){ 
		return skuDetails==null ? "--" : skuDetails.getPrice();
	}
	
	public String getProductId(){ 
		return productId;
	}


	public boolean hasSkuDetails(){
		return skuDetails!=null;
	}
	public SkuItem getSkuDetails(){
		return skuDetails;
	}
	
	public int getSubscriptionPeriod() {
    	return subscriptionPeriod;
    }
	
	public int getType(){
		return type;
	}



	public boolean isAvailable(){
		return available>0;
	}
	public boolean isConsumable(){
		return consumable;
	}

	/**
	 * Checks only the id prefix, so it can disagree with type, which also depends on the period:
	 * e.g. period 30 with a subscription-prefixed id gives type 4.
	 */
	public boolean isSubscription(){ return isSubscriptionId(productId);

	}
	

	/**
	 * Shared by all instances. refreshTask is non-null while a delayed refresh is queued, and
	 * pendingLoads gathers the products for the next batch.
	 */
	protected static volatile SkuRefreshTask refreshTask;
	protected static volatile SkuLoadListener pendingLoads;
	
	/**
	 * Adds this product to the current batch and queues a single SkuRefreshTask 300 ms later on
	 * the current activity's decor view, so calls made within that window share one store request.
	 * If posting fails, refreshTask is reset so the next call retries, and the product stays
	 * pending.
	 */
	public void scheduleSkuRefresh(){
		if (pendingLoads==null){
			pendingLoads = new SkuLoadListener();
		}
		pendingLoads.pendingProducts.add(this);
		if (refreshTask==null){
			refreshTask = new SkuRefreshTask();
			App app = App.getInstance();
			SkuRefreshTask task = refreshTask;
			// run the refresh on the ui thread after a short delay
			try {
				app.getCurrentActivity().getWindow().getDecorView().postDelayed(task, 300);
			} catch (Throwable ex) {
				App.logError("P4PLib2", "runOnUiThreadDelayed EX", ex);
				refreshTask = null;
			}
		}
	}
	
	
	public static class SkuLoadListener implements PayLibBase.PurchaseSession{
		List<AboProduct> pendingProducts = new ArrayList<AboProduct>();
		List<Edition> pendingBundles = new ArrayList<Edition>();
		@Override
		public void onSkuDetailsLoaded(List<SkuItem> skuDetails) {
			// A matched product gets its SkuItem and an event, and is removed from the pending
			// list, so it is reported only once. Ids are compared case-insensitively.
			if (skuDetails != null){
				for (int i = 0; i< skuDetails.size(); i++){
					SkuItem det = skuDetails.get(i);
					for (Iterator<AboProduct> it = pendingProducts.iterator(); it.hasNext();) {
						AboProduct p = it.next();
						if (p.productId.equalsIgnoreCase(det.getSku())){
							p.skuDetails = det;
                            EventPoster.post("evAboProductSkuLoadingDone", p);
							it.remove();
                            
						}
					}   					
					for (Iterator<Edition> it = pendingBundles.iterator(); it.hasNext();) {
						Edition p = it.next();
						if (p.productId.equalsIgnoreCase(det.getSku())){
							p.skuDetails = det;
                            EventPoster.post("evBundleSkuLoadingDone", p);
							it.remove();						}
					}

				}
			}
			
			// post unsuccessful
			for (int j = 0; j< pendingProducts.size(); j++){
				EventPoster.post("evAboProductSkuLoadingDone", pendingProducts.get(j));
			}
			for (int j = 0; j< pendingBundles.size(); j++){
				EventPoster.post("evBundleSkuLoadingDone", pendingBundles.get(j));
			}

		}
		protected SkuLoadListener(){}
	}
	
	protected static class SkuRefreshTask implements Runnable{
		SkuLoadListener pending;
		public void run(){
			// Both static fields are cleared before the request, so scheduleSkuRefresh calls from
			// now on start a fresh batch.
			refreshTask = null;
			pending = pendingLoads;
			pendingLoads = null;
			SkuLoadListener listener = pending;
			// collect the distinct sku ids of all pending products and bundles
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < listener.pendingProducts.size(); i++){
				String id = listener.pendingProducts.get(i).productId;
				if (!ids.contains(id)){
					ids.add(id);
				}
			}
			for (int i = 0; i < listener.pendingBundles.size(); i++){
				String id = listener.pendingBundles.get(i).productId;
				if (!ids.contains(id)){
					ids.add(id);
				}
			}
			if (PayLibBase.getInstance()!=null) {
				PayLibBase.getInstance().purchase(pending, ids, Locale.getDefault().getCountry());
			}
		}
		protected SkuRefreshTask(){}
	}
	


	
	/**
	 * Reads the fields in the exact order writeToStream writes them. Any version other than 1
	 * throws OldCacheException, and the stored type code is mapped back through EnumUtils.
	 */
	public void readFromStream(DataInput s) throws Exception{
		
		int version = s.readInt();
		
		if (version!=1){
			throw OldCacheException.OLD_CACHE_VERSION_ERROR;
		}
		
		type = EnumUtils.aboProductTypeValues()[s.readInt()];
		subscriptionPeriod = s.readInt();
		available = s.readInt();
		consumable = s.readBoolean();
		productId = s.readUTF();
		sapId = s.readUTF();

	}
	

	public void writeToStream(DataOutput s) throws IOException{
		int version = 1;
		s.writeInt(version);
		s.writeInt( EnumUtils.toCode(type));
		s.writeInt(subscriptionPeriod);
		s.writeInt(available);
		s.writeBoolean(consumable);
		s.writeUTF(productId);
		s.writeUTF(sapId);
	}

	
	
	/**
	 * Omits each field that equals its default (type 2, period 1, available 1, not consumable,
	 * empty sapId), while productId is always written. Any exception yields null.
	 */
	public  JSONObject toJson() {
		try {
			JSONObject ret = new JSONObject();
			if (type!=2) { ret.put("type",EnumUtils.toCode(type));}
			if (subscriptionPeriod!=1) {ret.put("subscriptionPeriod", subscriptionPeriod);}
			if (available!=1) {ret.put("available", available);}
			if (consumable) {ret.put("consumable", consumable);}
			ret.put("productId", productId);
			if (sapId.length()>0){ ret.put("sapId", sapId);}
			return ret;
		} catch (Throwable ex) {
			return null;
		}
	}	
	
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Builds the product of one issue, owned by the root of the issue's group, with defaults of
	 * period 1, type 2 and not consumable. Keys are matched case-insensitively, webprice is read
	 * and discarded, and the type is not re-derived.
	 */
	public static AboProduct readDocumentFromJson(JsonReader src,Issue doc) throws IOException {

		AboProduct p = new AboProduct(doc.getGroup().getRootGroup(),doc);
		p.subscriptionPeriod = 1;
		p.type = 2;
		p.consumable = false;
		src.beginObject();
		while (src.hasNext()){
			String key = src.nextName();
			if (key.equalsIgnoreCase("available")){
				p.available = src.nextInt();
			}else if (key.equalsIgnoreCase("subscriptionPeriod")){
				p.subscriptionPeriod = src.nextInt();
			}else if (key.equalsIgnoreCase("productId")){
				p.productId = src.nextString();
			}else if (key.equalsIgnoreCase("sapId")){
				p.sapId = src.nextString();
			}else if (key.equalsIgnoreCase("webprice")){
				src.nextString();
			} else {
				// unknown key: skip
				src.skipValue();
			}            
		}
		src.endObject();
		return p;

	}
	
	
	/**
	 * Reads keys the same way as readDocumentFromJson. Type and consumable are derived only after
	 * the whole object is read, so key order doesn't matter and any type key in the JSON is
	 * skipped.
	 */
	public static AboProduct readFromJson(JsonReader src,IssueGroup grp) throws IOException {
		AboProduct p = new AboProduct();
		p.group = grp;
		src.beginObject();
		while (src.hasNext()){
			String key = src.nextName();
			if (key.equalsIgnoreCase("available")){
				p.available = src.nextInt();
			}else if (key.equalsIgnoreCase("subscriptionPeriod")){
				p.subscriptionPeriod = src.nextInt();
			}else if (key.equalsIgnoreCase("productId")){
				p.productId = src.nextString();
			}else if (key.equalsIgnoreCase("sapId")){
				p.sapId = src.nextString();
			}else if (key.equalsIgnoreCase("webprice")){
				src.nextString();
			} else {
				// unknown key: skip
				src.skipValue();
			}            
		}
		src.endObject();


		
		switch (p.subscriptionPeriod){
			case 1 : 
				p.type = 2;
				p.consumable = !p.productId.matches(DATE_REGEX);
				break;
			case 30  : p.type = 4; p.consumable = true; break; 
			case 60  : p.type = 5; p.consumable = true; break; 
			case 90  : p.type = 6; p.consumable = true; break; 
			case 180 : p.type = 7; p.consumable = true; break; 
			case 365 : p.type = 8; p.consumable = true; break; 
			default:
				if (isProbeProduct(p.productId)){
					if (p.group.groupProperties.getProbeaboDays()==1){
						p.type = 1;
					}else if (p.group.groupProperties.getProbeaboDays()>0){
						p.type = 1;
					}else{
						p.type = 10;
					}
				}else  if (isSubscriptionId(p.productId)){
					p.type = 2;
				} else if (p.subscriptionPeriod>0){
					p.type = 9;
				} else {
					p.type = 10;
				}
				
				p.consumable = true;
				break;
		}
		return p;
	}	
	

	
	/**
	 * Unlike the streaming readers, takes type and consumable straight from the JSON, defaulting
	 * to type code 1. A missing productId or any other failure returns null.
	 */
	public static AboProduct fromJson(JSONObject json,Issue doc) {
		try {
			AboProduct p = new AboProduct(doc.getGroup().getRootGroup(),doc);
			p.available = json.optInt("available",1);
			p.subscriptionPeriod = json.optInt("subscriptionPeriod",1);
			p.type = EnumUtils.aboProductTypeValues()[json.optInt("type", 1)];
			p.consumable = json.optBoolean("consumable", false);
			p.productId = json.getString("productId");
			p.sapId = json.optString("sapId","");
			
			return p;
			
		} catch (Throwable ex) {
			return null;
		}
	}	
	
	
	private AboProduct(){
		
	
	}
	
	/**
	 * True for a "COUPON-" prefix, or for exactly eight ASCII letters or digits, because
	 * String.matches must cover the whole string: "Ab3dE5fG" matches, "Ab3dE5f" does not.
	 */
	public static boolean isCouponCode(String str){
		App app = App.getInstance();
		Configuration conf = app.getConfiguration();
		if (str.startsWith("COUPON-")){
			return true;
		}else if (str.matches("([[A-Z][a-z][0-9]]){8}")){
			return true;
		}
		return false;
	}


	public static boolean isSubscriptionId(String productId){
		if (productId==null){return false;}
		App app = App.getInstance();
		Configuration conf = app.getConfiguration();
		return productId.startsWith(conf.SUBSCRIPTION_PRODUCT_PREFIX);
	}
	
	public static boolean isProbeProduct(String productId){
		App app = App.getInstance();
		Configuration conf = app.getConfiguration();
		return productId.startsWith("probeAbo.");
	}
    

}
