/*
 * Describes an ECW raster table either by a raster URL with an optional map coordinate system, or
 * by a URL, coordinate system and paired map and raster control points that are checked and
 * flattened into registration arrays.
 */
package com.zalberio.dp.ecw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

/**
 * A Simple ECW Table Descriptor
 *
 */
public final class ECWTableDescHelper extends RasterTableDescHelper
								implements Serializable {
    public ECWTableDescHelper(String rasterUrl, CoordSys mapCoordSys) {
        super(null, rasterUrl, mapCoordSys, null /*transform*/);
    }

	public ECWTableDescHelper(String rasterUrl) {	
        super(null, rasterUrl, null /*mapCoordSys*/, null /*transform*/);
	}

	/**
	 * @param rasterUrl
	 * @param mapCoordSys
	 * @param mapPoints
	 * @param rasterPoints
	 */
	public ECWTableDescHelper(String rasterUrl, CoordSys mapCoordSys, DoublePoint[] mapPoints, DoublePoint[] rasterPoints) 
		throws Exception{
        // The coordinate system and registration points are passed in by the init call at the end,
        // after the points are checked.
        super(rasterUrl, null /*rasterUrl*/, null /*mapCoordSys*/, null /*transform*/);

		int length = mapPoints.length;
        
		// Both arrays need the same number of points, at least three.
		if(length != rasterPoints.length)
		{
			throw new IllegalArgumentException("Length of mapPoints must equal the length of imagePoints.");
		}

		if(length < 3)
		{
			throw new IllegalArgumentException("Length of mapPoints must be at least 3.");
		}	

		if(rasterPoints.length < 3)
		{
			throw new IllegalArgumentException("Length of imagePoints must be at least 3.");
		}	

		// Points are stored as x then y pairs, so three points fill six slots and point 1 sits at
		// indices 2 and 3.
		double[] mapRegPts = new double[length*2];
		double[] rasterRegPts = new double[length*2];

		for(int i = 0; i<length; ++i)
		{
			mapRegPts[i*2] = mapPoints[i].x;
			mapRegPts[i*2 + 1] = mapPoints[i].y;
			rasterRegPts[i*2] = rasterPoints[i].x;
			rasterRegPts[i*2 + 1] = rasterPoints[i].y;
		}

        // The point count goes in as the number of registration points.
        super.init(rasterUrl, rasterUrl /*defaultTableName*/, 
                   mapCoordSys, null /*affineTransform*/,
                   mapRegPts, rasterRegPts, length, 
                   false /* readOnly */);

	}
}
