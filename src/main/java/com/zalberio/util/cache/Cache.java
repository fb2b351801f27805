package com.zalberio.util.cache;

/**
 * A store of objects by key, shared between threads.
 */
public interface Cache
{
    /**
     * The object stored under the key, or null.
     */
    Object getObject(Object key);

    /**
     * Stores the object under the key, replacing any object stored there.
     */
    void addObject(Object key, Object object);

    void removeObject(Object key);

    void clearCache();
}
