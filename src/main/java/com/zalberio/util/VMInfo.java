package com.zalberio.util;

/**
 * Facts about the running Java VM.
 */
public final class VMInfo
{
    private VMInfo()
    {
    }

    /**
     * True if the VM implements Java 1.4 or later.
     */
    public static boolean is14Compatible()
    {
        String v = System.getProperty("java.specification.version", "0");
        String[] parts = v.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 1 || (major == 1 && minor >= 4);
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
