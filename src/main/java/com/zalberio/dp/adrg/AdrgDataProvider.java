/*
 * Supplies ADRG rasters and their table metadata, all drawn from an AdrgImageReader opened on the
 * file part of the table's raster URL. The metadata methods each open a fresh reader, read the
 * dimensions or corner coordinates they need, and dispose the reader in a finally block. getRaster
 * is the exception: its reader is handed to an AdrgPlanarImage, which then owns it. Registration
 * points, point count and bounds come from the superclass when it has them, else from the image
 * corners, with the coordinate system fixed at long/lat WGS84.
 */
package com.zalberio.dp.adrg;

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

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

public class AdrgDataProvider extends AbstractRasterDataProvider {
    /**
     * The reader is not disposed here because the AdrgPlanarImage built from it keeps reading
     * tiles through it and closes it in its own dispose.
     */
    protected MIRaster getRaster(TableDescHelper tableDescHelper, DoubleRect srcRasterRect, DoubleRect destRect, RasterRendition rasterRendition) throws Exception {
        AdrgImageReader adrgImageReader = null;
        adrgImageReader = getImageReader((RasterTableDescHelper) tableDescHelper);
        return new MiJaiRaster(new AdrgPlanarImage(adrgImageReader), srcRasterRect, destRect, rasterRendition);
    }

    protected Dimension getRasterDimension(TableDescHelper tableDescHelper) throws Exception {
        AdrgImageReader adrgImageReader = null;
        adrgImageReader = getImageReader((RasterTableDescHelper) tableDescHelper);

        // The dimension is read before the finally block runs, so the value returned was taken
        // while the reader was still open.
        try {
            return getRasterDimension(adrgImageReader);
        } finally {
            // A failure while closing is swallowed so it cannot replace the returned dimension or
            // an exception already thrown by the read.
            try {
                adrgImageReader.dispose();
            } catch (Exception e) {
                // leak 'em
            }
            adrgImageReader = null;
        }

    }

    private static Dimension getRasterDimension(AdrgImageReader imageReader) {
        return imageReader.getDimension();
    }

    /**
     * ADRG corners are handled as longitude/latitude, so no per-table lookup is made.
     */
    protected CoordSys getCoordSys(TableDescHelper tableDescHelper) throws Exception {
        return CoordSys.longLatWGS84; // always

    }

    /**
     * Opens the image at the given location and closes it again.
     *
     * @param name       the image name
     * @param url        the location of the image
     */
    public boolean loadImage(String name, URL url) throws IOException {
        // Only the file path of the URL is used; the name argument is not read, and the method
        // either returns true or throws the IOException from opening the file.
        AdrgImageReader adrgImageReader = null;
        try {
            adrgImageReader = getImageReader(url.getFile());
        } finally {
            // If opening threw, the reader is still null here and the exception propagates
            // unchanged past this check.
            if (adrgImageReader != null) {
                try {
                    adrgImageReader.dispose();
                } catch (Exception e) {
                    // leak 'em
                }
                adrgImageReader = null;
            }
        }


        return true;

    }

