/*
 * Serves map requests from MrSID files by turning each raster URL into a local file path and
 * opening a native-backed reader that is closed again in a finally block. getRaster picks a
 * power-of-two decode magnification from the request, decodes into a raster built from a colour
 * model matched to the file's colour space and sample size, then optionally applies a rendition,
 * scales with JAI to fit the padded intersection and translates it there. getTableInfo combines
 * the helper's coordinate system or a NonEarth fallback, the pixel dimension and registration
 * points into a RasterTableInfo and caches it per path. Registration points are eight doubles,
 * four corners as x,y pairs, with map and raster arrays listing the corners in the same order.
 */
package com.zalberio.dp.mrsid;

import java.util.concurrent.ConcurrentHashMap;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MIRenderedImageRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.JaiUtils;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * A JAI based DataProvider that loads images in the MrSID file format using a native
 * library.
 *
 */
public final class MrSIDDataProvider extends AbstractRasterDataProvider
{

    /**
     * Shared by both grayscale colour models in createColorModel.
     */
    private final static ColorSpace GRAYSCALE_COLOR_SPACE = ColorSpace.getInstance(ColorSpace.CS_GRAY);

    /**
     * TableInfo per file path, keyed by the path, stripped of any slash before a drive letter. Nothing here
     * removes entries. Later helpers naming the same file get the first TableInfo built for it,
     * whatever coordinate system or registration points they carry.
     */
    private static Map CACHE = new ConcurrentHashMap();

    public MrSIDDataProvider()
    {
    }

    /**
     * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRaster(com.zalberio.dp.TableDescHelper, com.zalberio.util.DoubleRect, com.zalberio.util.DoubleRect, com.zalberio.graphics.RasterRendition)
     */
    protected MIRaster getRaster(TableDescHelper helper, DoubleRect requestRegion, DoubleRect intersectionRect, RasterRendition rendition) throws Exception
    {
        // The cast throws ClassCastException for any helper that is not a RasterTableDescHelper.
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper)helper;
        URL data = new URL (rasterHelper.getRasterUrl());

        // For a URL such as file:/C:/maps/a.sid, getFile returns /C:/maps/a.sid; the check below
        // drops the slash before the drive letter, giving C:/maps/a.sid. Other paths are left as
        // they are.
        String path = data.getFile();
        if (path.matches("/[A-Za-z]:.*"))
        {
            path = path.substring(1);
        }

        // Widens the intersection by half a unit before its start and by one unit past its far
        // edge on each axis, and the rest of this method works against this padded rectangle.
        DoubleRect intersectionRectPadded = new DoubleRect(intersectionRect.xmin - 0.5,
                                    intersectionRect.ymin - 0.5,
                                    intersectionRect.xmin + intersectionRect.width() + 1.0,
                                    intersectionRect.ymin + intersectionRect.height() + 1.0);

        double scaleWidth  = intersectionRectPadded.width();
        double scaleHeight = intersectionRectPadded.height();
        // Ratio of the padded intersection to the request region on each axis, for example a
        // padded width of 2000 against a request width of 500 gives 4.
        double intersectionRectHorizontalScaleFactor = scaleWidth/requestRegion.width();
        double intersectionRectVerticalScaleFactor = scaleHeight/requestRegion.height();

        // Takes the base 2 log of the larger of the two ratios, so a factor of 4 gives 2 and a
        // factor of 0.25 gives -2.
        double calculatedScale =  (intersectionRectHorizontalScaleFactor > intersectionRectVerticalScaleFactor) ?
                                  log(2,intersectionRectHorizontalScaleFactor) : log(2,intersectionRectVerticalScaleFactor);
        // Rounds half away from zero, so 2.6 becomes 3, -1.5 becomes -2 and -1.4 becomes -1.
        int scale = (calculatedScale < 0.0) ? (int)(calculatedScale - 0.5) : (int)(calculatedScale + 0.5);

        // The constructor opens the file and throws MrSIDException if the native open fails.
        MrSIDImageReader image = new MrSIDImageReader(path);
        // The colour model is chosen before decoding because the raster, and so the type of its
        // data buffer, is created from it.
        ColorModel colorModel = createColorModel (image);

        // The following scaling numbers are used to scale the resulting image. This
        // is because the MrSID decoder only supports downloading into native powers
        // of 2 for scaling but the map is rarely an exact representation of these
        // native powers of 2 and leaves us with the need to scale.
        double widthScaleFactor;
        double heightScaleFactor;

