package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * The features a query found, read one at a time. Dispose it when done.
 */
public interface FeatureSet {

    /**
     * The next feature, or null after the last one. A set may hand out the same Feature object
     * each time, refilled.
     */
    Feature getNextFeature() throws Exception;

    /**
     * The rendition shared by the set's features, or null.
     */
    Rendition getRendition() throws Exception;

    TableInfo getTableInfo() throws Exception;

    boolean isRewindable();

    void rewind() throws Exception;

    void dispose() throws Exception;
}
