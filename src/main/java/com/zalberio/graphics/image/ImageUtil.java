package com.zalberio.graphics.image;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes images through ImageIO.
 */
public final class ImageUtil {

  private ImageUtil() {
  }

  /**
   * Decodes the first image of the stream with the ImageIO reader registered for the suffix.
   */
  public static RenderedImage getImageBySuffix(InputStream in, String suffix) throws IOException {
    Iterator readers = ImageIO.getImageReadersBySuffix(suffix);
    if (!readers.hasNext()) {
      throw new IOException("No image reader for suffix " + suffix);
    }
    ImageReader reader = (ImageReader) readers.next();
    ImageInputStream iis = ImageIO.createImageInputStream(in);
    try {
      reader.setInput(iis);
      return reader.read(0);
    } finally {
      reader.dispose();
      iis.close();
    }
  }

  /**
   * Encodes the image onto the stream in the format of the MIME type, e.g. "image/png".
   */
  public static void toStreamAsMime(OutputStream out, RenderedImage image, String mime) throws IOException {
    Iterator writers = ImageIO.getImageWritersByMIMEType(mime);
    if (!writers.hasNext()) {
      throw new IOException("No image writer for " + mime);
    }
    ImageWriter writer = (ImageWriter) writers.next();
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try {
      writer.setOutput(ios);
      writer.write(image);
    } finally {
      writer.dispose();
      ios.close();
    }
  }

  /**
   * The image a URI names: a data: URI ("data:image/png;base64,...") carries it inline, any
   * other URI is read as a URL.
   */
  public static BufferedImage getImage(URI uri) throws IOException {
    if (!"data".equalsIgnoreCase(uri.getScheme())) {
      return ImageIO.read(uri.toURL());
    }
    String ssp = uri.getRawSchemeSpecificPart();
    int comma = ssp.indexOf(',');
    String header = ssp.substring(0, comma);
    String data = ssp.substring(comma + 1);
    byte[] bytes = header.endsWith(";base64")
        ? Base64.getDecoder().decode(data)
        : URLDecoder.decode(data, "ISO-8859-1").getBytes("ISO-8859-1");
    return ImageIO.read(new ByteArrayInputStream(bytes));
  }
}
