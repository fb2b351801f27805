package com.zalberio.util;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * True if both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }
}
