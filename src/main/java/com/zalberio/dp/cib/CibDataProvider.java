/*
 * Serves CIB image frames as raster tables in long/lat WGS84. RpfImageReader opens the file named
 * by the raster URL, IIOPlanarImage exposes its tiles to JAI, and MiJaiRaster renders the
 * requested area. getTableInfo combines the bounds, the fixed 1536 by 1536 raster size and corner
 * registration points, and the bounds come from the file only when the helper has no table name.
 * Every file access opens a fresh reader, so nothing is cached between calls.
 */
package com.zalberio.dp.cib;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.nitf.NitfFormatException;
import com.zalberio.dp.rpf.RpfImageReader;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;

/**
 * CIB raster data provider.
 */

public class CibDataProvider extends AbstractRasterDataProvider
{
    /**
     * Constructor for CibDataProvider.
     */
    public CibDataProvider()
    {
    }

    protected Dimension getRasterDimension(TableDescHelper tableDescHelper) throws Exception
    {
        // Constant size regardless of the file; the default raster corners and the table info both
        // depend on it.
        return new Dimension(1536,1536);
    }

    protected MIRaster getRaster(TableDescHelper tableDescHelper, DoubleRect rasterBounds, DoubleRect destRect, RasterRendition rasterRendition) throws Exception
    {
  	    RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper)tableDescHelper;
        // Only the path part of the URL is used, so the URL must point at a file the reader can
        // open by path.
        RpfImageReader rpfImageReader = new RpfImageReader((new URL(rasterTableDescHelper.getRasterUrl())).getFile());
        IIOPlanarImage image = new IIOPlanarImage(rpfImageReader);
        // rasterBounds selects the source pixels and destRect the output area; both pass straight
        // to MiJaiRaster together with the rendition.
        return new MiJaiRaster(image, rasterBounds, destRect, rasterRendition);
    }

    protected CoordSys getCoordSys(TableDescHelper tableDescHelper) throws Exception
    {
        return CoordSys.longLatWGS84;
    }

    protected TableInfo getTableInfo(TableDescHelper tableDescHelper, boolean readOnly) throws Exception
    {
  	    RasterTableDescHelper rthelper = (RasterTableDescHelper)tableDescHelper;
        // getBounds is called first and may open the file; the two registration arrays and the
        // count all come from the same helper, so their corner order and size agree.
        return new RasterTableInfo(createTableName(rthelper),
                        getBounds(rthelper),
                        getRasterCoordSys(rthelper), readOnly,
                        getRasterDimension(rthelper),
                        rthelper.getRasterRendition(),
                        getMapRegistrationPoints(rthelper),
                        getRasterRegistrationPoints(rthelper),
                        getNumberOfRegistrationPoints(rthelper),
                        rthelper.getTableName(),
                        rthelper.getRasterUrl());
    }

    /**
     * @see com.zalberio.dp.util.AbstractRasterDataProvider#loadImage(String, URL)
     */
    public boolean loadImage(String tableName, URL url) throws IOException
    {
        boolean result;
        try
        {
            // The reader is built only to validate the file and then dropped; result can only be
            // true here, since a failure leaves by exception.
            new RpfImageReader(url.getFile());
            result = true;
        }
        catch (NitfFormatException e)
        {
            // The format error becomes an IOException whose cause is the original exception, so
            // the parse detail is not lost.
            IOException e1 = new IOException("Error loading " + url);
        	e1.initCause(e);
        	throw e1;
        }
        return result;
    }

   /**
    * Return the registration points with an entry for each image corner.
    * Precedence is given to the properties specified in the TableDescHelper.
    * The default is the bounds of the image.
    */
    public double[] getMapRegistrationPoints(RasterTableDescHelper helper) throws Exception
    {
        double[] points = super.getMapRegistrationPoints(helper);
        if (points == null)
        {
            // Example: bounds xmin 10, ymin 20, xmax 11, ymax 21 give the pairs (10,21), (10,20),
            // (11,21), (11,20).
            DoubleRect bounds = getBounds(helper);
            // The order (xmin,ymax), (xmin,ymin), (xmax,ymax), (xmax,ymin) must match the raster
            // corner order below, pair by pair.
            points = new double[]{bounds.xmin, bounds.ymax, bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax, bounds.xmax, bounds.ymin};
        }

        return points;
    }


   /**
    * Return the registration points with an entry for each image corner.
    * Precedence is given to the properties specified in the TableDescHelper.
    * The default is the corners of the raster dimension.
    */
    public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) throws Exception
    {
        double[] points = super.getRasterRegistrationPoints(helper);
        if (points == null)
        {
            Dimension rasterDimension = getRasterDimension(helper);

            // With the 1536 size this gives (0,0), (0,1536), (1536,0), (1536,1536), pairing the
            // top-left pixel with the north-west map corner, since raster y grows downward.
            points =  new double[]{0.0, 0.0, 0.0, rasterDimension.getHeight(), rasterDimension.getWidth(), 0.0, rasterDimension.getWidth(), rasterDimension.getHeight()};

        }

        return points;
    }

   /**
    * Returns the number of registration points.
    * The default is 4, one for each image corner.
    */
    public int getNumberOfRegistrationPoints(RasterTableDescHelper helper)
    {
        int n = super.getNumberOfRegistrationPoints(helper);
        if (n == 0)
        {
            // Four matches the number of corner pairs in the default arrays; a nonzero count from
            // the base class is kept as is.
            n = 4;
        }
        return n;
    }

    protected DoubleRect getBounds(TableDescHelper tableDescHelper) throws Exception
    {
        // A named table defers to the base class bounds; an unnamed one reads them from the file
        // itself.
        if (tableDescHelper.getTableName() != null)
            return super.getBounds(tableDescHelper);
        else
        {
        	RasterTableDescHelper rthelper = (RasterTableDescHelper)tableDescHelper;
            RpfImageReader reader = new RpfImageReader((new URL(rthelper.getRasterUrl())).getFile());
            Rectangle2D bounds = reader.getGeographicsBounds();
            // Rectangle2D min and max values are reordered into DoubleRect's xmin, ymin, xmax,
            // ymax constructor order.
            return new DoubleRect(bounds.getMinX(), bounds.getMinY(),
                                  bounds.getMaxX(), bounds.getMaxY());
        }
    }

    protected CoordSys getRasterCoordSys(TableDescHelper tableDescHelper) throws Exception
    {
        // Reports the same long/lat WGS84 system as getCoordSys, so map and raster coordinate
        // systems are the same.
        return CoordSys.longLatWGS84;
    }


}
