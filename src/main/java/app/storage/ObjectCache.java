/*
 * Key-based object store. Its separate bitmap put reports success as a boolean.
 */
package app.storage;

import android.graphics.Bitmap;

public interface ObjectCache {
		boolean contains2(String key);
		void put(String key, Object obj);
        boolean putBitmap(String key, Bitmap bitmap);
        Object get(String key);

}
