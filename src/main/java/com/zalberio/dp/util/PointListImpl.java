package com.zalberio.dp.util;

import com.zalberio.dp.PointList;

/**
 * A point list held as x,y pairs in m_pts.
 */
public class PointListImpl implements PointList {

    public double[] m_pts;
    private int m_next;

    public PointListImpl(double[] xy) {
        m_pts = xy;
    }

    public int getPointCount() {
        return m_pts.length / 2;
    }

    public void getNextPoints(double[] xy, int offset, int count) {
        if (m_next + count > getPointCount()) {
            throw new IllegalArgumentException("Tried to get too many points");
        }
        System.arraycopy(m_pts, m_next * 2, xy, offset, count * 2);
        m_next += count;
    }

    /**
     * Starts reading again from the first point.
     */
    void rewind() {
        m_next = 0;
    }
}
