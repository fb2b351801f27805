package com.zalberio.dp;

/**
 * One part of a vector geometry: a run of points read in order.
 */
public interface PointList {

    int getPointCount();

    /**
     * Reads the next count points into xy as x,y pairs starting at offset.
     */
    void getNextPoints(double[] xy, int offset, int count) throws Exception;
}
