package com.zalberio.dp.adrg;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageTypeSpecifier;

/**
 * Reads Adrg images tile by tile.
 */
public class AdrgImageReader {

    private static final ColorSpace COLORSPACE = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    /**
     * Three 8-bit sRGB components, no alpha, opaque, matching the three byte bands produced for
     * each tile.
     */
    private static final ColorModel COLOR_MODEL = new ComponentColorModel(COLORSPACE, false, false, Transparency.OPAQUE, 0);

    private GenIsoFile m_imgFile;

    // only one
    private List m_imageTypes;

    // to be used for missing tiles, filled with white.
    private byte[][] m_missingTile;

    /**
     * The file must be assigned first because getSampleModel and the tile sizes below all read
     * from it.
     */
    public AdrgImageReader(String fileName) throws IOException {
        m_imgFile = new GenIsoFile(fileName);

        m_imageTypes = new ArrayList();

        // Covers the whole image size, not a single tile.
        SampleModel sm = getSampleModel();

        m_imageTypes.add(new ImageTypeSpecifier(COLOR_MODEL, sm));


        // white
        m_missingTile = new byte[3][getTileWidth() * getTileHeight()];
        // Each byte set to -1 is 0xFF unsigned, the full value in each of the three bands, which
        // gives white.
        for (int i = 0, length = m_missingTile[0].length; i < length; i++) {
            m_missingTile[0][i] = -1;
            m_missingTile[1][i] = -1;
            m_missingTile[2][i] = -1;
        }


    }


    /**
     * Shortcut for read(i, null).
     */
    public BufferedImage read(final int i) throws IOException {
        return read(i, null);
    }

    public Raster readTileRaster(int imageIndex, int tileX, int tileY) throws IOException {
        verifyImageIndex(imageIndex);

        // The pixel origin of the tile, used as the raster location; tile (2,1) with 128-pixel
        // tiles sits at (256,128).
        Point tileLocation = new Point(tileX * getTileWidth(), tileY * getTileHeight());


        // try to get tile - index = y * tiles across + x
        byte[][] tileBytes = m_imgFile.getRGBs(tileY * getTilesDimension().width + tileX);
        if (tileBytes == null) {
            // The same white array backs every missing tile's raster.
            tileBytes = m_missingTile;
        }

        // Each tile plane becomes one bank; the bank size comes from the first plane, and the
        // raster reads bank 0, 1 and 2 as red, green and blue with no offset.
        DataBuffer dataBuffer = new DataBufferByte(tileBytes, tileBytes[0].length);
        // data buffer, tile w, tile h, scanline stride, bank indices, band offsets, location of tile
        return Raster.createBandedRaster(dataBuffer,
                getTileWidth(), getTileHeight(), getTileWidth(),
                new int[]{0, 1, 2}, new int[]{0, 0, 0}, tileLocation);

    }

    /**
     * Returns the tile as an argb image.
     */
    public BufferedImage read(final int i, final ImageReadParam imageReadParam) throws IOException {
        // The ImageReadParam is not read; i is checked as an image index and then passed to getRGB
        // as the tile index, and the result is null when that tile is absent.
        verifyImageIndex(i);

        int tileWidth = m_imgFile.getPNC();
        int tileHeight = m_imgFile.getPNL();

        int[] argbData = m_imgFile.getRGB(i);
        BufferedImage buffImg = null;
        if (argbData != null) {
            buffImg = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);

            // always draws alpha as 255 regardless...
            buffImg.setRGB(0, 0, tileWidth, tileHeight, argbData, 0, tileWidth);
        }
        return buffImg;
    }

    public Iterator getImageTypes() {
        return m_imageTypes.iterator();
    }

    /**
     * Only index 0 passes the check, and the list holds exactly the one type added in the
     * constructor.
     */
    public ImageTypeSpecifier getRawImageType(final int i) throws IOException {
        verifyImageIndex(i);
        return (ImageTypeSpecifier) m_imageTypes.get(i);
    }

    private SampleModel m_sampleModel = null;

    /**
     * Returns a banded three band byte sample model covering the whole image.
     */
    private SampleModel getSampleModel() {

        // Built once and cached, so later calls return the same instance.
        if (m_sampleModel == null) {
            m_sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, getWidth(0), getHeight(0), getWidth(0), new int[]{0, 1, 2}, new int[]{0, 1, 2});
        }

        return m_sampleModel;
    }


    /**
     * Disposing the image file
     */
    public void dispose() {
        // Repeat calls do nothing because the reference is cleared after the first close.
        if (m_imgFile != null) {
            m_imgFile.close();
            m_imgFile = null;
        }
    }

    public int getTileWidth() {
        return m_imgFile.getPNC();
    }

    public int getTileHeight() {
        return m_imgFile.getPNL();
    }

    public Dimension getDimension() {
        return m_imgFile.getDimension();
    }

    public double getNWLon() {
        return m_imgFile.getNWLon();
    }

    public double getNWLat() {
        return m_imgFile.getNWLat();
    }

    public double getSWLon() {
        return m_imgFile.getSWLon();
    }

    public double getSWLat() {
        return m_imgFile.getSWLat();
    }


    public double getNELon() {
        return m_imgFile.getNELon();
    }

    public double getNELat() {
        return m_imgFile.getNELat();
    }

    public double getSELon() {
        return m_imgFile.getSELon();
    }

    public double getSELat() {
        return m_imgFile.getSELat();
    }

    public Dimension getTilesDimension() {
        return m_imgFile.getTilesDimension();
    }

    /**
     * Returns the image height.  Only one image so imageIndex not used.
     *
     * @see #getWidth
     * @see javax.imageio.ImageReader#getHeight(int)
     */
    public int getHeight(int imageIndex) {
        verifyImageIndex(imageIndex);
        return m_imgFile.getDimension().height;
    }

    /**
     * Returns the image width.  Only one image so imageIndex not used.
     *
     * @see #getHeight
     * @see javax.imageio.ImageReader#getWidth(int)
     */
    public int getWidth(int imageIndex) {
        verifyImageIndex(imageIndex);
        return m_imgFile.getDimension().width;
    }

    private void verifyImageIndex(int imageIndex) {
        // With a minimum index of 0 and one image, the allowed range is 0 to 0, so any other index
        // throws IllegalArgumentException.
        if (imageIndex < getMinIndex() || imageIndex > getMinIndex() + getNumImages(true) - 1) {
            throw new IllegalArgumentException("imageIndex is not equal to or greater than " + getMinIndex() + " or less than or equal to " + (getMinIndex() + getNumImages(true) - 1) +
                    ": " + imageIndex);
        }
    }

    /**
     * The flag is ignored; the file always holds one image.
     */
    public int getNumImages(boolean b) {
        return 1;
    }

    public int getMinIndex() {
        return 0;
    }
}
