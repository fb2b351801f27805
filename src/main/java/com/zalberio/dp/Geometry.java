package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * A feature's geometry in a coordinate system. Type 1 is a point (a PointGeometry), 2 a polyline
 * and 3 a region (both VectorGeometry).
 */
public interface Geometry {

    int getType();

    DoubleRect getBounds();

    CoordSys getCoordSys();

    /**
     * The point a label is placed at, written into labelPoint when it is not null; null when the
     * geometry has none.
     */
    DoublePoint getLabelPoint(DoublePoint labelPoint);

    /**
     * Starts the reading of the geometry's points again from the first point list.
     */
    void rewind() throws Exception;
}
