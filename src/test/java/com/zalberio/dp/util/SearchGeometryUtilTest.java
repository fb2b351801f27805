/*
 * Checks SearchGeometryUtil's circle and pick-box builders. CreateCircularRegion must give a
 * closed ring whose points all lie at the requested radius. In a planar system the radius is
 * converted into the system's units; in longitude/latitude it is kept as a distance on the ground;
 * and an angular radius is rejected. CreateBoxForPoint must size a box from a pixel tolerance
 * through a pixel coordinate system, and give a zero-width box when there is no pixel system.
 */
package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.jupiter.api.Test;

class SearchGeometryUtilTest {

    /**
     * Reads the first point list of g as x,y pairs, then rewinds g so that later calls start again
     * from its first list.
     */
    private static double[] ring(VectorGeometry g) throws Exception {
        PointList pl = g.getNextPointList();
        double[] xy = new double[pl.getPointCount() * 2];
        pl.getNextPoints(xy, 0, pl.getPointCount());
        g.rewind();
        return xy;
    }

    @Test
    void circularRegionInThePlaneIsInTheSystemsUnits() throws Exception {
        CoordSys feet = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"ft\" Bounds (0, 0) (100000, 100000)");
        // A radius of 1 km in a system measured in feet puts every point 1000 / 0.3048, about
        // 3280.84 ft, from (500,700).
        VectorGeometry c = (VectorGeometry) SearchGeometryUtil.CreateCircularRegion(feet, new DoublePoint(500, 700), 1, LinearUnit.kilometer);
        assertEquals(3, c.getType());
        double[] xy = ring(c);
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals(1000 / 0.3048, Math.hypot(xy[i] - 500, xy[i + 1] - 700), 1e-6);
        }
        // The ring is closed: its last point repeats its first.
        assertEquals(xy[0], xy[xy.length - 2]);
        assertEquals(xy[1], xy[xy.length - 1]);
        // The label point lies level with the centre.
        assertEquals(700, c.getLabelPoint(null).y);
    }

    @Test
    void circularRegionInLongLatKeepsItsGroundRadius() throws Exception {
        VectorGeometry c = (VectorGeometry) SearchGeometryUtil.CreateCircularRegion(CoordSys.longLatWGS84, new DoublePoint(10, 60), 10, LinearUnit.kilometer);
        double[] xy = ring(c);
        double lat1 = Math.toRadians(60);
        for (int i = 0; i < xy.length; i += 2) {
            double lat2 = Math.toRadians(xy[i + 1]);
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(xy[i] - 10) / 2), 2);
            // Haversine distance on a sphere of radius 6371008.8 m from (10,60) to each ring point
            // must be 10000 m, within 1 m.
            assertEquals(10000, 2 * 6371008.8 * Math.asin(Math.sqrt(h)), 1);
        }
        // at 60 degrees north a degree of longitude is half as long as one of latitude
        DoubleRect b = c.getBounds();
        assertEquals(2, (b.xmax - b.xmin) / (b.ymax - b.ymin), 0.01);
        // A radius given in an angular unit is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> SearchGeometryUtil.CreateCircularRegion(CoordSys.longLatWGS84, new DoublePoint(0, 0), 1, AngularUnit.degree));
    }

    @Test
    void pickBoxCoversThePixelsAroundThePoint() throws Exception {
        CoordSys meters = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\" Bounds (0, 0) (1000, 1000)");
        // two pixels per metre, y down from 500
        CoordSys pixels = new CoordSys(meters, new AffineTransform(2, -100, -2, 1000));
        // A 6-pixel box at two pixels per metre is 3 m across, so it spans 1.5 m each side of
        // (100,200): 98.5 to 101.5 and 198.5 to 201.5.
        DoubleRect box = SearchGeometryUtil.CreateBoxForPoint(new DoublePoint(100, 200), meters, pixels, 6);
        assertEquals(98.5, box.xmin, 1e-9);
        assertEquals(101.5, box.xmax, 1e-9);
        assertEquals(198.5, box.ymin, 1e-9);
        assertEquals(201.5, box.ymax, 1e-9);
        // With no pixel system the box has zero width.
        DoubleRect none = SearchGeometryUtil.CreateBoxForPoint(new DoublePoint(100, 200), meters, null, 6);
        assertEquals(0, none.width());
    }
}