        // The decoded tile is written into this raster. It is then further
        // processed with JAI operators.
        WritableRaster raster;

        try
        {
            // Dimension of the screen to draw to.
            double mapColumns = requestRegion.width();
            double mapRows = requestRegion.height();

            // Whats the appropriate scale for this request
            double scaleFactor = Math.pow (2, scale);
            // Clamps 2^scale to the file's magnification range, for example scale 3 gives 8, which
            // becomes 4 if getMaxMag returns 4.
            if (scaleFactor < image.getMinMag())
            {
                scaleFactor = image.getMinMag();
            }
            else if (scaleFactor > image.getMaxMag())
            {
                scaleFactor = image.getMaxMag();
            }

            //Figure out the necesary image destination height and width.
            int decodeWidth = (int)(mapColumns*scaleFactor);
            // The casts truncate, so a 500 by 300 request at factor 4 decodes 2000 by 1200 pixels,
            // and a fractional product loses its remainder.
            int decodeHeight = (int)(mapRows*scaleFactor);

            // Does the intersectionRect need to be scaled.
            widthScaleFactor = scaleWidth / decodeWidth;
            // These ratios make up for the gap between the clamped decode size and the padded
            // intersection, for example padded width 2000 with a decode width of 1000 after
            // clamping to 2 gives 2.0, which doubles the image in the JAI scale step.
            heightScaleFactor = scaleHeight / decodeHeight;

            //Get the Minimal amount of data we can fetch from disk
            int tXOffset = (int)(requestRegion.xmin * scaleFactor);
            // The tile origin in the magnified image, so xmin 100 at factor 4 starts decoding at
            // column 400.
            int tYOffset = (int)(requestRegion.ymin * scaleFactor);

            // The colour model fixes the buffer type: DirectColorModel yields an int buffer and
            // the grayscale models a byte or ushort buffer, which is what the casts below rely on.
            raster = colorModel.createCompatibleWritableRaster(decodeWidth,
                                                               decodeHeight);


            // The branches mirror createColorModel, so each cast matches the buffer created above
            // and the same colour spaces and sample sizes are rejected.
            switch (image.getColorSpace())
            {
                case MrSIDImageReader.COLOR_SPACE_RGB:
                    // Fills one packed int per pixel, read through the masks set in
                    // createColorModel.
                    image.fillBuffer(tXOffset, tYOffset,
                            decodeWidth, decodeHeight, scaleFactor, ((DataBufferInt)raster.getDataBuffer()).getData());
                    break;

                case MrSIDImageReader.COLOR_SPACE_GS:
                    switch (image.getBytesPerPixel())
                    {
                        case 1:
                            image.fillBufferGS8(tXOffset, tYOffset, decodeWidth,
                               decodeHeight, scaleFactor, ((DataBufferByte)raster.getDataBuffer()).getData());
                            break;
                        case 2:
                            image.fillBufferGS16(tXOffset, tYOffset, decodeWidth,
                               decodeHeight, scaleFactor, ((DataBufferUShort)raster.getDataBuffer()).getData());
                            break;
                        default:
                            throw new RuntimeException("unknown MrSID Grayscale mode: "+image.getBytesPerPixel());
                    }
                    break;

                default:
                    throw new RuntimeException("Unknown MrSID ColorSpace: "+image.getColorSpace());
            }
        }
        finally
        {
            // Closing here is possible because the decoded pixels already sit in the Java raster,
            // and it also runs when a fill call throws.
            image.close();
        }

        RenderedImage tiled = new BufferedImage (colorModel, raster, false, null);
        if (rendition!=null)
        {
            // The rendition is applied to the decoded pixels before the geometric scaling below.
            tiled = JaiUtils.applyRasterRendition(tiled, rendition);
        }

        // Apply geometric scaling
        tiled = JAI.create("scale", tiled, new Float(widthScaleFactor), new Float(heightScaleFactor));

