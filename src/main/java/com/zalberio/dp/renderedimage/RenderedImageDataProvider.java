/*
 * Serves a raster data provider backed by an in-memory RenderedImage held in a
 * RenderedImageTableDescHelper. getRaster wraps that image, with the requested source and
 * destination rectangles, in a MiJaiRaster. getRasterDimension reads the image size once and
 * caches it in a field. getTableInfo builds raster table metadata from the helper's bounds,
 * coordinate system and registration points, and it takes the pixel size from that cached field.
 */
package com.zalberio.dp.renderedimage;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.net.URL;

public class RenderedImageDataProvider extends AbstractRasterDataProvider {
    
    private Dimension m_rasterDimension;

    /**
     * Sub-classes must implement this method in order to return, or construct, an
     * MIRaster based on the TableDescHelper.
     */
    protected MIRaster getRaster(TableDescHelper tableDescHelper,
                                          DoubleRect srcRasterRect,
                                          DoubleRect destRect,
                                          RasterRendition rendition)
        throws Exception {

        // The cast requires a RenderedImageTableDescHelper; any other helper type fails with
        // ClassCastException.
        RenderedImageTableDescHelper riTableDescHelper
            = (RenderedImageTableDescHelper) tableDescHelper;
        RenderedImage image = riTableDescHelper.getImage();

        return new MiJaiRaster(image,
                               srcRasterRect,
                               destRect,
                               rendition);
    }

    /**
     * Sub-classes must implement this method in order to return the width and height of the raster.
     */
    protected Dimension getRasterDimension(TableDescHelper tableDescHelper)
        throws Exception
    {
        // The size is computed on the first call only. Later calls return the cached value
        // whichever helper they are given.
        if (m_rasterDimension == null) {

            RenderedImageTableDescHelper riTableDescHelper
                = (RenderedImageTableDescHelper) tableDescHelper;
            RenderedImage image = riTableDescHelper.getImage();

            m_rasterDimension = new Dimension(image.getWidth(),
                                              image.getHeight());
        }

        return m_rasterDimension;
    }

    /**
     * Sub-classes must implement this method to return the requested tableInfo.
     */
    protected TableInfo getTableInfo(TableDescHelper tableDescHelper,
                                              boolean isReadOnly)
        throws Exception {

        RasterTableDescHelper rasterTableDescHelper
            = (RasterTableDescHelper) tableDescHelper;
        CoordSys coordSys
            = getRasterCoordSys(rasterTableDescHelper);
        DoubleRect mapDimensions
            = getBounds(rasterTableDescHelper);

        // The table name is the base filename of the helper's table name. The pixel dimension
        // comes from the cached field, which is filled only by getRasterDimension. The rendition
        // and the last two arguments are passed as null.
        return new RasterTableInfo(
            FileUtilities.getBaseFilenameFromPath(
                tableDescHelper.getTableName()),
            mapDimensions,
            coordSys,
            isReadOnly,
            m_rasterDimension,
            null,
            getMapRegistrationPoints(rasterTableDescHelper),
            getRasterRegistrationPoints(rasterTableDescHelper),
            getNumberOfRegistrationPoints(rasterTableDescHelper),
            null,
            null);
    }


    /**
     * Ignores both arguments and returns true.
     */
    public boolean loadImage(String jaiName, URL url)
    {
        return true;
    }

}
