/*
 * Wraps a source image as a four-band sRGB byte image whose fourth band is alpha. The constructor
 * gives it the source's bounds and tile size. Each getTile call builds a new raster from the
 * matching source tile. It copies every source band into that raster, then fills the alpha band of
 * the tile area with one constant byte. No tiles are cached.
 */
package com.zalberio.dp.jai;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

/**
 * An image that has been band separated, and offers a new alpha
 * band for the convenience of rendering with transparent pixels.
 */
final public class AlphaBandedPlanarImage extends PlanarImage {
	PlanarImage      m_Image;
	byte			        m_TransValue;
	
	public AlphaBandedPlanarImage(final PlanarImage image, final byte transValue) {
		m_Image      = image;
		m_TransValue = transValue;
		final ColorSpace       	    cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		// Alpha is not premultiplied, so bands 0 to 2 keep the source values unchanged and band 3
		// carries the transparency.
		final ColorModel     	    cm = new ComponentColorModel(cs, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		final SampleModel 		       sm = new BandedSampleModel(DataBuffer.TYPE_BYTE, m_Image.getWidth(), m_Image.getHeight(), 4);
		// The tile grid offset is 0,0 and the tile size is the source's, so each tile index here
		// names the same tile in the source.
		final ImageLayout		        layout = new ImageLayout(m_Image.getMinX(), m_Image.getMinY(), m_Image.getWidth(), m_Image.getHeight(), 
			                                   0, 0, m_Image.getTileWidth(), m_Image.getTileHeight(), sm, cm);
		
		setImageLayout(layout);
	}
	
	public Raster getTile(final int tileX, final int tileY) {
		final Raster        sourceTile = m_Image.getTile(tileX, tileY);
   	final int  	       tileStartX = tileX * getTileWidth();
   	final int  	       tileStartY = tileY * getTileHeight();
   	final Point  	       offset = new Point (tileStartX, tileStartY);
   	final WritableRaster raster = Raster.createWritableRaster(getSampleModel(), offset);
   	final int[]          data = null;
   	
   	// copy the source bands
   	for (int b = 0; b < sourceTile.getNumBands(); ++b) {
   		raster.setSamples(tileStartX, tileStartY, m_Image.getTileWidth(), m_Image.getTileHeight(), b, 
   		                  sourceTile.getSamples(sourceTile.getMinX(), sourceTile.getMinY(), m_Image.getTileWidth(), m_Image.getTileHeight(), b, data));
   	}
   	
   	// fill the alpha band with the transparency value
   	for (int x = 0; x < m_Image.getTileWidth(); ++x) {
   		for (int y = 0; y < m_Image.getTileHeight(); ++y) {
            // Band 3 is written after the band copy, so it holds the transparency value even where
            // the source had a fourth band. A byte of -1 is stored as 255.
            raster.setSample(tileStartX + x, tileStartY + y, 3, m_TransValue);
         }
      }
 		
   	return raster;
	}
}