    /**
     * Returns the TableInfo object that contains all the metadata neccessary to make a RasterTableDescriptor
     *
     * @param tableDescHelper 		the incoming TableDescriptor Helper
     */
    protected TableInfo getTableInfo(TableDescHelper tableDescHelper, boolean readOnly) throws Exception {
        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) tableDescHelper;
        // reader is just for dims etc.
        AdrgImageReader adrgImageReader = getImageReader(rasterTableDescHelper);
        // One reader serves every helper below, so the file is opened once for the whole TableInfo
        // rather than once per property.
        try {
            return getTableInfo(rasterTableDescHelper, readOnly, adrgImageReader);
        } finally {
            adrgImageReader.dispose();
            adrgImageReader = null;
        }
    }

    private TableInfo getTableInfo(RasterTableDescHelper rasterTableDescHelper, boolean readOnly, AdrgImageReader adrgImageReader) throws Exception {
        return new RasterTableInfo(createTableName(rasterTableDescHelper),
                getBounds(rasterTableDescHelper, adrgImageReader),
                getRasterCoordSys(rasterTableDescHelper),
                readOnly,
                adrgImageReader.getDimension(),
                rasterTableDescHelper.getRasterRendition(),
                getMapRegistrationPoints(rasterTableDescHelper, adrgImageReader),
                getRasterRegistrationPoints(rasterTableDescHelper, adrgImageReader),
                getNumberOfRegistrationPoints(rasterTableDescHelper),
                rasterTableDescHelper.getTableName(),
                rasterTableDescHelper.getRasterUrl());

    }

    protected CoordSys getRasterCoordSys(TableDescHelper tableDescHelper) throws Exception {
        return CoordSys.longLatWGS84;
    }

    /**
     * Used when no reader is open yet; the superclass value wins, and a reader is opened only when
     * it returns null.
     */
    public double[] getMapRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception {
        double[] mapRegistrationPoints = super.getMapRegistrationPoints(rasterTableDescHelper);
        if (mapRegistrationPoints == null) {
            AdrgImageReader adrgImageReader = getImageReader(rasterTableDescHelper);
            try {
                mapRegistrationPoints = getMapRegistrationPoints(rasterTableDescHelper, adrgImageReader);
            } finally {
                adrgImageReader.dispose();
                adrgImageReader = null;
            }
        }
        return mapRegistrationPoints;
    }


    /**
     * The corners are listed as NW, SW, NE, SE, each as lon then lat, the same order as the pixel
     * corners from getRasterRegistrationPoints, so NW pairs with pixel (0,0) and SE with
     * (width,height).
     */
    private double[] getMapRegistrationPoints(RasterTableDescHelper rasterTableDescHelper, AdrgImageReader adrgImageReader) throws Exception {
        double[] mapRegistrationPoints = super.getMapRegistrationPoints(rasterTableDescHelper);
        if (mapRegistrationPoints == null) {
            mapRegistrationPoints = new double[]{
                    adrgImageReader.getNWLon(), adrgImageReader.getNWLat(), // NW
                    adrgImageReader.getSWLon(), adrgImageReader.getSWLat(), // SW
                    adrgImageReader.getNELon(), adrgImageReader.getNELat(), // NE
                    adrgImageReader.getSELon(), adrgImageReader.getSELat()   // SE
            };
        }
        return mapRegistrationPoints;
    }

    /**
     * Without superclass points, the pixel corners come from the image size; for a 1000 by 800
     * raster this yields {0,0, 0,800, 1000,0, 1000,800}.
     */
    public double[] getRasterRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception {
        double[] rasterRegistrationPoints = super.getRasterRegistrationPoints(rasterTableDescHelper);
        if (rasterRegistrationPoints == null) {
            // Goes through getRasterDimension(TableDescHelper), which opens and disposes a reader
            // of its own.
            Dimension dimension = getRasterDimension(rasterTableDescHelper);
            rasterRegistrationPoints = new double[]{0, 0,
                    0, dimension.getHeight(),
                    dimension.getWidth(), 0,
                    dimension.getWidth(), dimension.getHeight()};

        }
        return rasterRegistrationPoints;
    }

    /**
     * Same as the public version, but reads the size from a reader the caller already holds open.
     */
    private double[] getRasterRegistrationPoints(RasterTableDescHelper rasterTableDescHelper, AdrgImageReader adrgImageReader) throws Exception {
        double[] rasterRegistrationPoints = super.getRasterRegistrationPoints(rasterTableDescHelper);
        if (rasterRegistrationPoints == null) {
            Dimension dimension = getRasterDimension(adrgImageReader);
            rasterRegistrationPoints = new double[]{0, 0,
                    0, dimension.getHeight(),
                    dimension.getWidth(), 0,
                    dimension.getWidth(), dimension.getHeight()};

        }
        return rasterRegistrationPoints;
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) {
        int numberOfRegistrationPoints = super.getNumberOfRegistrationPoints(rasterTableDescHelper);
        // Zero from the superclass is taken to mean no count was set.
        if (numberOfRegistrationPoints == 0) {
            // Adrg is always a rectangle so 4 points
            numberOfRegistrationPoints = 4;
        }
        return numberOfRegistrationPoints;
    }


    protected DoubleRect getBounds(TableDescHelper tableDescHelper) throws Exception {
        // With a table name the superclass bounds are used and the image file is not opened at
        // all.
        if (((RasterTableDescHelper) tableDescHelper).getTableName() != null) {
            return super.getBounds(tableDescHelper);
        } else {
            AdrgImageReader adrgImageReader = getImageReader((RasterTableDescHelper) tableDescHelper);
            try {
                return getBounds((RasterTableDescHelper) tableDescHelper, adrgImageReader);
            } finally {
                adrgImageReader.dispose();
                adrgImageReader = null;
            }
        }
    }

    /**
     * A raster URL string that is not a valid URL fails here with MalformedURLException, an
     * IOException, before any file is opened.
     */
    private static AdrgImageReader getImageReader(RasterTableDescHelper rasterTableDescHelper) throws IOException {
        return getImageReader(new URL(rasterTableDescHelper.getRasterUrl()).getFile());
    }

    private static AdrgImageReader getImageReader(String fileName) throws IOException {
        return new AdrgImageReader(fileName);
    }

    /**
     * With no table name, the bounds are the smallest rectangle holding all four corners; corners
     * at longitudes 10 and 12 and latitudes 40 and 41 give 10..12 by 40..41.
     */
    private DoubleRect getBounds(RasterTableDescHelper rasterTableDescHelper, AdrgImageReader adrgImageReader) throws Exception {
        // use the table's own bounds when there is a tab file
        if (rasterTableDescHelper.getTableName() != null) {
            return super.getBounds(rasterTableDescHelper);
        }

        // Starting from two corners and merging the other two means the result does not depend on
        // which corner holds the extreme values.
        DoubleRect doubleRect = new DoubleRect(adrgImageReader.getNWLon(), adrgImageReader.getNWLat(), adrgImageReader.getSWLon(), adrgImageReader.getSWLat());
        // Expand to contain other corners
        doubleRect.merge(adrgImageReader.getNELon(), adrgImageReader.getNELat());
        doubleRect.merge(adrgImageReader.getSELon(), adrgImageReader.getSELat());
        return doubleRect;
    }


}
