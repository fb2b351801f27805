/*
 * Wraps a feature set and pulls features from it until one has a geometry that passes
 * GeoUtilities' test against the region for the stored search type, then returns that feature.
 * Rendition, table info, rewinding and disposal go straight to the wrapped set, so rewinding
 * restarts the filter too, and disposing this set disposes the wrapped one.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.GeoUtilities;

/**
 * Passes on only the features of another set that lie in a region, by the search type of the
 * query parameters. Features without a geometry are left out.
 */
public class RegionFilterFeatureSet implements FeatureSet {

    private FeatureSet m_set;
    private VectorGeometry m_region;
    private int m_searchType;

    public RegionFilterFeatureSet(FeatureSet set, QueryParams params, Geometry region) {
        m_set = set;
        // The region must be a VectorGeometry; any other non-null geometry fails here with a
        // ClassCastException.
        m_region = (VectorGeometry) region;
        SearchType st = params == null ? null : params.getSearchType();
        // Without params or a search type, the minimum bounding rectangle test is used.
        m_searchType = (st == null ? SearchType.mbr : st).getValue();
    }

    public Feature getNextFeature() throws Exception {
        for (Feature f = m_set.getNextFeature(); f != null; f = m_set.getNextFeature()) {
            Geometry g = f.getGeometry();
            if (g != null && GeoUtilities.isGeometryInFeature(g, m_region, m_searchType)) {
                return f;
            }
        }
        return null;
    }

    public Rendition getRendition() throws Exception {
        return m_set.getRendition();
    }

    public TableInfo getTableInfo() throws Exception {
        return m_set.getTableInfo();
    }

    public boolean isRewindable() {
        return m_set.isRewindable();
    }

    public void rewind() throws Exception {
        m_set.rewind();
    }

    public void dispose() throws Exception {
        m_set.dispose();
    }
}
