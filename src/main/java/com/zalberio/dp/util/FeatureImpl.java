package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

/**
 * A feature holding the attributes and geometry it is given; it has no key, rendition or raster.
 */
public class FeatureImpl implements Feature {

    private Attribute[] m_attributes;
    private Geometry m_geometry;

    /**
     * Keeps the array itself, so later changes to its elements show in the feature.
     */
    public void setAttributes(Attribute[] attributes) {
        m_attributes = attributes;
    }

    public void setGeometry(Geometry geometry) {
        m_geometry = geometry;
    }

    public PrimaryKey getPrimaryKey() {
        return null;
    }

    public Geometry getGeometry() {
        return m_geometry;
    }

    public int getAttributeCount() {
        return m_attributes == null ? 0 : m_attributes.length;
    }

    public Attribute getAttribute(int index) {
        return m_attributes[index];
    }

    public Rendition getRendition() {
        return null;
    }

    public Rendition getLabelRendition() {
        return null;
    }

    public MIRaster getRaster() {
        return null;
    }
}
