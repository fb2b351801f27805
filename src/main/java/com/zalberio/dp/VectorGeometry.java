package com.zalberio.dp;

/**
 * A polyline (type 2) or region (type 3): point lists read one after another. A region's lists
 * are its rings. Whoever reads the lists rewinds the geometry afterwards.
 */
public interface VectorGeometry extends Geometry {

    int getPointListCount();

    /**
     * The next point list, or null after the last one.
     */
    PointList getNextPointList() throws Exception;
}
