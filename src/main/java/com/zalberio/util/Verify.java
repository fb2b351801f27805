/*
 * Checks arguments and throws an IllegalArgumentException whose message names the failing
 * argument.
 */
package com.zalberio.util;

/**
 * Argument checks that throw IllegalArgumentException naming the argument.
 */
public final class Verify
{
    private Verify()
    {
    }

    public static void notNull(Object value, String name)
    {
        if (value == null)
            throw new IllegalArgumentException(name + " must not be null");
    }

    public static void greaterThan(int value, int limit, String name)
    {
        // Equal counts as failing: greaterThan(0, 0, "count") throws "count must be greater than
        // 0: 0".
        if (value <= limit)
            throw new IllegalArgumentException(name + " must be greater than " + limit + ": " + value);
    }
}
