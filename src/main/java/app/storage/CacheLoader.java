/*
 * Base for loaders that fill an ObjectCache under a key, given an extra parameter.
 */
package app.storage;

public abstract class CacheLoader {

	public abstract void load(String key, Object param, ObjectCache cache);
}
