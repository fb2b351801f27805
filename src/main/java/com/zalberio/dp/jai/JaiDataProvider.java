package com.zalberio.dp.jai;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.RasterUtil;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataNode;
import javax.media.jai.JAI;

import org.w3c.dom.Node;

/**
 * Descendant of AbstractRasterDataProvider that opens raster using JAI
 */
public class JaiDataProvider extends AbstractRasterDataProvider 
{
  //
  // Private attributes
  //

  private static final String TIFF_IMAGE_TYPE = "com_sun_media_imageio_plugins_tiff_image_1.0";

  /** Reference to the cached size Dimension */
  private Dimension m_dimension      = null;

  /** The raster URL the cached size belongs to */
  private String m_dimensionUrl      = null;

  /** Reference to the cached RenderedImage */
  private RenderedImage m_image      = null;

  /** The raster URL the cached image belongs to */
  private String m_imageUrl          = null;

  //
  // Methods
  //

    /**
     * Create the raster and return the MIRaster representing it.
     * @param settings the configuration settings for the MIRaster
     * @return a new MIRaster
     * @throws Exception if there's a problem
     */
    protected MIRaster getRaster(TableDescHelper settings, DoubleRect sourceCrd, DoubleRect desinationCrd, RasterRendition rendition) throws Exception {
      // Settings must be a RasterTableDescHelper; any other type throws ClassCastException here.
      RasterTableDescHelper helper = (RasterTableDescHelper) settings;
      // loadImage caches the image of the URL it loaded last. The raster disposes its image, so it
      // gets a view of the cached one, which later rasters still draw.
      RenderedImage img = this.loadImage( new URL(helper.getRasterUrl()) );
      return new MiJaiRaster( JAI.create("translate", img, new Float(0), new Float(0)), sourceCrd, desinationCrd, rendition);
    }


  /**
   * Get the size (in pixels) of the underlying raster.
   * @param settings settings for the raster
   * @return a Dimension object containing the height and width of the raster
   * @throws Exception if there's a problem
   */
  protected Dimension getRasterDimension( TableDescHelper settings) throws Exception
  {
    // The size is read once per raster URL and cached.
    RasterTableDescHelper helper = (RasterTableDescHelper) settings;
    if (this.m_dimension == null || !helper.getRasterUrl().equals(m_dimensionUrl)) {
      m_dimension = getRasterDimension( new URL(helper.getRasterUrl()) );
      m_dimensionUrl = helper.getRasterUrl();
    }
    return this.m_dimension;
  }

  //
  // protected methods
  //

  /**
   * create the raster table info object, as required by the AbstractRasterDataProvider
   * @return the raster table info.
   * @throws Exception if there's a problem
   */
  protected TableInfo getTableInfo(TableDescHelper settings, boolean isReadOnly) throws Exception
  {
    RasterTableDescHelper helper = (RasterTableDescHelper) settings;

    CoordSys crdSys = getRasterCoordSys(helper);

    DoubleRect bounds = getBounds(helper);

    return new RasterTableInfo( AbstractRasterDataProvider.createTableName(helper),
                             bounds,
                             crdSys,
                             isReadOnly,
                             getRasterDimension(helper),
                             helper.getRasterRendition(),
                             getMapRegistrationPoints(helper),
                             getRasterRegistrationPoints(helper),
                             getNumberOfRegistrationPoints(helper),
                             helper.getTableName(),
                             helper.getRasterUrl());
  }

    //
    // private methods
    //

    /**
     * Get the size of the raster identified by the url provided.
     * @param url the URL of the raster
     * @return size (in pixels) of the raster
     * @throws Exception if there's a problem
     */
    private Dimension getRasterDimension( URL url) throws Exception {
      return RasterUtil.getDimension(url);
    }

    /**
    * Load the image at the given URL, caching it until another URL is asked for.
    */
    public RenderedImage loadImage( URL url) throws IOException
    {
      if (m_image == null || !url.toString().equals(m_imageUrl)) {
        String protocol = url.getProtocol();
        // The suffix is taken after the last dot and lowercased, e.g. "/maps/Area.TIF" gives
        // "tif"; with no dot the whole path is used.
        String path     = url.getFile();
        // the file suffix decides how the image is loaded
        String suffix = path.substring(path.lastIndexOf('.')+1).toLowerCase();

        // Formats JAI does not handle directly are read through ImageUtil.
        InputStream inp = null;
        // These suffixes go to JAI; any other suffix is decoded by ImageUtil from the URL's
        // stream.
        if (  ! (
            "gif".equals(suffix)  ||
            "jpg".equals(suffix)  || "jpeg".equals(suffix) ||
            "png".equals(suffix)  ||
            "tif".equals(suffix)  || "tiff".equals(suffix)
            ) ) {

          try {
            // If opening fails, inp stays null, and the NullPointerException from close is
            // swallowed so the original IOException propagates.
            inp = url.openStream();
            m_image                    = ImageUtil.getImageBySuffix( inp, suffix);
          } finally {
            try {
              inp.close();
            } catch (Exception e) {

            }
          }
        } else {
          // File URLs load by path through FileLoad; other protocols go through the URL operator.
          if ("file".equals(protocol)) {
            m_image = JAI.create("FileLoad", path);
          } else {
            m_image = JAI.create("URL", url);
          }
        }
        m_imageUrl = url.toString();

      }
      return( m_image);
    }

    //used to set the PhotometricInterpretation TIFF value to whiteIsZero
    private static Node createWhiteIsZeroNode() {
        IIOMetadataNode TIFFField = new IIOMetadataNode("TIFFField");
        // Tag 262 is the TIFF PhotometricInterpretation tag; value 0 below means WhiteIsZero.
        TIFFField.setAttribute("number", Integer.toString(262));
        TIFFField.setAttribute("name", "PhotometricInterpretation");
        IIOMetadataNode TIFFShorts = new IIOMetadataNode("TIFFShorts");
        TIFFField.appendChild(TIFFShorts);
        IIOMetadataNode TIFFShort = new IIOMetadataNode("TIFFShort");
        TIFFShorts.appendChild(TIFFShort);
        TIFFShort.setAttribute("value", Integer.toString(0));
        TIFFShort.setAttribute("description", "WhiteIsZero");
        return TIFFField;
    }

    /**
    * Checks whether the image at the given URL can be loaded.
    */
    public boolean loadImage(String path, URL url) throws IOException
    {
      boolean canLoad = false;

      String file = url.getFile();
      String suffix = file.substring(file.lastIndexOf('.')+1).toLowerCase();

      // Same suffix list that loadImage(URL) sends to JAI. Any other suffix is accepted only if
      // ImageIO has a reader registered for it.
      if ("tif".equals(suffix)     || "tiff".equals(suffix) ||
          "gif".equals(suffix)     ||
          "jpg".equals(suffix)     || "jpeg".equals(suffix) ||
          "png".equals(suffix)
         ) {
        // JAI thingies
        canLoad = true;
      } else {
        // Use ImageReader's...
        Iterator iterator = ImageIO.getImageReadersBySuffix(suffix);
        // The lookup uses the lowercased suffix.
        canLoad           = iterator.hasNext();
      }

      return( canLoad);
    }

}
