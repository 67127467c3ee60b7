/*
 * Product record that knows either its app SKU or its store SKU and derives the other lazily
 * through the static SkuMapping, caching the result. Price text starts as "--" until setPrice
 * supplies the display string, currency and numeric value together. The status field doubles as a
 * selection state toggled between 2 and 1.
 */
package com.obnomex.paylib;

public class SkuItem {
        protected String sku;
        protected String price;
        protected String currencyCode;
        protected String title;
        protected String description;
        protected double priceValue;
        protected String originalStoreProductId;
        protected int status;
        protected String storeSku;
        /**
         * Shared by every item and set by PayLibBase and PayLibInitializer; null means no
         * translation happens.
         */
        static SkuMapping sharedMapping = null;
        protected Object extra;
        protected String payload;

        /**
         * Only one of sku and storeSku is set; the other stays null until its getter resolves it.
         */
        public SkuItem(String theSku, int theStatus, boolean isStoreSku) {
                price = "--";
                if (isStoreSku) {
                        storeSku = theSku;
                } else {
                        sku = theSku;
                }

                status = theStatus;
        }

        /**
         * Selecting turns 2 into 1 and deselecting turns 1 into 2; any other status, e.g. 0, is
         * left untouched.
         */
        public void setSelected(boolean selected) {
                if (selected) {
                        if (status == 2) {
                                status = 1;
                        }
                } else if (status == 1) {
                        status = 2;
                }

        }

        public String getCurrencyCode() {
                return currencyCode;
        }

        public String getDescription() {
                return description;
        }

        public String getTitle() {
                return title;
        }

        public int getStatus() {
                return status;
        }

        /**
         * With a mapping, the store SKU is looked up and the result cached, falling back to the
         * store SKU itself if unmapped; without one, the store SKU is returned and nothing is
         * cached.
         */
        public String getSku() {
                if (sku == null && sharedMapping != null) {
                        sku = sharedMapping.keyForSku(storeSku);
                }

                return (sku == null) ? storeSku : sku;
        }

        public Object getExtra() {
                return extra;
        }

        public String getOriginalStoreProductId() {
                return originalStoreProductId;
        }

        public String getPrice() {
                return price;
        }

        public double getPriceValue() {
                return priceValue;
        }

        /**
         * The mapping yields the mapped lower-case store SKU or, if unmapped, the key lower-cased,
         * e.g. "Gold" becomes "gold"; without a mapping the app SKU is returned as is and nothing
         * is cached.
         */
        public String getStoreSku() {
        	if (storeSku == null) {
        		if (sharedMapping != null) {
        			String result = sharedMapping.lowerSkuForKey(sku);
        			storeSku = result;
        			return result;
        		}
        		return sku;
        	}
        	return storeSku;
        }

        public void setTitle(String title) {
                this.title = title;
        }

        public void setExtra(Object extraInfo) {
                this.extra = extraInfo;
        }

        public void setPayload(String payload) {
                this.payload = payload;
        }

        public void setOriginalStoreProductId(String originalStoreProductId) {
                this.originalStoreProductId = originalStoreProductId;
        }

        public void setPrice(String price, String currencyCode, double priceVal) {
                this.price = price;
                this.currencyCode = currencyCode;
                this.priceValue = priceVal;
        }

        public void setDescription(String description) {
                this.description = description;
        }

        @Override
        public String toString() {
                // Prints the raw fields, not the resolved getters, so a SKU not yet resolved shows
                // as null.
                StringBuilder sb = new StringBuilder();
                sb.append("SkuItem{");
                sb.append("mSKU='").append(sku).append('\'');
                sb.append(", mPrice='").append(price).append('\'');
                sb.append(", mCurrencyCode='").append(currencyCode).append('\'');
                sb.append(", mPriceVal=").append(priceValue);
                sb.append(", mOriginalStoreProductId='").append(originalStoreProductId).append('\'');
                sb.append(", mStoreSku='").append(storeSku).append('\'');
                sb.append('}');
                return sb.toString();
        }
}
