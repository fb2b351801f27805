package com.zalberio.util.cache;

/**
 * Wraps an object kept in a Cache. Subclasses say when the object no longer matches its source,
 * for example when the file it was read from has changed.
 */
public abstract class AbstractCachedObject
{
    private final Object object;

    protected AbstractCachedObject(Object object)
    {
        this.object = object;
    }

    public Object getObject()
    {
        return object;
    }
}
