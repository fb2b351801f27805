/*
 * Describes an in-memory RenderedImage as a georegistered raster table. It checks the paired map
 * and raster control points and flattens them into interleaved coordinate arrays. It then passes
 * them with the coordinate system to init, and it keeps the image for getImage.
 */
package com.zalberio.dp.renderedimage;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.awt.image.RenderedImage;

public class RenderedImageTableDescHelper extends RasterTableDescHelper {

    /** The image */
    private RenderedImage m_image;
    
    /**
     * Construct an RenderedImageTableDescHelper.
     *
     * @param     tableName  The table name.
     * @param     coordSys   The coordinate system.
     * @param     image      An RenderedImage.
     * @param     mapPoints  The map points corresponding to the raster
     *                       points.
     * @param     rasterPoints The raster/pixel points corresponding to the
     *                         map points.
     */
    public RenderedImageTableDescHelper(String tableName,
                                        CoordSys coordSys,
                                        RenderedImage image,
                                        DoublePoint[] mapPoints,
                                        DoublePoint[] rasterPoints) throws Exception {
        // The superclass is built with nulls; init below supplies the real names, coordinate
        // system and registration points.
        super(tableName, null, null, null);
        
        int mapPointsNum = mapPoints.length;
        // Each map point must pair with one raster point by index.
        if ( mapPointsNum != rasterPoints.length ) {
            throw new IllegalArgumentException( "Length of mapPoints must equal" +
                " the length of imagePoints.");
        }

        // At least three control points are needed for registration.
        if ( mapPointsNum < 3 ) {
            throw new IllegalArgumentException( "Length of mapPoints must be" +
                " at least 3." );
        }
        
        if ( rasterPoints.length < 3 ) {
            throw new IllegalArgumentException( "Length of imagePoints must be" +
                " at least 3." );
        }
        
        // Both arrays interleave x and y. Map points (10,20),(30,40) become {10, 20, 30, 40},
        // twice the point count in length.
        double [] mapCoords = new double[2*mapPointsNum];
        double [] rasterCoords = new double[2*mapPointsNum];
        
        for ( int i = 0; i < mapPointsNum; i++ ) {
           mapCoords[2*i ] = mapPoints[i].x;
           mapCoords[2*i + 1] = mapPoints[i].y;
           rasterCoords[2*i] = rasterPoints[i].x;
           rasterCoords[2*i + 1] = rasterPoints[i].y;
        }
        
        // The table name is passed twice, and the point count matches the pairs checked above.
        init( tableName,
              tableName,
              coordSys,
              null,
              mapCoords,
              rasterCoords,
              mapPointsNum,
              false );
        m_image = image;
           
    }
                                     

   
    
    /**
     * Get the image.
     */
    public RenderedImage getImage() {
        return m_image;
    }  
  
}
