package com.zalberio.util;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Helpers for raster image files.
 */
public final class RasterUtil {

  private RasterUtil() {
  }

  /**
   * The size in pixels of the first image at the URL, read from its header by ImageIO.
   */
  public static Dimension getDimension(URL url) throws IOException {
    InputStream in = url.openStream();
    ImageInputStream iis = ImageIO.createImageInputStream(in);
    try {
      Iterator readers = ImageIO.getImageReaders(iis);
      if (!readers.hasNext()) {
        throw new IOException("No image reader for " + url);
      }
      ImageReader reader = (ImageReader) readers.next();
      try {
        reader.setInput(iis);
        return new Dimension(reader.getWidth(0), reader.getHeight(0));
      } finally {
        reader.dispose();
      }
    } finally {
      iis.close();
      in.close();
    }
  }
}