        // Moves the scaled image's origin to the padded intersection's minimum corner, so its
        // pixels line up with the bounds passed to MIRenderedImageRaster.
        RenderedOp translated = JAI.create("translate", tiled, new Float(intersectionRectPadded.xmin), new Float(intersectionRectPadded.ymin));
        return new MIRenderedImageRaster(translated, intersectionRectPadded);
    }

    /**
     * Chooses a packed 24-bit RGB model or a single-band 8- or 16-bit gray model from the reader's
     * header values, and throws RuntimeException for any other colour space or sample size.
     */
    private static ColorModel createColorModel (MrSIDImageReader image)
    {
        ColorModel colorModel;
        switch (image.getColorSpace())
        {
            case MrSIDImageReader.COLOR_SPACE_RGB:
                // Red comes from the lowest byte, green from the second and blue from the third,
                // and the top byte is ignored.
                colorModel = new DirectColorModel (24, 0xff, 0xff00, 0xff0000);
                break;

            case MrSIDImageReader.COLOR_SPACE_GS:
                switch (image.getBytesPerPixel())
                {
                    case 1:
                        colorModel = new ComponentColorModel (GRAYSCALE_COLOR_SPACE, new int[]{8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                        break;
                    case 2:
                        colorModel = new ComponentColorModel (GRAYSCALE_COLOR_SPACE, new int[]{16}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
                        break;
                    default:
                        throw new RuntimeException("unknown MrSID Grayscale mode: "+image.getBytesPerPixel());
                }
                break;

            default:
                throw new RuntimeException("Unknown MrSID ColorSpace: "+image.getColorSpace());
        }

        return colorModel;
    }

    /**
     * Opens the file just to read its pixel size and closes it before returning.
     */
    protected Dimension getRasterDimension(TableDescHelper helper) throws Exception
    {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper)helper;
        URL data = new URL (rasterHelper.getRasterUrl());
        String path = data.getFile();
        if (path.matches("/[A-Za-z]:.*"))
        {
            path = path.substring(1);
        }

        MrSIDImageReader image = new MrSIDImageReader(path);
        try
        {
            return getRasterDimension(image);
        }
        finally
        {
            image.close();
        }
    }


   private Dimension getRasterDimension(MrSIDImageReader image)
       throws Exception
   {
        int xSize = image.getWidth();
        int ySize = image.getHeight();

        return new Dimension(xSize, ySize);
   }


    /**
     * Returns true without reading either argument or loading anything.
     */
    public boolean loadImage(String str, URL url) throws IOException
    {

      return true;
    }

    /**
     * The coordinate system is resolved before the cache lookup, but a cache hit returns the
     * stored TableInfo with its own coordinate system.
     */
    protected TableInfo getTableInfo(TableDescHelper helper, boolean readOnly) throws Exception
    {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper)helper;

        CoordSys coordSys = helper.getCoordSys();

        if (coordSys == null)
        {
            // Without a coordinate system fall back to a non-earth one.
            coordSys = CoordSys.createFromMapBasic("CoordSys NonEarth "+
                            "Units \"mi\" "+
                            "Affine Units \"mi\", 1, 0, 0, 0, -1, 0");
        }

        URL data = new URL (rasterHelper.getRasterUrl());
        String path = data.getFile();
        if (path.matches("/[A-Za-z]:.*"))
        {
            path = path.substring(1);
        }

        TableInfo tableInfo = (TableInfo)CACHE.get (path);
        if (tableInfo==null)
        {
            MrSIDImageReader image = new MrSIDImageReader(path);

            // The bounds come from the helper through the base class, not from the image header.
            DoubleRect bounds = getBounds(helper);

            try
            {
                // Map registration points are read through the already open reader, but
                // getRasterRegistrationPoints opens the file a second time when the helper has no
                // raster points.
                tableInfo = new RasterTableInfo (AbstractRasterDataProvider.createTableName(rasterHelper),
                                                bounds, coordSys, true,
                                    getRasterDimension(image), null,
                                    getMapRegistrationPoints(rasterHelper, image),
                                    getRasterRegistrationPoints(rasterHelper), getNumberOfRegistrationPoints(rasterHelper), null, null);
            }
            finally
            {
                image.close();
            }
            // The entry is stored only after the reader is closed and the TableInfo was built
            // without an exception.
            CACHE.put (path, tableInfo);
        }

        return tableInfo;
    }

    /**
     * The coordsys of the table info: the helper's, or the NonEarth fallback.
     */
    protected CoordSys getRasterCoordSys(TableDescHelper helper) throws Exception
    {
        // May build and cache the TableInfo as a side effect when this path has not been seen
        // before.
        return getTableInfo(helper, true).getCoordSys();
    }

    /**
     * The file is opened only when the helper has no map points of its own.
     */
    public double[] getMapRegistrationPoints (RasterTableDescHelper rasterHelper) throws Exception
    {
        // Check that we have map registration points, otherwise read them from image header.
        if (rasterHelper.getMapRegistrationPoints() != null)
        {
            return rasterHelper.getMapRegistrationPoints();
        }

        URL data = new URL (rasterHelper.getRasterUrl());
        String path = data.getFile();
        if (path.matches("/[A-Za-z]:.*"))
        {
            path = path.substring(1);
        }

        MrSIDImageReader image = new MrSIDImageReader(path);
        try
        {
            return getMapRegistrationPoints(rasterHelper, image);
        }
        finally
        {
            image.close();
        }
    }

    /**
     * Corners follow the raster point order in getRasterRegistrationPoints: (0,0), (0,H), (W,0),
     * (W,H). The test is true exactly when YResolution times height is positive, and both branches
     * pair pixel row 0 with the smaller Y edge. For example origin Y 1000, resolution -1 and
     * height 500 take the else branch, so row 0 maps to Y 500 and row 500 to Y 1000.
     */
    private double[] getMapRegistrationPoints (RasterTableDescHelper rasterHelper, MrSIDImageReader image) throws Exception
    {
        double[] points = new double[8];

        // Check that we have map registration points, otherwise read them from image header.
        if (rasterHelper.getMapRegistrationPoints() != null)
        {
            return rasterHelper.getMapRegistrationPoints();
        }
        else
        {
            // Determines whether or not we are flipping the image.
            if (image.getYOrigin() < image.getYResolution() * image.getHeight() + image.getYOrigin())
            {
                points[0] = image.getXOrigin();
                points[1] = image.getYOrigin();

                points[2] = image.getXOrigin();
                points[3] = image.getYOrigin() + (image.getYResolution() * image.getHeight());

                points[4] = image.getXOrigin() + (image.getXResolution() * image.getWidth());
                points[5] = image.getYOrigin();

                points[6] = image.getXOrigin() + (image.getXResolution() * image.getWidth());
                points[7] = image.getYOrigin() + (image.getYResolution() * image.getHeight());
            }
            else
            {
                points[0] = image.getXOrigin();
                points[1] = image.getYOrigin() + (image.getYResolution() * image.getHeight());

                points[2] = image.getXOrigin();
                points[3] = image.getYOrigin();

                points[4] = image.getXOrigin() + (image.getXResolution() * image.getWidth());
                points[5] = image.getYOrigin() + (image.getYResolution() * image.getHeight());

                points[6] = image.getXOrigin() + (image.getXResolution() * image.getWidth());
                points[7] = image.getYOrigin();
            }
        }
        return points;
    }

    /**
     * Default points are the four pixel corners, with Y counting down the rows, in the same order
     * as the map points.
     */
    public double[] getRasterRegistrationPoints (RasterTableDescHelper rasterHelper) throws Exception
    {
        double[] points;
        // Check that image position points have been specified, otherwise create
        // the default ones.
        if (rasterHelper.getRasterRegistrationPoints() != null)
        {
            points = rasterHelper.getRasterRegistrationPoints();
        }
        else
        {
            // Opens and closes the file again just to read its size.
            Dimension dim = getRasterDimension(rasterHelper);
            points = new double[8];

            points[0] = 0.0;
            points[1] = 0.0;

            points[2] = 0.0;
            points[3] = dim.getHeight();

            points[4] = dim.getWidth();
            points[5] = 0.0;

            points[6] = dim.getWidth();
            points[7] = dim.getHeight();
        }
        return points;
    }

    /**
     * A count of 0 from the base class is replaced by 4, the number of corners in the eight-value
     * default arrays.
     */
    public int getNumberOfRegistrationPoints(RasterTableDescHelper rasterHelper)
    {
        int numPoints = super.getNumberOfRegistrationPoints (rasterHelper);
        if (numPoints==0)
        {
            return 4;
        }
        else
        {
            return numPoints;
        }
    }

    /**
     * Change of base, so log(2, 8) is 3 and log(2, 0.25) is -2.
     */
    private static double log(double base, double x)
    {
        return Math.log(x) / Math.log(base);
    }

}
