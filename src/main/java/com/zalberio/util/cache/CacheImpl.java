/*
 * Keeps objects in one HashMap that every method accesses while holding this instance's lock.
 */
package com.zalberio.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A Cache kept in memory; every method is synchronized.
 */
public class CacheImpl implements Cache
{
    private final Map<Object, Object> objects = new HashMap<>();

    public synchronized Object getObject(Object key)
    {
        // Returns null both for an absent key and for a key stored with null.
        return objects.get(key);
    }

    public synchronized void addObject(Object key, Object object)
    {
        objects.put(key, object);
    }

    public synchronized void removeObject(Object key)
    {
        objects.remove(key);
    }

    public synchronized void clearCache()
    {
        objects.clear();
    }
}
