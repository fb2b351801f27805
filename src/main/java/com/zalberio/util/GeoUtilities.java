package com.zalberio.util;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;

/**
 * The final spatial tests of the queries, for points (type 1), polylines (2) and regions (3).
 * Search types, as SearchType values: 1 the bounding rectangles meet, anything else some part of
 * the geometry lies inside. Edges count as inside. A region's rings follow the even-odd rule, so
 * inner rings are holes. Geometries are rewound after reading.
 */
public final class GeoUtilities {

    private static final int MBR = 1;

    private GeoUtilities() {
    }

    /**
     * Whether geometry lies in rect by searchType.
     */
    public static boolean isGeometryInRect(Geometry geometry, DoubleRect rect, int searchType)
            throws Exception {
        if (searchType == MBR) {
            return intersects(geometry.getBounds(), rect);
        }
        double[][] parts = readParts(geometry);
        return touchesRect(geometry.getType(), parts, rect)
                || (geometry.getType() == 3 && inRings(parts, rect.xmin, rect.ymin));
    }

    /**
     * Whether geometry lies in the region by searchType.
     */
    public static boolean isGeometryInFeature(Geometry geometry, VectorGeometry region, int searchType)
            throws Exception {
        if (searchType == MBR) {
            return intersects(geometry.getBounds(), region.getBounds());
        }
        double[][] parts = readParts(geometry);
        double[][] rings = readParts(region);
        boolean closed = geometry.getType() == 3;
        if (edgesCross(parts, closed, rings)) {
            return true;
        }
        for (int i = 0; i < parts.length; i++) {
            for (int j = 0; j + 1 < parts[i].length; j += 2) {
                if (inRings(rings, parts[i][j], parts[i][j + 1])) {
                    return true;
                }
            }
        }
        // a region may hold the whole search region
        return closed && rings.length > 0 && rings[0].length >= 2 && inRings(parts, rings[0][0], rings[0][1]);
    }

    /**
     * Whether geometry is at point: a point or a line within the pick box, or a region holding
     * the point or with an edge in the box. A null box is the point itself.
     */
    public static boolean isGeometryAtPoint(Geometry geometry, DoublePoint point, DoubleRect box)
            throws Exception {
        if (box == null) {
            box = new DoubleRect(point.x, point.y, point.x, point.y);
        }
        double[][] parts = readParts(geometry);
        return touchesRect(geometry.getType(), parts, box)
                || (geometry.getType() == 3 && inRings(parts, point.x, point.y));
    }

    /**
     * The geometry's points, one x,y array per point list (a single one for a point).
     */
    private static double[][] readParts(Geometry geometry) throws Exception {
        if (geometry.getType() == 1) {
            DoublePoint p = ((PointGeometry) geometry).getPoint(null);
            return new double[][] {{p.x, p.y}};
        }
        VectorGeometry v = (VectorGeometry) geometry;
        v.rewind();
        double[][] parts = new double[v.getPointListCount()][];
        for (int i = 0; i < parts.length; i++) {
            PointList list = v.getNextPointList();
            int n = list.getPointCount();
            parts[i] = new double[n * 2];
            list.getNextPoints(parts[i], 0, n);
        }
        v.rewind();
        return parts;
    }

    private static boolean intersects(DoubleRect a, DoubleRect b) {
        return a.xmin <= b.xmax && b.xmin <= a.xmax && a.ymin <= b.ymax && b.ymin <= a.ymax;
    }

    private static boolean inRect(double x, double y, DoubleRect r) {
        return x >= r.xmin && x <= r.xmax && y >= r.ymin && y <= r.ymax;
    }

    /**
     * Whether any point or edge of the parts lies in rect; a region's rings are closed.
     */
    private static boolean touchesRect(int type, double[][] parts, DoubleRect r) {
        for (int i = 0; i < parts.length; i++) {
            double[] p = parts[i];
            int n = p.length / 2;
            for (int j = 0; j < n; j++) {
                if (inRect(p[2 * j], p[2 * j + 1], r)) {
                    return true;
                }
            }
            int edges = (type == 3) ? n : n - 1;
            for (int j = 0; j < edges && n > 1; j++) {
                int k = (j + 1) % n;
                if (segmentMeetsRect(p[2 * j], p[2 * j + 1], p[2 * k], p[2 * k + 1], r)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the segment crosses the rectangle, by clipping it to each side in turn.
     */
    private static boolean segmentMeetsRect(double x1, double y1, double x2, double y2, DoubleRect r) {
        double t0 = 0, t1 = 1;
        double dx = x2 - x1, dy = y2 - y1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - r.xmin, r.xmax - x1, y1 - r.ymin, r.ymax - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        return t0 <= t1;
    }

    /**
     * Even-odd test of the point against the rings; a point on an edge is inside.
     */
    public static boolean inRings(double[][] rings, double x, double y) {
        boolean inside = false;
        for (int i = 0; i < rings.length; i++) {
            double[] p = rings[i];
            int n = p.length / 2;
            for (int j = 0, k = n - 1; j < n; k = j++) {
                double xj = p[2 * j], yj = p[2 * j + 1], xk = p[2 * k], yk = p[2 * k + 1];
                if (orientation(xk, yk, xj, yj, x, y) == 0
                        && x >= Math.min(xj, xk) && x <= Math.max(xj, xk)
                        && y >= Math.min(yj, yk) && y <= Math.max(yj, yk)) {
                    return true;
                }
                if ((yj > y) != (yk > y) && x < (xk - xj) * (y - yj) / (yk - yj) + xj) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Whether an edge of the parts crosses an edge of the rings at a point inside both edges.
     */
    private static boolean edgesCross(double[][] parts, boolean closed, double[][] rings) {
        for (int i = 0; i < parts.length; i++) {
            double[] a = parts[i];
            int n = a.length / 2;
            int edges = closed ? n : n - 1;
            for (int j = 0; j < edges && n > 1; j++) {
                int k = (j + 1) % n;
                for (int r = 0; r < rings.length; r++) {
                    double[] b = rings[r];
                    int m = b.length / 2;
                    for (int s = 0; s < m && m > 1; s++) {
                        int t = (s + 1) % m;
                        if (properlyCross(a[2 * j], a[2 * j + 1], a[2 * k], a[2 * k + 1],
                                b[2 * s], b[2 * s + 1], b[2 * t], b[2 * t + 1])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean properlyCross(double ax, double ay, double bx, double by,
            double cx, double cy, double dx, double dy) {
        int o1 = orientation(ax, ay, bx, by, cx, cy);
        int o2 = orientation(ax, ay, bx, by, dx, dy);
        int o3 = orientation(cx, cy, dx, dy, ax, ay);
        int o4 = orientation(cx, cy, dx, dy, bx, by);
        return o1 * o2 < 0 && o3 * o4 < 0;
    }

    private static int orientation(double ax, double ay, double bx, double by, double cx, double cy) {
        double v = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }
}
