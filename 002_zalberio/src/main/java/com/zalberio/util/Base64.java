package com.zalberio.util;

/**
 * Base64 text of binary data, as used in data: URIs.
 */
public final class Base64
{
    private Base64()
    {
    }

    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
