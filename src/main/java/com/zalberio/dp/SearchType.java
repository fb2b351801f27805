package com.zalberio.dp;

/**
 * How a spatial query decides that a feature matches. The constants are compared with ==.
 */
public final class SearchType {

    /** The feature's bounding rectangle meets the search area. */
    public static final SearchType mbr = new SearchType(1, "mbr");
    /** Some part of the feature lies in the search area. */
    public static final SearchType partial = new SearchType(2, "partial");
    /** The feature lies at the search point (within its pick box). */
    public static final SearchType SEARCH_AT_POINT = new SearchType(4, "atPoint");

    private final int m_value;
    private final String m_name;

    private SearchType(int value, String name) {
        m_value = value;
        m_name = name;
    }

    public int getValue() {
        return m_value;
    }

    public String toString() {
        return m_name;
    }
}
