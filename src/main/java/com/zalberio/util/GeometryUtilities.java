package com.zalberio.util;

/**
 * Bounds of ellipses and elliptical arcs.
 */
public final class GeometryUtilities
{
    private GeometryUtilities()
    {
    }

    /**
     * Bounds of the ellipse with the given center and radii.
     */
    public static DoubleRect getBounds(DoublePoint center, double radiusX, double radiusY)
    {
        return new DoubleRect(center.x - radiusX, center.y - radiusY,
                              center.x + radiusX, center.y + radiusY);
    }

    /**
     * Bounds of the arc of an ellipse running counter-clockwise from beginAngle to endAngle
     * (degrees from the positive x axis; endAngle may exceed 360). The bounds hold both end
     * points and each axis extreme (0, 90, 180, 270 degrees) that the arc passes.
     */
    public static DoubleRect getBounds(DoublePoint center, double beginAngle, double endAngle,
                                       double radiusX, double radiusY)
    {
        DoubleRect r = new DoubleRect();
        r.initBounds();
        mergeArcPoint(r, center, beginAngle, radiusX, radiusY);
        mergeArcPoint(r, center, endAngle, radiusX, radiusY);
        for (double a = Math.ceil(beginAngle / 90.0) * 90.0; a < endAngle; a += 90.0)
            mergeArcPoint(r, center, a, radiusX, radiusY);
        return r;
    }

    private static void mergeArcPoint(DoubleRect r, DoublePoint c, double angle, double rx, double ry)
    {
        double a = Math.toRadians(angle);
        r.merge(c.x + rx * Math.cos(a), c.y + ry * Math.sin(a));
    }
}
