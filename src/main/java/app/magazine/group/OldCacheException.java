/*
 * Holds one shared exception reporting that cached data came from an older version.
 */
package app.magazine.group;

import com.obnomex.util.ConstantsHolder;

public class OldCacheException extends ConstantsHolder{
    public static final Exception OLD_CACHE_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
}
