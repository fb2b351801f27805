package com.zalberio.dp.ecw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MIRenderedImageRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.EmptyMIRaster;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.JaiUtils;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Raster data provider for ECW images. The pixel data, size and
 * georeferencing are read through ECWImageReader.
 */
public class ECWDataProvider extends AbstractRasterDataProvider {

  public ECWDataProvider() {
    super();
  }

  /**
   * @param tableHelper
   * @param rasterWindow
   * @param mapWindow
   * @param rendition
   * @return MIRaster
   * @throws Exception
   */
  protected MIRaster getRaster(TableDescHelper tableHelper, DoubleRect rasterWindow, DoubleRect mapWindow, RasterRendition rendition)
      throws Exception {
    RasterTableDescHelper descHelper = (RasterTableDescHelper) tableHelper;
    String rasterUrl = descHelper.getRasterUrl();

    // strip the "/" before a Windows drive letter
    URL url = new URL(rasterUrl);
    // URL.getFile keeps the leading slash, so "file:/C:/data/a.ecw" gives "/C:/data/a.ecw",
    // trimmed to "C:/data/a.ecw". This trimmed name is also the reader cache key, so every method
    // here must trim the same way to share one open reader.
    String fName = url.getFile();
    if (fName.matches("/[A-Za-z]:.*")) {
      fName = fName.substring(1);
    }

    // Moves the origin back half a unit and sets the far corner one unit past the window's far
    // edge. For xmin 10 and width 100, that gives 9.5 and 111.
    DoubleRect modifiedMapLocation = new DoubleRect(mapWindow.xmin - 0.5, mapWindow.ymin - 0.5, mapWindow.xmin
        + mapWindow.width() + 1.0, mapWindow.ymin + mapWindow.height() + 1.0);
    // The casts truncate any fractional output size.
    int outputWidth = (int) modifiedMapLocation.width();
    int outputHeight = (int) modifiedMapLocation.height();

    // calculate regions to request from ECW
    int x1 = (int) (rasterWindow.xmin + 0.5);
    // The window is in whole pixels; x2 and y2 are past its last column and row. For xmin 10 and
    // xmax 110: x1 = 10, x2 = 110, rasterWidth = 100.
    int y1 = (int) (rasterWindow.ymin + 0.5);
    int x2 = (int) (rasterWindow.xmax + 0.5);
    int y2 = (int) (rasterWindow.ymax + 0.5);
    int rasterWidth = x2 - x1;
    int rasterHeight = y2 - y1;
    // calculate buffer for resized rasters
    int decodeWidth = outputWidth;
    int decodeHeight = outputHeight;
    boolean doScale = false;
    double scaleX = 1.0;
    double scaleY = 1.0;
    // If the source region is no larger than the output on either axis, it is decoded at source
    // size and enlarged by JAI below. Otherwise the decoder itself resamples straight to the
    // output size.
    if (rasterWidth <= outputWidth || rasterHeight <= outputHeight) {
      // A zero or negative size can give infinite or negative factors here. They are used only
      // inside the pixel check below.
      scaleX = (double) outputWidth / (double) rasterWidth;
      scaleY = (double) outputHeight / (double) rasterHeight;
      decodeWidth = rasterWidth;
      decodeHeight = rasterHeight;
      doScale = true;
    }
    // only return a raster if we have pixels
    if (rasterWidth > 0 && rasterHeight > 0) {
      // create the colour model
      DirectColorModel colorModel = new DirectColorModel(24, 0x000000ff, 0x0000ff00, 0x00ff0000);
      // The native decoder fills the ints of this raster directly, so it must write red in the low
      // byte, green in the next and blue in the third, as the masks above require.
      WritableRaster imageRaster = colorModel.createCompatibleWritableRaster(decodeWidth, decodeHeight);
      DataBufferInt buffer = (DataBufferInt) imageRaster.getDataBuffer();
      // This is the raster's backing array, so filling it fills the image without a copy.
      int[] nativeBuff = buffer.getData();

      // grab the specified window from the image.
      ECWImageReader ecwReader = ECWImageReader.getReader(fName);
      // pass data into native buffer
      ecwReader.fillBuffer(x1, y1, x2, y2, decodeWidth, decodeHeight, nativeBuff);

      // create the initial renderable image
      RenderedImage image = new BufferedImage(colorModel, imageRaster, false, null);

      // The rendition is applied at source size, before any enlargement.
      if (rendition != null) {
        image = JaiUtils.applyRasterRendition(image, rendition);
      }

      // scale if required
      if (doScale) {
        // For example, 100 source pixels into a 200-pixel output gives a factor of 2.0.
        image = JAI.create("scale", image, new Float(scaleX), new Float(scaleY));
      }

      // translate this RenderedImage to the map location.
      RenderedOp translatedImage = JAI.create("translate", image, new Float(modifiedMapLocation.xmin),
          new Float(modifiedMapLocation.ymin));
      // The image is placed at the padded map location, and the same rectangle is reported as its
      // bounds.
      return new MIRenderedImageRaster(translatedImage, modifiedMapLocation);
    } else {
      // Reached when the requested window holds no pixels, i.e. a zero or negative width or
      // height.
      return new EmptyMIRaster(x1, y1, x2, y2);
    }
  }

