/*
 * Presents image 0 of a NitfImageReader as a JAI PlanarImage whose tiles are read on demand. The
 * layout takes image and tile sizes from the reader, and sample and color models from its first
 * image type.
 */
package com.zalberio.dp.nitf;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

public class NitfPlanarImage extends PlanarImage {
  private NitfImageReader m_imageReader;

  public NitfPlanarImage(NitfImageReader reader)
      throws IOException {
    m_imageReader = reader;

    ImageTypeSpecifier its = (ImageTypeSpecifier)reader.getImageTypes().next();
    ImageLayout layout = new ImageLayout(0, 0, reader.getWidth(0), reader.getHeight(0),
                                         0, 0, reader.getTileWidth(0), reader.getTileHeight(0),
                                         its.getSampleModel(), its.getColorModel());
    setImageLayout(layout);
  }

  /**
   * The tile's raster is moved to its place in the image; for example, tile (2,1) with 256 by 256
   * tiles starts at pixel (512,256).
   */
  public Raster getTile(int tileX, int tileY) {
    try {
      BufferedImage tile = m_imageReader.readTile(0, tileX, tileY);
      // a block not recorded has no tile
      return tile == null ? null : tile.getRaster()
          .createTranslatedChild(tileX * getTileWidth(), tileY * getTileHeight());
    }
    catch (IOException e) {
      // getTile cannot declare IOException, so read failures are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  public synchronized void dispose() {
    m_imageReader.dispose();
    super.dispose();
  }

}
