/*
 * Checks the spatial predicates of GeoUtilities on small hand-built geometries: whether a geometry
 * meets a rectangle or a region under a search type, and whether it lies at a point given a pick
 * box. The helpers build vector geometries of a given type from coordinate arrays and build point
 * geometries, both with a null second argument. The last test checks that a search leaves the
 * geometry readable again from its first point list.
 */
package com.zalberio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;

import org.junit.jupiter.api.Test;

class GeoUtilitiesTest {

    /**
     * The search types passed to GeoUtilities. MBR compares bounding rectangles only, and PARTIAL
     * tests the shape itself, as the byCorner case shows.
     */
    private static final int MBR = 1, PARTIAL = 2;

    /**
     * Each array becomes one point list of x, y pairs.
     */
    private static VectorGeometryImpl vector(int type, double[]... lists) {
        PointListImpl[] pl = new PointListImpl[lists.length];
        for (int i = 0; i < lists.length; i++) pl[i] = new PointListImpl(lists[i]);
        return new VectorGeometryImpl(type, null, pl);
    }

    private static Geometry point(double x, double y) {
        return new PointGeometryImpl(new DoublePoint(x, y), null);
    }

    @Test
    void rectangleSearchBySearchType() throws Exception {
        DoubleRect rect = new DoubleRect(0, 0, 10, 10);
        // crosses the rectangle with both ends outside
        Geometry through = vector(2, new double[] {-5, 5, 15, 5});
        assertTrue(GeoUtilities.isGeometryInRect(through, rect, MBR));
        assertTrue(GeoUtilities.isGeometryInRect(through, rect, PARTIAL));
        // its bounds meet the rectangle, the line itself passes the corner by
        Geometry byCorner = vector(2, new double[] {9, 12, 12, 9});
        assertTrue(GeoUtilities.isGeometryInRect(byCorner, rect, MBR));
        assertFalse(GeoUtilities.isGeometryInRect(byCorner, rect, PARTIAL));
        // A point on the rectangle's corner counts, so edges are included.
        assertTrue(GeoUtilities.isGeometryInRect(point(10, 10), rect, PARTIAL));
        // a region around the whole rectangle: some of it is inside
        Geometry around = vector(3, new double[] {-20, -20, 20, -20, 20, 20, -20, 20});
        assertTrue(GeoUtilities.isGeometryInRect(around, rect, PARTIAL));
    }

    @Test
    void regionSearchBySearchTypeWithAHole() throws Exception {
        VectorGeometry ring = vector(3, new double[] {0, 0, 10, 0, 10, 10, 0, 10},
                new double[] {4, 4, 6, 4, 6, 6, 4, 6});
        assertTrue(GeoUtilities.isGeometryInFeature(point(2, 2), ring, PARTIAL));
        // (5, 5) falls in the 4..6 hole, so PARTIAL rejects it while MBR, going by bounds, accepts
        // it.
        assertFalse(GeoUtilities.isGeometryInFeature(point(5, 5), ring, PARTIAL));
        assertTrue(GeoUtilities.isGeometryInFeature(point(5, 5), ring, MBR));
        Geometry out = vector(2, new double[] {2, 2, 15, 2});
        // The line starts at (2, 2), inside the outer ring and outside the hole.
        assertTrue(GeoUtilities.isGeometryInFeature(out, ring, PARTIAL));
        // a region holding the whole search region meets it
        Geometry big = vector(3, new double[] {-1, -1, 11, -1, 11, 11, -1, 11});
        assertTrue(GeoUtilities.isGeometryInFeature(big, ring, PARTIAL));
    }

    @Test
    void pointSearchUsesThePickBoxAndRegionInsides() throws Exception {
        DoublePoint p = new DoublePoint(5, 5);
        DoubleRect box = new DoubleRect(4, 4, 6, 6);
        assertTrue(GeoUtilities.isGeometryAtPoint(point(4.5, 5.5), p, box));
        assertFalse(GeoUtilities.isGeometryAtPoint(point(7, 5), p, box));
        assertTrue(GeoUtilities.isGeometryAtPoint(vector(2, new double[] {0, 0, 10, 10}), p, box));
        // The triangle holds the points with y <= x. (60, 50) is inside and (40, 50) is not, even
        // though the corner (41, 49) of the second box lies within the triangle, so for a region
        // the point decides.
        assertTrue(GeoUtilities.isGeometryAtPoint(vector(3, new double[] {0, 0, 100, 0, 100, 100}), new DoublePoint(60, 50), new DoubleRect(59, 49, 61, 51)));
        assertFalse(GeoUtilities.isGeometryAtPoint(vector(3, new double[] {0, 0, 100, 0, 100, 100}), new DoublePoint(40, 50), new DoubleRect(39, 49, 41, 51)));
    }

    @Test
    void geometriesAreLeftRewound() throws Exception {
        VectorGeometryImpl g = vector(2, new double[] {-5, 5, 15, 5}, new double[] {1, 1, 2, 2});
        // The result is ignored; only the state of the geometry after the search matters.
        GeoUtilities.isGeometryInRect(g, new DoubleRect(0, 0, 10, 10), PARTIAL);
        PointList first = g.getNextPointList();
        double[] xy = new double[4];
        first.getNextPoints(xy, 0, 2);
        // -5 is the first x of the first list, so both the geometry and its list start from the
        // beginning again.
        assertEquals(-5, xy[0]);
    }
}
