package com.zalberio.xmlprot;

/**
 * Settings of the XML protocol.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The character encoding XML documents are written in.
     */
    public static String getXmlEncoding() {
        return "UTF-8";
    }
}
