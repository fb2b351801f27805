/*
 * Opens a NITF file, parses its whole structure up front through NitfFile, and serves its image
 * blocks as BufferedImage tiles. The constructor derives one image type from the first image's
 * band count. Geometry queries such as tile size, image size and tiling are computed from each
 * image's subheader block counts and pixels per block. readTile turns tile coordinates into a
 * block index, gets per-band byte arrays from NitfImage, and wraps them in a banded raster with
 * one bank per band. The stream stays open for the reader's lifetime because tiles are read by
 * seeking to absolute positions in it; dispose closes it.
 */
package com.zalberio.dp.nitf;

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
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Simple NITF image reader. It does not support read parameters.
 */
public class NitfImageReader {

    /**
     * Opened by the constructor and read by readTile through seeks, so it must stay open until
     * dispose is called.
     */
    protected ImageInputStream is;
    protected NitfFile nitfFile;
    // cached values
    private List m_imageTypes;
    /**
     * Built once, for image 0, on first use and then reused for every later call.
     */
    private SampleModel m_sampleModel = null;
    private ColorModel m_colorModel = null;
    
    public NitfImageReader(String filename) throws IOException {
        this(new File(filename));
    }

    public NitfImageReader(File file) throws IOException {
        this.is = new FileImageInputStream(file);
        this.nitfFile = new NitfFile();
        // Any parse failure closes the stream before propagating; format errors are rethrown as
        // IOException with the original exception kept as the cause.
        try {
            this.nitfFile.read(this.is);
        } catch (NitfFormatException e) {
            this.is.close();
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } catch (IOException | RuntimeException e) {
            this.is.close();
            throw e;
        }
        
        // create the image type
        
        NitfImageSubheader header0 = (NitfImageSubheader) getImage(0).getHeader();
        
        // Only one or three bands are accepted, judged from the first image alone; any other count
        // closes the stream and fails construction.
        ColorSpace colorSpace = null;
        // TODO: Messy, should probably match the ColorModel and ColorSpace when possible
        // or if not possible then create one somehow?
        switch(header0.getNBANDS()) {
        case 3:
          colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
          break;
        case 1:
          colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
          break;
        default:
          dispose();
          throw new IOException("Unsupported number of bands: " + header0.getNBANDS());
        }

        // Holds a single specifier sized to image 0's full width and height, not to one tile.
        m_imageTypes = new ArrayList();
        SampleModel sampleModel = getSampleModel(colorSpace);
        ColorModel colorModel = getColorModel(colorSpace);
        m_imageTypes.add(new ImageTypeSpecifier(colorModel, sampleModel));
    }

    public BufferedImage readTile(int imageIndex, int tileX, int tileY) 
            throws IOException {
        NitfImage image = getImage(imageIndex);
        NitfImageSubheader subheader = (NitfImageSubheader) image.getHeader();
        // Blocks are numbered row by row, so with NBPR of 4 blocks per row, tileX 2 and tileY 1
        // give index 4 * 1 + 2 = 6.
        byte[][] data = image.getCompressedSubframeData(
                        subheader.getNBPR() * tileY + tileX, 
                        this.is);
        BufferedImage tile = null;
        
        // Data is null when the block's recorded offset is negative, meaning the block is absent;
        // the method then returns null instead of an image.
        if (data != null) {
                 
            int[] bankIndices;
            int s = getTileWidth(imageIndex);
            int nbands = subheader.getNBANDS();
            bankIndices = new int[nbands];
            for (int i=0; i<nbands; i++) {
                bankIndices[i] = i; 
            }        
            // These values are used as bits per component for the color model, each set to the
            // subheader's ABPP.
            int[] bitMasks = new int[nbands];
            for (int i=0; i<nbands; i++) {
              bitMasks[i] =  subheader.getABPP();
            }
            
            int[] bandOffsets = new int[nbands];
            for (int i=0; i<nbands; i++) {
              bandOffsets[i] = 0; 
            }                    
                
            // Each band's byte array becomes its own bank read from offset 0, and the scanline
            // stride is the tile width, so each array holds one band of the tile row after row.
            WritableRaster wr = Raster.createBandedRaster(
                        new DataBufferByte(data, data.length),
                        getTileWidth(imageIndex),
                        getTileHeight(imageIndex),
                        s, bankIndices, bandOffsets, null);
            
            // TODO: Messy, should probably match the ColorModel and ColorSpace when
            // possible or if not possible then create one somehow? 
            ColorSpace cs = null;
            switch(nbands) {
            case 3:
              cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
              break;
            case 1:
              cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
              break;
            }
            // Built per tile from ABPP, unlike the cached color model in getColorModel.
            ComponentColorModel bandedCM = new ComponentColorModel(cs,
                bitMasks, false, false, Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);
                      
            tile = new BufferedImage(bandedCM, wr, true, null);

            // set the data
            tile.setData(wr);
        }

        return tile;

    }
    
