package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * Builds the search geometries of the radius and point queries.
 */
public final class SearchGeometryUtil {

    /** Corners of the polygon that stands for a circle. */
    private static final int CIRCLE_POINTS = 72;
    /** The radius of the sphere a circle in longitude/latitude is drawn on, in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    private SearchGeometryUtil() {
    }

    /**
     * A region approximating the circle of radius (a length in unit) around center, both in
     * coordSys, with center as its label point. In a longitude/latitude system the circle is
     * drawn on the sphere; otherwise in the plane, in coordSys's units.
     */
    public static GeometryImpl CreateCircularRegion(CoordSys coordSys, DoublePoint center,
            double radius, Unit unit) {
        if (!(unit instanceof LinearUnit)) {
            throw new IllegalArgumentException("The radius unit must be a linear unit: " + unit);
        }
        double meters = radius * ((LinearUnit) unit).getMetersPerUnit();
        double[] xy = new double[(CIRCLE_POINTS + 1) * 2];
        boolean longLat = coordSys != null && coordSys.isLongLat();
        double r = longLat ? meters / EARTH_RADIUS
                : meters / (coordSys == null ? 1 : coordSys.getLinearUnit().getMetersPerUnit());
        double lat1 = Math.toRadians(center.y);
        for (int i = 0; i <= CIRCLE_POINTS; i++) {
            // the last corner repeats the first, closing the ring
            double a = 2 * Math.PI * (i % CIRCLE_POINTS) / CIRCLE_POINTS;
            if (longLat) {
                // the point at angular distance r from the centre on bearing a
                double lat2 = Math.asin(Math.sin(lat1) * Math.cos(r)
                        + Math.cos(lat1) * Math.sin(r) * Math.cos(a));
                double dlon = Math.atan2(Math.sin(a) * Math.sin(r) * Math.cos(lat1),
                        Math.cos(r) - Math.sin(lat1) * Math.sin(lat2));
                xy[2 * i] = center.x + Math.toDegrees(dlon);
                xy[2 * i + 1] = Math.toDegrees(lat2);
            } else {
                xy[2 * i] = center.x + r * Math.sin(a);
                xy[2 * i + 1] = center.y + r * Math.cos(a);
            }
        }
        return new VectorGeometryImpl(3, coordSys, new PointListImpl[] {new PointListImpl(xy)},
                new DoublePoint(center.x, center.y));
    }

    /**
     * The rectangle of coordSys covering a box of the given size in device pixels centred on
     * point, which is in coordSys. pixelCoordSys maps coordinates to device pixels; without it the
     * box is the point itself.
     */
    public static DoubleRect CreateBoxForPoint(DoublePoint point, CoordSys coordSys,
            CoordSys pixelCoordSys, int pixels) {
        if (pixelCoordSys == null) {
            return new DoubleRect(point.x, point.y, point.x, point.y);
        }
        DoublePoint p = new DoublePoint(point.x, point.y);
        new CoordTransform(coordSys, pixelCoordSys).forward(p);
        double half = pixels / 2.0;
        DoubleRect box = new DoubleRect(p.x - half, p.y - half, p.x + half, p.y + half);
        new CoordTransform(pixelCoordSys, coordSys).forward(box);
        return box;
    }
}
