package com.zalberio.dp.ecw;

import java.util.concurrent.ConcurrentHashMap;
import com.zalberio.mapj.MXJLog;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.imageio.ImageTypeSpecifier;

import org.apache.commons.logging.Log;

/**
 * This is the main class that does all the work for the reading of
 * ECW files.  It is package-private so that it is only accessible
 * by classes inside the ecw package.  It is a wrapper
 * for the JNI Methods of the native ECW reader.
 *
 */
final class ECWImageReader {
	/**
	 * Debug Utility to control output
	 */
	private static Log LOG = MXJLog.getLog(ECWImageReader.class.getName());
	
	/**
	 * Keyed by the file name exactly as passed in. A reader leaves it when it is closed.
	 */
	private static Map CACHE = new ConcurrentHashMap();
	
	static
	{
		// Runs once, before any reader exists. The library path is logged to help trace a native
		// load failure.
		LOG.debug("java.library.path=" + System.getProperty("java.library.path"));
		try
		{
			System.loadLibrary("ecw_reader");
			JNIInit();
		}
		catch(Exception e)
		{
			LOG.debug("Error loading native component of the ECW data provider." , e);
		}
	}
	/**
	 * Besides bIsOpen, no Java code in this class assigns these fields. The getters return what
	 * the native side set.
	 */
	private boolean bIsOpen;
	private int width;
	private int height;
	private double originX;
	private double originY;
	private double resolutionX;
	private double resolutionY;
	private long nativeDataPointer;
	private String fileName;
	private String datum;
	private String projection;
	private int epsgCode;
	private int colorSpace;
	private int bytesPerPixel;
	private int numBands;
	/**
	 * These are the native methods used to wrap
	 * the calls to the native ECW reader.
	 */
	private static native int JNIInit();
	private native int ECWOpen(String fname) throws ECWException;
	private native int decodeECWToMemory(int[] buffer) throws ECWException;
	private native int decodeECWTileToMemory(int llx, int lly, int urx, int ury, double rotation, int[] buffer) throws ECWException;
	private native int decodeECW(int llx, int lly, int urx, int ury, int width, int height, int[] buffer) throws ECWException;
	private native void ECWClose();
	
	/**
	 * Synchronized so two threads asking for the same name never open it twice. A failed open
	 * throws before the put, so nothing is cached and a later call tries again.
	 */
	public static synchronized ECWImageReader getReader(String filename) throws ECWException {
		ECWImageReader reader = (ECWImageReader) CACHE.get(filename);
		if (null == reader) {
			reader = new ECWImageReader(filename);
			CACHE.put(filename, reader);
		}
		return reader;
	}
	
