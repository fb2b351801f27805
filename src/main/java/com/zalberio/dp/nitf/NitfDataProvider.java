/*
 * Serves NITF rasters to the raster framework by opening a NitfImageReader on the file path of the
 * table's raster URL. Dimensions come from image 0, and the coordinate system is always long/lat
 * WGS84. When the table description has no registration data, the provider derives four corner
 * points in matching order: map corners from the RPF coverage section of the same file, and pixel
 * corners from the raster size. getTableInfo combines all of these, so building one table info can
 * open the file several times.
 */
package com.zalberio.dp.nitf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.rpf.RpfCoverageSection;
import com.zalberio.dp.rpf.RpfFrame;
import com.zalberio.dp.rpf.RpfSection;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.stream.FileImageInputStream;

public class NitfDataProvider extends AbstractRasterDataProvider
{
    /**
     * Each call opens a fresh reader and disposes it in finally, so the reader is released whether
     * or not getWidth or getHeight throws.
     */
    protected Dimension getRasterDimension(TableDescHelper helper) throws Exception
    {
        NitfImageReader reader = getImageReader((RasterTableDescHelper) helper);
        try
        {
            return new Dimension(reader.getWidth(0), reader.getHeight(0));
        }
        finally
        {
            reader.dispose();
        }

    }

    /**
     * Get the raster for the specified table and view bounds.
     */
    protected MIRaster getRaster(TableDescHelper helper, DoubleRect viewBounds, DoubleRect destDeviceRect,
                                  RasterRendition rendition) throws Exception
    {
        // Unlike in getRasterDimension, this reader is not disposed here; it is passed to the
        // NitfPlanarImage that the returned raster wraps.
        NitfImageReader reader = getImageReader((RasterTableDescHelper) helper);
        return new MiJaiRaster(new NitfPlanarImage(reader), viewBounds, destDeviceRect, rendition);
    }

    protected CoordSys getCoordSys(TableDescHelper helper) throws Exception
    {
        return CoordSys.longLatWGS84;
    }

    protected TableInfo getTableInfo(TableDescHelper helper, boolean readOnly) throws Exception
    {
        RasterTableDescHelper rDesc = (RasterTableDescHelper) helper;

        // getBounds, getRasterDimension and the registration-point getters share no reader, so
        // each of them may reopen the raster file.
        return new RasterTableInfo(createTableName(rDesc),
                                   getBounds(helper), getRasterCoordSys(helper), readOnly,
                                   getRasterDimension(helper), rDesc.getRasterRendition(),
                                   getMapRegistrationPoints(rDesc), getRasterRegistrationPoints(rDesc),
                                   getNumberOfRegistrationPoints(rDesc),
                                   helper.getTableName(), rDesc.getRasterUrl());
    }

    protected CoordSys getRasterCoordSys(TableDescHelper helper) throws Exception
    {
        return CoordSys.longLatWGS84;
    }


    public double[] getMapRegistrationPoints(RasterTableDescHelper rDesc) throws Exception
    {
        // Points from the table description win; only a null result makes this method read the
        // file.
        double[] mrp = super.getMapRegistrationPoints(rDesc);
        if (mrp == null)
        {
            URL url = new URL(rDesc.getRasterUrl());

            // The raster file is reopened as an RPF frame only to fetch its coverage section, and
            // it is closed before the corners are copied out.
            FileImageInputStream rpfFile = new FileImageInputStream(new File(url.getFile()));
            RpfCoverageSection cov;
            try
            {
                RpfFrame frame = new RpfFrame(rpfFile);
                cov = (RpfCoverageSection) frame.getSection(RpfSection.ID_COVERAGE_SECTION);
            }
            finally
            {
                rpfFile.close();
            }

            // The array holds lon/lat pairs in NW, SW, NE, SE order, and
            // getRasterRegistrationPoints uses the same order.
            mrp = new double[8];
            mrp[0] = cov.nwlon;
            mrp[1] = cov.nwlat;
            mrp[2] = cov.swlon;
            mrp[3] = cov.swlat;
            mrp[4] = cov.nelon;
            mrp[5] = cov.nelat;
            mrp[6] = cov.selon;
            mrp[7] = cov.selat;
        }
        return mrp;
    }


    public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) throws Exception
    {
        double[] rrp = super.getRasterRegistrationPoints(helper);
        if (rrp == null)
        {
            // Pixel corners follow the NW, SW, NE, SE order of the map points; for a 1536 by 1536
            // raster this gives (0,0), (0,1536), (1536,0), (1536,1536), so y grows downward.
            Dimension d = getRasterDimension(helper);
            rrp = new double[]{
                0, 0,
                0, d.getHeight(),
                d.getWidth(), 0,
                d.getWidth(), d.getHeight()
            };
        }
        return rrp;
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rDesc)
    {
        int nop = super.getNumberOfRegistrationPoints(rDesc);
        // Zero from the description means no points were given, so the four derived corners are
        // counted.
        if (nop == 0)
            nop = 4;
        return nop;
    }


    /**
     *  Get the bounds of the table, from the info in the helper.
     *
     *@param  helper     Table info for the table
     *@return            the table's bounds
     *@throws  Exception
     */

    protected DoubleRect getBounds(TableDescHelper helper) throws Exception
    {
        RasterTableDescHelper rDesc = (RasterTableDescHelper) helper;
        // A named table takes its bounds from the superclass; only an unnamed table derives them
        // from the map registration points.
        if (rDesc.getTableName() != null)
        {
            return super.getBounds(helper);
        }
        NitfImageReader reader = getImageReader(rDesc);

        try
        {
            double[] mrp = getMapRegistrationPoints(rDesc);
            DoubleRect bounds = new DoubleRect();
            bounds.initBounds();

            // The loop steps by two because mrp holds lon/lat pairs, and it merges each pair into
            // the bounds.
            for(int i=0;i < mrp.length;i+=2)
            {
                bounds.merge(mrp[i], mrp[i+1]);
            }
            return bounds;
        }
        finally
        {
            reader.dispose();
            reader = null;
        }
    }

    /**
     * Returns true only if a reader could be built for the URL's file path; the reader is disposed
     * at once, and any exception from building it propagates.
     */
    public boolean loadImage(String name, URL url) throws IOException
    {
        NitfImageReader reader = null;
        try
        {
            reader = getImageReader(url.getFile());
        }
        finally
        {
             if (reader != null)
             {
                 // A failure while disposing is swallowed so it cannot hide the result of
                 // construction.
                 try
                 {
                     reader.dispose();
                 }
                 catch (Exception e)
                 {
                     //ignore;
                 }
                 reader = null;
             }
        }
        return true;
    }

    private static NitfImageReader getImageReader(RasterTableDescHelper rDesc)
                throws IOException
    {
        // URL.getFile returns the path part of the raster URL, plus any query, and the reader is
        // opened on that string.
        URL url = new URL(rDesc.getRasterUrl());
        return getImageReader(url.getFile());
    }

    private static NitfImageReader getImageReader(String raster) throws IOException
    {
        return new NitfImageReader(raster);
    }
}
