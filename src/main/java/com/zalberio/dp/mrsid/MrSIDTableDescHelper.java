package com.zalberio.dp.mrsid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

/**
 * A helper class to specify a MrSID raster.
 *
 */
public class MrSIDTableDescHelper extends RasterTableDescHelper implements Serializable
{
    /**
     * Creates a <code>MrSIDTableDescHelper</code>.
     *
     * @param url The URL of the MrSID file.
     * @param coordSys The coordinate system of the image. If the coordinate system is
     * <code>null</code>, the coordinates returned will be in pixel coordinates.
     */
    public MrSIDTableDescHelper(String url, CoordSys coordSys)
    {
        super(null, url, coordSys, null);
    }

    /**
     * Creates a MrSIDTableDescHelper. This creates an empty table description.
     *
     * @param url The URL of the MrSID file.
     */
    public MrSIDTableDescHelper(String url)
    {
        super(null, url, null, null);
    }

    /**
     * Creates a <code>MrSIDTableDescHelper</code> class.
     * Fix up the registration points.
     *
     * @param url The URL of the MrSID file.
     * @param coordSys The coordinate system of the image. If the coordinate system is
     * <code>null</code>, the coordinates returned will be in pixel coordinates.
     * @param imagePoints The registration points. These are in pixel coordinates where (0,0) is the top left of the image
     * and the right axis is to scan across the columns and down axis is scan down the rows.
     * @param mapPoints The registration points. These are in the coordinate system of the image. Both of these
     * arrays must be the same length.
     * @exception java.lang.Exception If the arrays are not the same length or there are too few points, an
     * exception will be thrown.
     */
    public MrSIDTableDescHelper(String url,
                                CoordSys coordSys,
                                DoublePoint[] mapPoints,
                                 DoublePoint[] imagePoints) throws Exception
    {
        super(url, null, null, null);

        // A null array throws NullPointerException here, before the length checks.
        int nPoints = mapPoints.length;
        if (nPoints != imagePoints.length)
            throw new IllegalArgumentException("Length of mapPoints must equal the length of imagePoints.");
        // Any count of three or more passes.
        if (nPoints < 3)
            throw new IllegalArgumentException("Length of mapPoints must be at least 4.");

        if (imagePoints.length < 3)
            throw new IllegalArgumentException("Length of imagePoints must be at least 4.");

        // init destination arrays
        double[] dpMapPoints = new double[nPoints * 2];
        double[] dpImagePoints = new double[nPoints * 2];

        for(int i = 0; i < nPoints; i++)
        {
            dpMapPoints[i * 2] = mapPoints[i].x;
            dpMapPoints[i * 2 + 1] = mapPoints[i].y;
            dpImagePoints[i * 2] = imagePoints[i].x;
            dpImagePoints[i * 2 + 1] = imagePoints[i].y;
        }

        init(url, url, coordSys, null, dpMapPoints, dpImagePoints, nPoints, false);
    }
}
