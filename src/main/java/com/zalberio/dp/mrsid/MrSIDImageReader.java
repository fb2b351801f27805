package com.zalberio.dp.mrsid;

import com.zalberio.mapj.MXJLog;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;

import org.apache.commons.logging.Log;

/**
 * A nasty glue layer class for obtaining an image from the native MrSID
 * library.
 *
 */
final class MrSIDImageReader
{
  // Logging channel
  // ---------------
  private static Log LOG = MXJLog.getLog("com.zalberio.dp.ecw.MrSIDImageReader");

  //-----------------------------------------------------------------------------
  // PACKAGE CONSTANTS
  //-----------------------------------------------------------------------------
  static final int COLOR_SPACE_RGB = 1;
  /**
   * These codes must equal the colorSpace values the native library reports; the provider switches
   * on them.
   */
  static final int COLOR_SPACE_GS = 4;

  //-----------------------------------------------------------------------------
  // INITIALIZER
  //-----------------------------------------------------------------------------
  static
  {
    // The library is loaded and JNIInit is run once, before any reader exists. A failure is logged
    // and rethrown unchanged, so the class fails to initialize and later uses throw
    // NoClassDefFoundError.
    try
    {
      LOG.debug("java.library.path=" + System.getProperty("java.library.path"));
      System.loadLibrary("mrsid_reader");
      JNIInit();
    }
    catch (Error e)
    {
      LOG.debug("Error loading native component of the MrSID data provider.", e);
      throw e;
    }
  }

  //-----------------------------------------------------------------------------
  // PRIVATE METHODS
  //-----------------------------------------------------------------------------
  private native static int JNIInit();
  /**
   * Returns 0 when the file opened; open treats any other value as failure.
   */
  private native int MrSIDOpen(String fileName) throws MrSIDException;
  private native int decodeMrSIDToMemory(final int[] buffer) throws MrSIDException;
  /**
   * Each decode writes into the caller's array. The int result is never read in Java, so failures
   * surface only as MrSIDException.
   */
  private native int decodeMrSIDTileToMemory(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final int[] buffer) throws MrSIDException;
  private native int decodeMrSIDTileToMemoryGS8(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final byte[] buffer) throws MrSIDException;
  private native int decodeMrSIDTileToMemoryGS16(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final short[] buffer) throws MrSIDException;
  /**
   * Called once per reader, from close.
   */
  private native void MrSIDClose();

  //-----------------------------------------------------------------------------
  // PRIVATE FIELDS
  //-----------------------------------------------------------------------------
  // MrSID file name.
  private String fileName;
  // image width
  private int width;
  // image height
  private int height;
  // The X value for the top-left corner of the image.
  private double originX;
  // The Y value for the top-left corner of the image.
  private double originY;
  // The horizontal size of one pixel in the datum measurement system.
  private double resolutionX;
  // The vertical size of one pixel in the datum measurement system.
  private double resolutionY;
  // The pixel format
  private int colorSpace;
  // Bytes per pixel
  private int bytesPerPixel;
  /**
   * No field of this class except bIsOpen is assigned in Java code, so their values arrive through
   * JNI. Keep names and types in step with the native library.
   */
  private int numBands;
  // Are we opened ?
  private boolean bIsOpen;
  // Magnification range
  private double minMag;
  /**
   * getRaster clamps its power-of-two scale factor into [minMag, maxMag].
   */
  private double maxMag;

  // Projection / Coordinate system
  private String datum;
  private String projection;
  private int    epsgCode;

  // Natively hung pointer to decoder
  private long nativeDataPointer;

  //------------------------------------------------------------------------
  // PUBLIC CONSTRUCTOR
  //------------------------------------------------------------------------
  public MrSIDImageReader(String fileName ) throws MrSIDException
  {
      // A constructed reader is always open, since a failed open throws. Callers must close every
      // reader they construct, as the provider does in finally blocks.
      open(fileName);
  }

  //------------------------------------------------------------------------
  // PRIVATE METHODS
  //------------------------------------------------------------------------
  // Description: Opens a MrSID file
  // Arguments : [IN] the MrSID file name
  // Return : 0; throws MrSIDException if the file cannot be opened
  private int open(String fileName)
          throws MrSIDException
  {
    if (fileName == null)
    {
       throw new IllegalArgumentException ();
    }

    if ( MrSIDOpen(fileName) == 0 )
    {
      // Ok
      bIsOpen = true;
    }
    else
    {
      // Error
      bIsOpen = false;
      throw new MrSIDException("Cannot open file" + fileName.toString() );
    }
    return 0;
  }

