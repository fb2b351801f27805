/*
 * Serves CADRG map frames as raster tables in long/lat WGS84, reading each file through
 * RpfImageReader. getTableInfo gathers the table name, bounds, coordinate system, fixed 1536 by
 * 1536 raster size, rendition and registration points into one RasterTableInfo. The registration
 * methods fall back to the four image corners when the base class supplies none. Each method that
 * needs the file opens a new reader from the file part of the raster URL, so no reader is kept
 * between calls.
 */
package com.zalberio.dp.cadrg;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.cib.IIOPlanarImage;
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
 * CADRG Raster data provider.
 * The CADRG files are read using the RpfImageReader class.
 */
public class CadrgDataProvider extends AbstractRasterDataProvider {

   public CadrgDataProvider()
   {
   }

protected Dimension getRasterDimension(TableDescHelper tableDescHelper)
        throws Exception
    {
        // Fixed frame size, not read from the file; the default raster registration corners are
        // derived from it, so with this value the far corner is (1536, 1536).
        return new Dimension(1536, 1536);
    }

    protected MIRaster getRaster(TableDescHelper tableDescHelper, DoubleRect srcRasterRect, DoubleRect destRect, RasterRendition rendition)
        throws Exception
    {
        RasterTableDescHelper rthelper = (RasterTableDescHelper) tableDescHelper;
        // URL.getFile keeps only the path part, so the raster URL must name a local file; a new
        // reader is made on every call.
        RpfImageReader reader = new RpfImageReader((new URL(rthelper.getRasterUrl())).getFile());
        IIOPlanarImage image = new IIOPlanarImage(reader);
        return new MiJaiRaster(image, srcRasterRect, destRect, rendition);
    }

    protected CoordSys getCoordSys(TableDescHelper tableDescHelper)
        throws Exception
    {
        return CoordSys.longLatWGS84;
    }

    protected TableInfo getTableInfo(TableDescHelper tableDescHelper, boolean readOnly)
        throws Exception
    {
        RasterTableDescHelper rthelper = (RasterTableDescHelper) tableDescHelper;
        // With no table name, getBounds opens the file to read its extent, so building the table
        // info can fail on an unreadable file.
        return new RasterTableInfo(
                createTableName(rthelper), getBounds(rthelper),
            getRasterCoordSys(rthelper), readOnly, getRasterDimension(rthelper),
            rthelper.getRasterRendition(), getMapRegistrationPoints(rthelper),
            getRasterRegistrationPoints(rthelper), getNumberOfRegistrationPoints(rthelper),
            rthelper.getTableName(), rthelper.getRasterUrl());
    }

    public boolean loadImage(String s, URL url)
        throws IOException
    {
        try
        {
            // Opening the reader is the whole check: the reader is discarded, and a successful
            // parse gives true.
            new RpfImageReader(url.getFile());
            return true;
        }
        catch (NitfFormatException e)
        {
            // Wraps the format error as an IOException so callers see the declared exception type
            // while the parse cause stays reachable through getCause.
            IOException e1 = new IOException("Error loading " + url);
            e1.initCause(e);
            throw e1;
        }
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper rthelper)
        throws Exception
    {
        // Values supplied through the base class take precedence; null means none were given, and
        // only then are the bounds used.
        double points[] = super.getMapRegistrationPoints(rthelper);
        if (points == null)
        {
            DoubleRect bounds = getBounds(rthelper);
            // Corners in the order (xmin,ymax), (xmin,ymin), (xmax,ymax), (xmax,ymin). They pair
            // one to one with the raster points, so both arrays must keep the same order.
            points = (new double[]
                {
                    bounds.xmin, bounds.ymax, bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax, bounds.xmax,
                    bounds.ymin
                });
        }
        return points;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper rthelper)
        throws Exception
    {
        double points[] = super.getRasterRegistrationPoints(rthelper);
        if (points == null)
        {
            Dimension dimension = getRasterDimension(rthelper);
            // Raster corners pair with the map corners above: (0,0) with (xmin,ymax), (0,1536)
            // with (xmin,ymin), (1536,0) with (xmax,ymax) and (1536,1536) with (xmax,ymin), so
            // raster y grows downward while latitude grows upward.
            points = (new double[]
                {
                    0.0D, 0.0D, 0.0D, dimension.getHeight(), dimension.getWidth(), 0.0D, dimension.getWidth(), dimension.getHeight()
                });
        }
        return points;
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rthelper)
    {
        int n = super.getNumberOfRegistrationPoints(rthelper);
        // Zero means no points were configured, so the count is set to the four corners the
        // default arrays hold.
        if (n == 0)
            n = 4;
        return n;
    }

    protected DoubleRect getBounds(TableDescHelper tableDescHelper)
        throws Exception
    {
        // A named table takes its bounds from the base class; otherwise the extent comes from the
        // file's own geographic bounds.
        if (tableDescHelper.getTableName() != null)
        {
            return super.getBounds(tableDescHelper);
        }
        else
        {
            RasterTableDescHelper rthelper = (RasterTableDescHelper) tableDescHelper;
            Rectangle2D bounds = (new RpfImageReader((new URL(rthelper.getRasterUrl())).getFile())).getGeographicsBounds();
            // Rectangle2D min and max values are passed in DoubleRect's xmin, ymin, xmax, ymax
            // order.
            return new DoubleRect(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
        }
    }

    protected CoordSys getRasterCoordSys(TableDescHelper tableDescHelper)
        throws Exception
    {
        return CoordSys.longLatWGS84;
    }
}
