package com.zalberio.mapj;

/**
 * Parses key/value lines such as the metadata lines of a .TAB file: "\IsSeamless" = "TRUE".
 */
public final class KeyValueUtil
{
    private KeyValueUtil()
    {
    }

    /**
     * Splits a line of the form key = value. Each side is trimmed and loses one pair of the given
     * quote characters around it. Metadata keys do not depend on case, and the leading backslash
     * of a metadata key only marks its level, so the key comes back without that backslash, in
     * upper case: "\IsSeamless" gives ISSEAMLESS.
     *
     * @param quotes the characters that may quote a key or value, such as "\""
     * @param keyValue receives the key at [0] and the value at [1]
     * @return 0 when the line held a key and a value, -1 otherwise
     */
    public static int parseKeyValuePair(String quotes, String line, String[] keyValue)
    {
        int eq = line.indexOf('=');
        if (eq < 0)
            return -1;
        String key = unquote(quotes, line.substring(0, eq).trim());
        if (key.startsWith("\\"))
            key = key.substring(1);
        if (key.length() == 0)
            return -1;
        keyValue[0] = key.toUpperCase();
        keyValue[1] = unquote(quotes, line.substring(eq + 1).trim());
        return 0;
    }

    private static String unquote(String quotes, String s)
    {
        if (s.length() >= 2 && quotes.indexOf(s.charAt(0)) >= 0
            && s.charAt(s.length() - 1) == s.charAt(0))
            return s.substring(1, s.length() - 1);
        return s;
    }
}
