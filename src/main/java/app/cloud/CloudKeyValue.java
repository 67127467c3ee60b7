/*
 * Holds one string value under a key, with flags for sync and deletion, and serializes them to
 * JSON. Equality uses only key and value, and getLongValue caches the first successful numeric
 * parse.
 */
package app.cloud;

import org.json.JSONObject;

public class CloudKeyValue {

    protected final String key;

    protected boolean      deleted;

    protected boolean      synced;

    protected String value;

    protected Long cachedLong;


    /**
     * Items built with this constructor start unsynced.
     */
    public CloudKeyValue(CloudManager mgr, String key, String value) {
        this.key = key;
        this.value = value;
        this.synced = false;
    }

    public CloudKeyValue(CloudManager mgr,
                         String key,
                         String value,
                         boolean synced
    ){
        this.key = key;
        this.value = value;
        this.synced = synced;
    }

    //
    // Operations
    //

    public synchronized void markDeleted(){
        this.deleted = true;
        this.synced = false; /* must be synced */
    }

    //
    // Serialization
    //

    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();

            json.put("key", this.key);
            json.put("val", this.value);
            json.put("isSync", this.synced);
            json.put("isDeleted", this.deleted);
            return json;
        }
        catch( Throwable e ){
            e.printStackTrace();
        }
        return null;
    }

    //
    // Getters / Setters
    //

    public String getKey() {
        return key;
    }

    public synchronized String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return deleted;
    }

    //
    // Core API
    //

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CloudKeyValue.class != o.getClass()) return false;

        CloudKeyValue that = (CloudKeyValue) o;

        if (!key.equals(that.key)) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * A parse failure is not cached, so each call retries; e.g. "42" yields 42 and is kept, while
     * "abc" yields defVal every time. Once a value is cached, defVal is ignored.
     */
    public long getLongValue(long defVal) {
        if( cachedLong != null )
            return cachedLong;

        try {
            return cachedLong = Long.parseLong(this.getValue());
        }
        catch (Throwable ex) {
            return defVal;
        }
    }

}