	/**
	 * Just a wrapper for the open function
	 * takes a file name and opens the image
	 * for reading
	 */
	private ECWImageReader(String fname) throws ECWException {
		open(fname);
	}
	/**
	 * Actual used by the constructor to open a file
	 * uses JNI Method to perform the open
	 */
	private int open(String fname) throws ECWException {
    if (fname==null)
      throw new IllegalArgumentException();
    
		// A nonzero return from the native open means failure.
		if (ECWOpen(fname) != 0) {
			bIsOpen = false;

      throw new ECWException("Cannot open file" + fname);
		}
		else {
			bIsOpen = true;
			return 0;
		}
	}
	/**
	 * Wrapper for the ECWClose method. Synchronized like fillBuffer, so it waits for a decode on
	 * this reader to end; afterwards getReader opens the file anew.
	 */
	public synchronized void close() {
    // Does nothing for a reader whose open never succeeded or that is already closed.
    if(bIsOpen==false)
      return;
	
		this.ECWClose();
		bIsOpen = false;
		CACHE.values().remove(this);
	}
	/**
	 * Returns the X origin of the top left corner
	 */
	public double getXOrigin() {
		assertInitializedAndOpen();
		return this.originX;
	}
	/**
	 * Returns the Y origin of the top left corner
	 */
	public double getYOrigin() {
		assertInitializedAndOpen();
		return this.originY;
	}
	/**
	 * Returns the X resolution
	 */
	public double getXResolution() {
		assertInitializedAndOpen();
		return this.resolutionX;
	}
	/**
	 * Returns the Y resolution of the image
	 */
	public double getYResolution() {
		assertInitializedAndOpen();
		return this.resolutionY;
	}
	/**
	 * Returns the datum that the image has if any
	 */
	public String getDatum() {
		assertInitializedAndOpen();
		return this.datum;
	}
	/**
	 * Returns the projection that the image has if
	 * any
	 */
	public String getProjection() {
		assertInitializedAndOpen();
		return this.projection;
	}
	/**
	 * Returns the EPSG code that the image has if
	 * any
	 */
	public int getEPSGCode() {
		assertInitializedAndOpen();
		return this.epsgCode;
	}
	/**
	 * Returns the colour space of the image
	 */
	public int getColorSpace() {
		assertInitializedAndOpen();
		return this.colorSpace;
	}
	/**
	 * Returns the number of bytes per pixel
	 */
	public int getBytesPerPixel() { 
		assertInitializedAndOpen();
		return this.bytesPerPixel; 
	}
	/**
	 * Returns the effective number of bands
	 * in the image
	 */
	public int getNumBands() { 
		assertInitializedAndOpen();
		return this.numBands; 
	}
	/**
	 * Returns the state of the class
	 */
	public boolean IsOpen() { return this.bIsOpen; }
	/**
	 * Decodes a tile of the image into the buffer
	 * @param llx
	 * @param lly
	 * @param urx
	 * @param ury
	 * @param rotation
	 * @param buffer
	 * @throws ECWException
	 */
	public synchronized void fillBuffer(int llx, int lly, int urx, int ury, double rotation, int[] buffer) throws ECWException {
		// Synchronized, so decodes on the same reader run one at a time.
		assertInitializedAndOpen();
  		decodeECWTileToMemory(llx, lly, urx, ury, rotation, buffer);
	}
	/**
	 * Perform block reading of the image into a buffer of
	 * the given width and height
	 * @param llx
	 * @param lly
	 * @param urx
	 * @param ury
	 * @param width
	 * @param height
	 * @param buffer
	 * @throws ECWException
	 */
  public synchronized void fillBuffer(int llx, int lly, int urx, int ury, int width, int height, int[] buffer) throws ECWException {
    // Synchronized like the tile variant. The decoder resamples the corner window to width by
    // height pixels in the buffer.
    assertInitializedAndOpen();
		decodeECW(llx, lly, urx, ury, width, height, buffer);
	}
	
	private void assertInitializedAndOpen() {
		if (!bIsOpen)
			throw new IllegalStateException(fileName + " not open.");
	}
	
	/**
	* ECW Hold a single image so the imageindex should always be zero
	* throws an out of bounds exception if the image index is not zero
	*/
	public int getHeight(int imageIndex) throws IOException {
		assertInitializedAndOpen();
		assertImageIndex(imageIndex);
		return this.height;
	}
	public int getWidth(int imageIndex) throws IOException {
		assertInitializedAndOpen();
		assertImageIndex(imageIndex);
		return this.width;
	}
	
	private void assertImageIndex(int imageIndex) {
		if (imageIndex != 0)
			throw new IndexOutOfBoundsException("imageIndex != 0: " + imageIndex);
	}

	/**
	 * Always one image, matching the index-0 rule.
	 */
	public int getNumImages(boolean allowSearch) throws IOException {
		return 1;
	}
	/**
	 * Allows access to the Image type specifier
	 */
	public Iterator getImageTypes(int imageIndex) throws IOException {
		assertInitializedAndOpen();
		assertImageIndex(imageIndex);
		ColorModel cm = createColorModel();
		SampleModel sm = createSampleModel(cm, imageIndex);
		final ImageTypeSpecifier its = new ImageTypeSpecifier(cm, sm);
		// Yields exactly one specifier; a second call to next throws.
		return new Iterator() {
			private boolean m_bHasNext = true;
			public void remove() {
				throw new UnsupportedOperationException();
			}
			public boolean hasNext() {
				return m_bHasNext;
			}
			public Object next() {
				if (!hasNext()) {
					throw new NoSuchElementException("No more ImageTypeSpecifiers.");
				}
				m_bHasNext = false;
				return its;
			}
		};
	}
	
	private SampleModel createSampleModel(ColorModel cm, int imageIndex) throws IOException {
		return cm.createCompatibleSampleModel(getWidth(imageIndex), getHeight(imageIndex));
	}
	
	private ColorModel createColorModel() {
		// These masks must match those used by ECWDataProvider for the buffers the decoder fills.
		return new DirectColorModel(24, 0x000000ff, 0x0000ff00, 0x00ff0000);
	}
	
}
