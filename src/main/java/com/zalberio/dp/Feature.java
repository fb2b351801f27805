package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * One row of a query result: attributes, key, geometry, style and, for images, a raster.
 */
public interface Feature {

    /**
     * The key, or null when the query did not ask for keys.
     */
    PrimaryKey getPrimaryKey() throws Exception;

    Geometry getGeometry() throws Exception;

    int getAttributeCount();

    Attribute getAttribute(int index) throws Exception;

    Rendition getRendition() throws Exception;

    Rendition getLabelRendition() throws Exception;

    MIRaster getRaster() throws Exception;
}
