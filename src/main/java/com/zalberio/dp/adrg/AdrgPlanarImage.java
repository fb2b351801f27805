/*
 * Presents an AdrgImageReader as a JAI PlanarImage whose layout matches the reader's image size,
 * tile size and image type, and fetches each tile on demand from the reader.
 */
package com.zalberio.dp.adrg;

import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

/**
 * The planar image interface to Adrg tiled images
 */
public class AdrgPlanarImage extends PlanarImage {

    private AdrgImageReader  m_imageReader;

    public AdrgPlanarImage(AdrgImageReader imageReader) {
        m_imageReader = imageReader;

        // Takes the reader's single image type for the layout's sample and colour models.
        ImageTypeSpecifier its = (ImageTypeSpecifier) imageReader.getImageTypes().next();

        setImageLayout(new ImageLayout(0, 0, imageReader.getDimension().width, imageReader.getDimension().height,
                0, 0,
                imageReader.getTileWidth(), imageReader.getTileHeight(),
                its.getSampleModel(), its.getColorModel()));

    }

    /**
     * PlanarImage.getTile declares no checked exceptions, so read failures are rethrown unchecked.
     */
    public Raster getTile(int tileX, int tileY) {
        try {
            return m_imageReader.readTileRaster(0, tileX, tileY);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Closes the reader this image received at construction before the JAI cleanup.
     */
    public synchronized void dispose() {
        m_imageReader.dispose();
        super.dispose();
    }
}
