/*
 * Checks that RegionFilterFeatureSet passes on only those features of an underlying set that meet
 * a circular search region, and that disposing the filter disposes the set beneath it.
 * ListFeatureSet is a one-pass FeatureSet over a list, also used by
 * BruteForceColumnStatisticsTest. It returns null when exhausted and records calls to dispose. The
 * QueryParams given decide how features match: a partial search tests the shapes themselves, while
 * default parameters match by bounding rectangle.
 */
package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class RegionFilterFeatureSetTest {

    /** A set over a list of features, noting its disposal. */
    static class ListFeatureSet implements FeatureSet {
        /**
         * Backed by a single iterator, so the set can be read only once; rewind does nothing and
         * isRewindable reports this.
         */
        final Iterator m_it;
        boolean m_disposed;

        ListFeatureSet(List features) {
            m_it = features.iterator();
        }

        public Feature getNextFeature() {
            return m_it.hasNext() ? (Feature) m_it.next() : null;
        }

        public Rendition getRendition() {
            return null;
        }

        public TableInfo getTableInfo() {
            return null;
        }

        public boolean isRewindable() {
            return false;
        }

        public void rewind() {
        }

        public void dispose() {
            m_disposed = true;
        }
    }

    /**
     * Builds a feature with the given geometry and one attribute, which serves only to tell the
     * features apart.
     */
    static FeatureImpl feature(Geometry g, Attribute a) {
        FeatureImpl f = new FeatureImpl();
        f.setGeometry(g);
        f.setAttributes(new Attribute[] {a});
        return f;
    }

    @Test
    void keepsOnlyTheFeaturesInTheRegion() throws Exception {
        // A circle of radius 10 m about the origin, with no coordinate system.
        Geometry region = SearchGeometryUtil.CreateCircularRegion(null, new DoublePoint(0, 0), 10, com.zalberio.unit.LinearUnit.meter);
        // (3,4) is 5 from the centre, so inside. (8,8) is about 11.3 away, outside the circle but
        // inside its 20 by 20 bounding square.
        FeatureImpl inside = feature(new PointGeometryImpl(new DoublePoint(3, 4), null), new Attribute(1));
        FeatureImpl outside = feature(new PointGeometryImpl(new DoublePoint(8, 8), null), new Attribute(2));
        // A feature without geometry is expected to be dropped.
        FeatureImpl noGeometry = feature(null, new Attribute(3));
        // A line from (-20,0) to (20,0) has no vertex in the circle but passes through it, and a
        // partial search keeps it.
        FeatureImpl crossing = feature(new VectorGeometryImpl(2, null, new PointListImpl[] {new PointListImpl(new double[] {-20, 0, 20, 0})}), new Attribute(4));
        ListFeatureSet all = new ListFeatureSet(Arrays.asList(inside, outside, noGeometry, crossing));
        QueryParams partial = new QueryParams(true, true, true, true, true, true, SearchType.partial);
        FeatureSet fs = new RegionFilterFeatureSet(all, partial, region);
        assertSame(inside, fs.getNextFeature());
        assertSame(crossing, fs.getNextFeature());
        assertNull(fs.getNextFeature());
        fs.dispose();
        assertTrue(all.m_disposed);

        // with bounding-rectangle matching the corner point (8,8) is in the circle's square
        fs = new RegionFilterFeatureSet(new ListFeatureSet(Arrays.asList(outside)), new QueryParams(), region);
        assertSame(outside, fs.getNextFeature());
    }
}
