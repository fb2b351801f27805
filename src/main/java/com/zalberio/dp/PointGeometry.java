package com.zalberio.dp;

import com.zalberio.util.DoublePoint;

/**
 * A geometry of type 1: one point.
 */
public interface PointGeometry extends Geometry {

    /**
     * The point, written into dst when it is not null.
     */
    DoublePoint getPoint(DoublePoint dst);
}
