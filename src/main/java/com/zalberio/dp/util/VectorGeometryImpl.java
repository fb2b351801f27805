/*
 * Holds point lists as PointListImpl arrays and hands them out one at a time through
 * getNextPointList, using a cursor that rewind resets together with each list's own read position.
 * The copying constructor reads another vector geometry in full, transforms every coordinate into
 * the target system and wraps the results. Bounds are computed on each call by merging all stored
 * x,y pairs, whatever the read positions. The label point is optional.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A polyline (type 2) or region (type 3) holding its point lists.
 */
public class VectorGeometryImpl extends GeometryImpl implements VectorGeometry {

    private PointListImpl[] m_lists;
    private DoublePoint m_labelPoint;
    /**
     * Index of the next list getNextPointList returns; it equals the list count once all are read.
     */
    private int m_next;

    public VectorGeometryImpl(int type, CoordSys coordSys, PointListImpl[] lists) {
        this(type, coordSys, lists, null);
    }

    public VectorGeometryImpl(int type, CoordSys coordSys, PointListImpl[] lists, DoublePoint labelPoint) {
        super(type, coordSys);
        m_lists = lists;
        m_labelPoint = labelPoint;
    }

    /**
     * A copy of geometry with its points and label point moved into coordSys. The geometry is
     * read from its start and rewound afterwards.
     */
    public VectorGeometryImpl(VectorGeometry geometry, CoordSys coordSys) throws Exception {
        super(geometry.getType(), coordSys);
        CoordTransform trans = new CoordTransform(geometry.getCoordSys(), coordSys);
        // Rewinding first makes the copy start at the first list and point, even if the source was
        // partly read.
        geometry.rewind();
        m_lists = new PointListImpl[geometry.getPointListCount()];
        for (int i = 0; i < m_lists.length; i++) {
            PointList list = geometry.getNextPointList();
            int n = list.getPointCount();
            double[] xy = new double[n * 2];
            // Reads all n points of the list in one call; the transform then converts the n pairs
            // in place.
            list.getNextPoints(xy, 0, n);
            trans.forward(xy, n);
            m_lists[i] = new PointListImpl(xy);
        }
        // Rewound again so the source is left ready for its next reader.
        geometry.rewind();
        m_labelPoint = geometry.getLabelPoint(null);
        // A source without a label point leaves this copy without one.
        if (m_labelPoint != null) {
            trans.forward(m_labelPoint);
        }
    }

    public int getPointListCount() {
        return m_lists.length;
    }

    public PointList getNextPointList() {
        // Returns null once every list has been handed out, until rewind.
        return m_next < m_lists.length ? m_lists[m_next++] : null;
    }

    public void rewind() {
        m_next = 0;
        for (int i = 0; i < m_lists.length; i++) {
            // Each list's read position is reset too, so a second pass reads its points from the
            // start.
            m_lists[i].rewind();
        }
    }

    public DoublePoint getLabelPoint(DoublePoint labelPoint) {
        if (m_labelPoint == null) {
            return null;
        }
        if (labelPoint == null) {
            labelPoint = new DoublePoint();
        }
        labelPoint.x = m_labelPoint.x;
        labelPoint.y = m_labelPoint.y;
        return labelPoint;
    }

    public DoubleRect getBounds() {
        DoubleRect r = new DoubleRect();
        // With no lists or no points, the result is the rectangle as initBounds leaves it.
        r.initBounds();
        for (int i = 0; i < m_lists.length; i++) {
            double[] xy = m_lists[i].m_pts;
            // The j + 1 test skips a trailing odd value: for a length of 5, pairs at 0 and 2 are
            // merged and index 4 is ignored.
            for (int j = 0; j + 1 < xy.length; j += 2) {
                r.merge(xy[j], xy[j + 1]);
            }
        }
        return r;
    }
}
