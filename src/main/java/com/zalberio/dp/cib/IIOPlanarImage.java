/*
 * Adapts a javax.imageio ImageReader into a JAI PlanarImage for image index 0. The constructor
 * copies the reader's size, tile size and first image type into the layout. getTile then reads
 * each tile on demand from the reader, and dispose releases the reader together with the image.
 */
package com.zalberio.dp.cib;

import java.awt.image.Raster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

/**
 * Permits a ImageReader to be used as the data source for a JAI Image.
 */

public class IIOPlanarImage extends PlanarImage
{
    /**
     * dispose also disposes this reader, so it is unusable once the image is disposed.
     */
    private ImageReader m_imageReader;

    public IIOPlanarImage(ImageReader imageReader) throws IOException
    {
        m_imageReader = imageReader;
        Iterator types = imageReader.getImageTypes(0);
        // Only the first type reported is used; an empty iterator throws NoSuchElementException.
        ImageTypeSpecifier spec = (ImageTypeSpecifier)types.next();
        // A zero origin and zero tile grid offsets make JAI tile indices equal to the reader's
        // tile indices.
        ImageLayout imageLayout = new ImageLayout(
                                    0/*ulx*/, 0/*uly*/,
                                    imageReader.getWidth(0), //width
                                    imageReader.getHeight(0), //height
                                    0/*tileGridXOffset*/, 0/*tileGridYOffset*/,
                                    imageReader.getTileWidth(0), //tileWidth
                                    imageReader.getTileHeight(0), //tileHeight
                                    spec.getSampleModel(), //SampleModel
                                    spec.getColorModel() //ColorModel
                                    );
        setImageLayout(imageLayout);
    }

    public Raster getTile(int tileX, int tileY)
    {
        try
        {
            // Each call reads from the reader again; no tile is cached here.
            return m_imageReader.readTileRaster(0, tileX, tileY);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);// getTile cannot throw checked exceptions.
        }
    }

    public synchronized void dispose()
    {
        m_imageReader.dispose();
        super.dispose();
    }
}
