package com.zalberio.dp;

/**
 * How a table's label rendition column stores its renditions. The constants are compared with ==.
 */
public final class RenditionType {

    /** The table has no label renditions. */
    public static final RenditionType none = new RenditionType(0, "none");
    /** A MapBasic style string such as FONT("Arial",1,10,255). */
    public static final RenditionType mapbasic = new RenditionType(1, "mapbasic");
    /** A rendition as XML. */
    public static final RenditionType mapxtreme = new RenditionType(2, "mapxtreme");
    /** The kind is decided from each value. */
    public static final RenditionType determine = new RenditionType(3, "determine");

    private final int m_value;
    private final String m_name;

    private RenditionType(int value, String name) {
        m_value = value;
        m_name = name;
    }

    public int intValue() {
        return m_value;
    }

    public String toString() {
        return m_name;
    }
}