  /**
   * Implements method in AbstractRaster Data Provider
   */
  protected Dimension getRasterDimension(TableDescHelper descHelper) throws Exception {
    RasterTableDescHelper tableDescHelper = (RasterTableDescHelper) descHelper;
    String rasterUrl = tableDescHelper.getRasterUrl();

    // strip the "/" before a Windows drive letter
    URL url = new URL(rasterUrl);
    String fName = url.getFile();
    if (fName.matches("/[A-Za-z]:.*")) {
      fName = fName.substring(1);
    }

    ECWImageReader ecwReader = ECWImageReader.getReader(fName);
    // An ECW holds one image, so the index must be 0.
    int width = ecwReader.getWidth(0);
    int height = ecwReader.getHeight(0);
    return new Dimension(width, height);
  }

  public boolean loadImage(String image, java.net.URL url) throws IOException {
    // Always reports success. Readers are opened on demand by the methods that need them.
    return true;
  }

  /**
   * Returns a table info, with the bounds and projection, if applicable
   */
  protected TableInfo getTableInfo(TableDescHelper descHelper, boolean readonly) throws Exception {
    RasterTableDescHelper tableDescHelper = (RasterTableDescHelper) descHelper;
    String rasterUrl = tableDescHelper.getRasterUrl();

    // strip the "/" before a Windows drive letter
    URL url = new URL(rasterUrl);
    String fName = url.getFile();
    if (fName.matches("/[A-Za-z]:.*")) {
      fName = fName.substring(1);
    }

    // A coordinate system on the descriptor takes priority; the file's EPSG code is read only when
    // there is none.
    CoordSys coordSys = descHelper.getCoordSys();
    int epsgCode;
    if (descHelper.getCoordSys() == null) {
      // try and grab the EPSG Value;
      ECWImageReader reader = ECWImageReader.getReader(fName);
      epsgCode = reader.getEPSGCode();
      // A code of 0 means the file carries no EPSG code.
      if (epsgCode == 0) {
        // no EPSG code, fall back to a non-earth coordinate system
        coordSys = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"ft\" Affine Units \"ft\", 1, 0, 0, 0, -1, 0");
      } else {
        // For example, code 4326 becomes "EPSG:4326".
        coordSys = CoordSysFactory.createCoordSys("EPSG:" + Integer.toString(epsgCode));
      }
    }

