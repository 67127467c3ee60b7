/*
 * Two-way lookup between app keys and store SKUs read from a flat JSON object, with store SKUs
 * lower-cased on the way in.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuMapping {
        protected Map<String, String> lowerSkuByKey;
        protected Map<String, String> keyByLowerSku;

        public SkuMapping(String mappingJSONStr) throws JSONException {
                lowerSkuByKey = new HashMap();
                keyByLowerSku = new HashMap();
                JSONObject mapping = new JSONObject(mappingJSONStr);
                
                // If two keys share a value, the reverse map keeps whichever key the iteration
                // visits last.
                for (Iterator i = mapping.keys(); i.hasNext(); ) {
                    String key = (String)i.next();
                    String val = mapping.getString(key).toLowerCase();
                    lowerSkuByKey.put(key, val);
                    keyByLowerSku.put(val, key);
                    
                }
        }

        /**
         * Matches exactly against lower-cased values and returns the argument itself when
         * unmapped.
         */
        public String keyForSku(String lowerSku) {
                String key = (String)keyByLowerSku.get(lowerSku);
                return (key == null) ? lowerSku : key;
        }

        /**
         * Unmapped keys fall back to their lower-case form.
         */
        public String lowerSkuForKey(String key) {
                String lowerSku = (String)lowerSkuByKey.get(key);
                return (lowerSku == null) ? key.toLowerCase() : lowerSku;
        }
}