  //------------------------------------------------------------------------
  // PUBLIC METHODS
  //------------------------------------------------------------------------
  // Description: Close a MrSID file
  public void close()
  {
    MrSIDClose();
  }

  // Description: Get the MrSID image width
  // Return : return image width
  public int getWidth()
  {
    return width;
  }


  // Description: Get the MrSID image height
  // Return : return image height
  public int getHeight()
  {
    return height;
  }


  // Description: Returns the X value for the top-left corner of the image.
  // Return : the X origin
  public double getXOrigin()
  {
    return originX;
  }


  // Description: Returns the Y value for the top-left corner of the image.
  // Return : the Y origin
  public double getYOrigin()
  {
    return originY;
  }

  // Description: Returns the horizontal size of one pixel in the datum measurement system.
  // Return : The horizontal size
  public double getXResolution()
  {
    return resolutionX;
  }


  // Description: Returns the vertical size of one pixel in the datum measurement
  // Return : The vertical size
  public double getYResolution()
  {
    return resolutionY;
  }


  // Description: Returns the current image datum
  // Return : the datum
  public String getDatum()
  {
    return datum;
  }


  // Description: Returns the current image Projection
  // Return : the projection
  public String getProjection()
  {
    return projection;
  }


  // Description: Returns the current pixel format
  // Return : the color space
  public int getColorSpace()
  {
    return colorSpace;
  }

  // Description: Returns the number of bytes per pixel
  // Return : the number of bytes per pixel
  public int getBytesPerPixel()
  {
    return bytesPerPixel;
  }


  // Description: Return the number of bands
  // Return : the number of bands per pixel
  public int getNumBands()
  {
    return numBands;
  }


  // Description: Does the currently selected wavelet has been opened
  // Return : true if opened, false otherwise
  public boolean IsOpen()
  {
     return bIsOpen;
  }


  // Description: Get the minimum magnification for this file.
  // Return : the minimal magnification
  public double getMinMag()
  {
      return minMag;
  }


  // Description: Get the maximal magnification for this file
  // Return : the maximal magnification
  public double getMaxMag()
  {
      return maxMag;
  }


  // Description: Fills a raw RGB buffer
  public void fillBuffer(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final int[] buffer) throws MrSIDException
  {
      // getRaster passes an array of exactly tileWidth * tileHeight elements.
      decodeMrSIDTileToMemory(tXOffset, tYOffset, tileWidth, tileHeight, scaleFactor, buffer);
  }

  // Description: Fills a raw 8 bit grayscale buffer
  public void fillBufferGS8(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final byte[] buffer) throws MrSIDException
  {
      decodeMrSIDTileToMemoryGS8(tXOffset, tYOffset, tileWidth, tileHeight, scaleFactor, buffer);
  }

  // Description: Fills a raw 16 bit grayscale buffer
  public void fillBufferGS16(int tXOffset, int tYOffset, int tileWidth, int tileHeight, double scaleFactor, final short[] buffer) throws MrSIDException
  {
      decodeMrSIDTileToMemoryGS16(tXOffset, tYOffset, tileWidth, tileHeight, scaleFactor, buffer);
  }

  // Description: Test purpose
  public static void main(String[] args) throws IOException
  {
      RenderedImage layer1Image = ImageIO.read(new File("E:\\maps\\png/us-24bit.png"));

      ColorModel twentyfourBitColorModel = layer1Image.getColorModel();

      // BandCombine matrix: one output row weighting the three input bands, plus a zero constant
      // in the last column.
      double[][] twentyfourBitToGrayscaleColorParms =
          {
              {0.3,0.59, 0.11, 0.0}
          };

      ParameterBlock pb = new ParameterBlock();
      pb.addSource(layer1Image);
      pb.add(twentyfourBitToGrayscaleColorParms);
      RenderedImage destinationImage = JAI.create("BandCombine", pb);

      ColorModel grayscaleModel =  destinationImage.getColorModel();

      System.out.println("MrSIDImageReader.main");
  }


}