    DoubleRect bounding = getBounds(descHelper);
    return new RasterTableInfo(AbstractRasterDataProvider.createTableName(tableDescHelper), bounding, coordSys, readonly,
        getRasterDimension(descHelper), null, getMapRegistrationPoints(tableDescHelper), getRasterRegistrationPoints(tableDescHelper),
        getNumberOfRegistrationPoints(tableDescHelper), null, null);
  }

  /**
   * The coordsys of the table info: the descriptor's, the file's EPSG code or the NonEarth fallback
   */
  protected CoordSys getRasterCoordSys(TableDescHelper descHelper) throws Exception {
    return getTableInfo(descHelper, true).getCoordSys();
  }

  /**
   * @return double[]
   */
  public double[] getMapRegistrationPoints(RasterTableDescHelper tableDescHelper) throws Exception {
    // Four corners stored as x,y pairs. Each pair matches the raster point at the same index from
    // getRasterRegistrationPoints.
    double[] mapRegistrationPoints = new double[8];
    if (tableDescHelper.getMapRegistrationPoints() != null) {
      // use layer-defined values as priority
      return tableDescHelper.getMapRegistrationPoints();
    } else {
      // ecw raster's values second.
      // construct from corner values
      // strip the "/" before a Windows drive letter
      URL url = new URL(tableDescHelper.getRasterUrl());
      String fName = url.getFile();
      if (fName.matches("/[A-Za-z]:.*")) {
        fName = fName.substring(1);
      }
      ECWImageReader reader = ECWImageReader.getReader(fName);
      double originX = 0.0;
      double originY = 0.0;
      // Without an EPSG code the origin stays at 0,0, in step with the non-earth fallback in
      // getTableInfo.
      if (reader.getEPSGCode() != 0) {
        // use values
        originX = reader.getXOrigin();
        originY = reader.getYOrigin();
      }
      // x coordinates of the corners
      mapRegistrationPoints[0] = originX;
      mapRegistrationPoints[2] = originX;

      // For example, origin 1000, X resolution 2 and width 500 give a far edge of 2000.
      mapRegistrationPoints[4] = originX + reader.getXResolution() * reader.getWidth(0);
      mapRegistrationPoints[6] = originX + reader.getXResolution() * reader.getWidth(0);

      // y coordinates of the corners: with an EPSG code raster row 0 is at the origin; in the
      // y-flipped NonEarth fallback it is at the smaller y, whatever the sign of the Y resolution
      if (reader.getEPSGCode() != 0 || reader.getYOrigin() < reader.getYOrigin() + reader.getYResolution() * reader.getHeight(0)) {
        mapRegistrationPoints[1] = originY;
        mapRegistrationPoints[3] = originY + reader.getYResolution() * reader.getHeight(0);
        mapRegistrationPoints[5] = originY;
        mapRegistrationPoints[7] = originY + reader.getYResolution() * reader.getHeight(0);
      } else {
        mapRegistrationPoints[1] = originY + reader.getYResolution() * reader.getHeight(0);
        mapRegistrationPoints[3] = originY;
        mapRegistrationPoints[5] = originY + reader.getYResolution() * reader.getHeight(0);
        mapRegistrationPoints[7] = originY;
      }
    }
    return mapRegistrationPoints;
  }

  /**
   * @return double[]
   */
  public double[] getRasterRegistrationPoints(RasterTableDescHelper tableDescHelper) throws Exception {
    double[] rasterRegistrationPoints;
    if (tableDescHelper.getRasterRegistrationPoints() != null) {
      // use client values
      rasterRegistrationPoints = tableDescHelper.getRasterRegistrationPoints();
    } else {
      // assume default
      final Dimension rasterDimension = getRasterDimension(tableDescHelper);
      // Pixel corners (0,0), (0,H), (W,0), (W,H) in the same corner order as the map points.
      rasterRegistrationPoints = new double[] {0., 0., 0., rasterDimension.getHeight(), rasterDimension.getWidth(), 0.,
        rasterDimension.getWidth(), rasterDimension.getHeight()};
    }
    return rasterRegistrationPoints;
  }

  public int getNumberOfRegistrationPoints(RasterTableDescHelper tableDescHelper) {
    int result = super.getNumberOfRegistrationPoints(tableDescHelper);
    // Zero means no count was given, so the four corners built by the methods above are used.
    if (result == 0) {
      // default to four
      result = 4;
    }
    return result;
  }

}
