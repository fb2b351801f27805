/*
 * Exposes one RPF frame through the ImageIO reader API as a single 1536 x 1536 indexed-color image
 * cut into a 6 x 6 grid of 256 x 256 tiles. The constructor opens the file and lets RpfFrame
 * locate and parse the sections. It then builds the color model, the sample model and a filler
 * tile once. Each tile request maps the tile position to a subframe number and fetches its
 * compressed bytes through the spatial subsection. Those bytes are decoded with the lookup tables,
 * or the filler tile is used when there are none. Whole-image reads and metadata are not
 * supported, so callers work tile by tile.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class RpfImageReader extends ImageReader {
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private static final int[] BAND_OFFSETS = { 0 };
    private static final int IMAGE_WIDTH = 1536;
    private static final int IMAGE_HEIGHT = 1536;
    private static final int NUMBER_OF_IMAGES = 1;
    private static final String FORMAT_NAME = "RPF";

    /**
     * Owned by this reader: it is opened in the constructor, shared with rpfFrame for all section
     * and subframe reads, and closed by dispose.
     */
    protected ImageInputStream is;
    protected RpfFrame rpfFrame;
    protected RpfCompressionSection compression;
    protected RpfCompressionLookupSubsection compressionLookup;
    protected RpfImageSection image;
    protected RpfSpatialDataSubsection spatial;
    protected RpfMaskSubsection mask;

    protected IndexColorModel colorModel;
    protected SampleModel sampleModel;

    private RpfCoverageSection m_coverage;
    private List m_imageTypes;
    private byte[] m_missingTile;


    public RpfImageReader(String frameFileName)
            throws NitfFormatException, IOException {

        this(new File(frameFileName));
    }

    public RpfImageReader(File frameFile)
            throws IOException, NitfFormatException
    {
        // No provider is given. The stream is opened here and closed by dispose, or at once when
        // the frame cannot be read.
        super(null);

        is = new FileImageInputStream(frameFile);
        try {
            rpfFrame = new RpfFrame(is);
        } catch (IOException | NitfFormatException | RuntimeException e) {
            is.close();
            throw e;
        }

        // getSection returns null when a section is absent or fails to parse, and these casts pass
        // null through, so any of these fields can be null.
        compression = (RpfCompressionSection) rpfFrame.getSection(RpfSection.ID_COMPRESSION_SECTION);
        compressionLookup = (RpfCompressionLookupSubsection) rpfFrame.getSection(RpfSection.ID_COMPRESSION_LOOKUP_SUBSECTION);
        image = (RpfImageSection) rpfFrame.getSection(RpfSection.ID_IMAGE_DESCR_SUBHEADER);
        spatial = (RpfSpatialDataSubsection) rpfFrame.getSection(RpfSection.ID_SPATIAL_DATA_SUBSECTION);
        mask = (RpfMaskSubsection) rpfFrame.getSection(RpfSection.ID_MASK_SUBSECTION);
        // Hands the mask's subframe offsets to the spatial subsection so it holds them before
        // readTileRaster asks it for subframe data.
        if (mask != null) {
            spatial.setSubframeOffsets(mask.getSubframeOffsets());
        }
        m_coverage = (RpfCoverageSection) rpfFrame.getSection(RpfSection.ID_COVERAGE_SECTION);

        colorModel = rpfFrame.getColorGraySection().getColorModel();
        // Uses one byte band per pixel, pixel stride 1 and scanline stride 256, so pixel (x, y) of
        // a tile sits at index y*256 + x of its 65536-byte buffer.
        sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                getTileWidth(0),
                getTileHeight(0),
                1,
                TILE_WIDTH,
                BAND_OFFSETS);
        m_imageTypes = new ArrayList();
        m_imageTypes.add(new ImageTypeSpecifier(colorModel, sampleModel));
        // The filler pixel is the last color map entry; with a 256-entry map it is 255, stored as
        // byte -1 but read as unsigned by the byte raster.
        byte missingTilePixelValue = (byte) (colorModel.getMapSize() - 1);
        m_missingTile = new byte[getTileWidth(0)*getTileHeight(0)];
        for (int i=0, to = m_missingTile.length; i<to; ++i) {
            m_missingTile[i] = missingTilePixelValue;
        }
    }

    /**
     * Shifts the raster to the origin because setData copies only where the raster overlaps the
     * 256 x 256 image, and an unshifted raster for any tile but (0, 0) would not overlap it.
     */
    public BufferedImage readTile(int imageIndex, int tileX, int tileY) throws IOException {

        BufferedImage tile = new BufferedImage(getTileWidth(imageIndex), getTileHeight(imageIndex), BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        tile.setData(readTileRaster(imageIndex, tileX, tileY).createTranslatedChild(0, 0));
        return tile;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getFormatName()
     */
    public String getFormatName() throws IOException {
        return FORMAT_NAME;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#isImageTiled(int)
     */
    public boolean isImageTiled(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return true;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getTileWidth(int)
     */
    public int getTileWidth(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return TILE_WIDTH;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getTileHeight(int)
     */
    public int getTileHeight(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return TILE_HEIGHT;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getWidth(int)
     */
    public int getWidth(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return IMAGE_WIDTH;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getHeight(int)
     */
    public int getHeight(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return IMAGE_HEIGHT;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getNumImages(boolean)
     */
    public int getNumImages(boolean ignoreErrors) throws IOException {
        return NUMBER_OF_IMAGES;
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getRawImageType(int)
     */
    public ImageTypeSpecifier getRawImageType(int imageIndex)
        throws IOException
    {
        validateImageIndex(imageIndex);
        return (ImageTypeSpecifier) m_imageTypes.get(imageIndex);
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#dispose()
     */
    public void dispose() {
        try {
            if (is != null) is.close();
        } catch (IOException ioe) {
            // Ignore;
        }

    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#reset()
     */
    public void reset() {
        try {
            // Moves the stream back to its most recently marked position; an I/O failure is
            // ignored.
            if (is != null) is.reset();
        } catch (IOException ioe) {
            // Ignore
        }

    }

	/**
	 * Starts a zero-size rectangle at the northwest corner and grows it by the other three
	 * corners, giving the smallest box holding all four, with longitude as x and latitude as y.
	 * For example, longitudes 10 and 12 with latitudes 40 and 41 give x 10, width 2, y 40 and
	 * height 1.
	 */
	public java.awt.geom.Rectangle2D getGeographicsBounds() {

		java.awt.geom.Rectangle2D d = new java.awt.geom.Rectangle2D.Double(m_coverage.nwlon,m_coverage.nwlat,0.0,0.0);

		d.add(m_coverage.swlon,m_coverage.swlat);
		d.add(m_coverage.nelon,m_coverage.nelat);
		d.add(m_coverage.selon,m_coverage.selat);

		return d;
	}

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getImageMetadata(int)
     */
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getImageTypes(int)
     */
    public Iterator getImageTypes(int imageIndex) throws IOException {
        validateImageIndex(imageIndex);
        return m_imageTypes.iterator();
    }

    /* (non-Javadoc)
     * @see javax.imageio.ImageReader#getStreamMetadata()
     */
    public IIOMetadata getStreamMetadata() throws IOException {
        throw new UnsupportedOperationException();
    }


    public BufferedImage read(int imageIndex, ImageReadParam param)
        throws IOException {

        throw new UnsupportedOperationException();
    }

    /**
     * Only index 0 is valid because the reader exposes one image; any other index throws
     * IllegalArgumentException.
     */
    private static final void validateImageIndex(int imageIndex) {
        if (imageIndex != 0) {
            throw new IllegalArgumentException("imageIndex must equal 0: " + imageIndex);
        }
    }

    public boolean canReadRaster ()
    {
	return true;
    }

    /**
     * tileX and tileY are not range-checked here, so they must stay within 0..5; tile (2, 1) maps
     * to subframe 6*1 + 2 = 8 and is placed at pixel (512, 256).
     */
    public Raster readTileRaster(int imageIndex, int tileX, int tileY) throws IOException {

        validateImageIndex(imageIndex);

        // The frame is laid out as 6 subframes per row
        byte[] compressedTileData =
            spatial.getCompressedSubframeData(
                                             6*tileY + tileX,
                                             is
                                         );

        byte[] tileData;
        // A null result means the subframe has no data, so a copy of the filler tile is used,
        // which keeps m_missingTile from being shared with a raster a caller could change.
        if (compressedTileData == null) {
            tileData = new byte[getTileWidth(imageIndex)*getTileHeight(imageIndex)];
            System.arraycopy(m_missingTile, 0, tileData, 0, tileData.length);
        } else {
            // Expands each 12-bit index pair into two 4 x 4 blocks through the four lookup tables
            // and clamps color indices above 215 to 215.
            tileData = RpfFrame.decompressSubframe(
                                                              compressedTileData,
                                                              compressionLookup.clut
                                                          );
        }
        Point tileLocation = new Point(tileX*getTileWidth(imageIndex), tileY*getTileHeight(imageIndex));
        return Raster.createRaster(sampleModel, new DataBufferByte(tileData, tileData.length), tileLocation);
    }
}