    /**
     * Returns an iterator over the image types, which currently holds
     * the single type created from the first image.
     */
    public Iterator getImageTypes() {
        return m_imageTypes.iterator();
    }
    
    protected NitfImage getImage(int imageIndex) {
        // Indexes NitfFile.images directly; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return this.nitfFile.images[imageIndex];
    }
    
    protected NitfImageSubheader getImageSubheader(int imageIndex) {
        return (NitfImageSubheader) getImage(imageIndex).getHeader();
    }
    
    public boolean isImageTiled(int imageIndex) throws IOException {
        NitfImageSubheader subheader = getImageSubheader(imageIndex);
        // Tiled means more than one block across or down; an image stored as a single block
        // reports false.
        if (subheader.getNBPR() <= 1 && subheader.getNBPC() <= 1)
            return false;
        else
            return true;
    }

    public String getFormatName() throws IOException {
        return this.nitfFile.header.FHDR;
    }
    
    public int getTileWidth(int imageIndex) throws IOException {
        NitfImageSubheader subheader = getImageSubheader(imageIndex);
        return subheader.getNPPBH();
    }

    public int getTileHeight(int imageIndex) throws IOException {
        NitfImageSubheader subheader = getImageSubheader(imageIndex);
        return subheader.getNPPBV();
    }

    public int getWidth(int imageIndex) throws IOException {
        NitfImageSubheader subheader = getImageSubheader(imageIndex);
        // Full width is blocks per row times pixels per block; for example 4 blocks of 512 pixels
        // give 2048.
        return subheader.getNBPR() * subheader.getNPPBH();
    }

    public int getHeight(int imageIndex) throws IOException {        
        NitfImageSubheader subheader = getImageSubheader(imageIndex);
        return subheader.getNBPC() * subheader.getNPPBV();
    }        
    
    /**
     * The argument has no effect; the count is the length of the parsed image array.
     */
    public int getNumImages(boolean allowSearch) throws IOException {
        // all subimages are currently in top level
        return this.nitfFile.images.length;
    }

    /**
     * Close failures are swallowed; the constructor also calls this before throwing for an
     * unsupported band count.
     */
    public void dispose() {
        try {
            if (this.is != null)
                this.is.close();
        } catch (IOException ioe) {}
    }
    
    /**
     * Returns the stream to its last marked position, ignoring any IOException.
     */
    public void reset() {
        try {
            if (this.is != null)
                this.is.reset();
        } catch (IOException e) {}
    }
    
    /**
     * Only gray and sRGB produce a model; any other color space leaves it null. Once set, the
     * cached model is returned whatever cs is passed.
     */
    private SampleModel getSampleModel(ColorSpace cs) throws IOException {
        if(m_sampleModel == null) {
            if(cs.equals(ColorSpace.getInstance(ColorSpace.CS_GRAY))) {
                m_sampleModel =
                    new BandedSampleModel(
                        DataBuffer.TYPE_BYTE,
                        getWidth(0),
                        getHeight(0),
                        getWidth(0),
                        new int[] { 0 },
                        new int[] { 0 });
            }else if(cs.equals(ColorSpace.getInstance(ColorSpace.CS_sRGB))) {
                m_sampleModel =
                    new BandedSampleModel(
                        DataBuffer.TYPE_BYTE,
                        getWidth(0),
                        getHeight(0),
                        getWidth(0),
                        new int[] { 0, 1, 2 },
                        new int[] { 0, 1, 2 });
            }
        }
        return m_sampleModel;
    }
    
    private ColorModel getColorModel(ColorSpace cs) {
        if(m_colorModel == null) {
          // This constructor derives bits per component from TYPE_BYTE, giving 8 per band.
          m_colorModel = new ComponentColorModel(cs,
                                                 false,
                                                 false,
                                                 Transparency.OPAQUE,
                                                 DataBuffer.TYPE_BYTE);
        }
        return m_colorModel;
    }
}
