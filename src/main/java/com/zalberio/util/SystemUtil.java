package com.zalberio.util;

/**
 * Reads typed system properties, falling back to a default when a property is absent or does not
 * parse.
 */
public final class SystemUtil
{
    private SystemUtil()
    {
    }

    /**
     * "true" in any case is true, any other value false.
     */
    public static boolean getSystemProperty(String name, boolean defaultValue)
    {
        String value = System.getProperty(name);
        return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public static int getSystemProperty(String name, int defaultValue)
    {
        return (int) getSystemProperty(name, (long) defaultValue);
    }

    public static long getSystemProperty(String name, long defaultValue)
    {
        String value = System.getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
