/*
 * Holds a single point in one DoublePoint that setPoint overwrites. The point getters copy it out
 * into the caller's object or a new one, and the bounds are the zero-size rectangle at that point.
 * Both constructors pass type code 1 to the base.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A point geometry holding its point, which is also its label point.
 */
public class PointGeometryImpl extends GeometryImpl implements PointGeometry {

    private DoublePoint m_point = new DoublePoint();

    public PointGeometryImpl() {
        super(1, null);
    }

    public PointGeometryImpl(DoublePoint point, CoordSys coordSys) {
        super(1, coordSys);
        // Copies the coordinates, so later changes to the caller's point do not move this
        // geometry.
        setPoint(point.x, point.y);
    }

    public void setPoint(double x, double y) {
        m_point.x = x;
        m_point.y = y;
    }

    /**
     * Fills dst when one is given, else a new point, so one object can be reused across calls.
     */
    public DoublePoint getPoint(DoublePoint dst) {
        if (dst == null) {
            dst = new DoublePoint();
        }
        dst.x = m_point.x;
        dst.y = m_point.y;
        return dst;
    }

    public DoublePoint getLabelPoint(DoublePoint labelPoint) {
        return getPoint(labelPoint);
    }

    public DoubleRect getBounds() {
        return new DoubleRect(m_point.x, m_point.y, m_point.x, m_point.y);
    }

    /**
     * A point has no point lists to read, so there is no position to reset.
     */
    public void rewind() {
    }
}
