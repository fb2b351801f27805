/*
 * Turns a raster rendition into per-pixel edits. applyRasterRendition reads each setting with a
 * default and returns the input when all are neutral. Otherwise it copies the pixels into an ARGB
 * image, recolouring each channel through adjust and scaling its alpha. An image whose origin is
 * not 0,0 is translated back to that origin with JAI.
 */
package com.zalberio.graphics.image;

import com.zalberio.graphics.RasterRendition;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.JAI;

/**
 * Image processing for raster renditions.
 */
public final class JaiUtils {

  private JaiUtils() {
  }

  /**
   * Applies the rendition's transparent colour, brightness, contrast, grayscale and translucency
   * (in that order) to a copy of the image. An image whose rendition leaves it as it is comes
   * back unchanged.
   */
  public static RenderedImage applyRasterRendition(RenderedImage image, RasterRendition rendition) {
    if (rendition == null) {
      return image;
    }
    int brightness = intValue(rendition, RasterRendition.BRIGHTNESS, 50);
    int contrast = intValue(rendition, RasterRendition.CONTRAST, 50);
    boolean gray = Boolean.TRUE.equals(rendition.getValue(RasterRendition.GRAYSCALE));
    // Transparency needs both the toggle and a colour value; a toggle with no colour counts as
    // off.
    boolean transparent = Boolean.TRUE.equals(rendition.getValue(RasterRendition.TRANSPARENCY_TOGGLE))
        && rendition.getValue(RasterRendition.TRANSPARENCY) != null;
    int translucency = intValue(rendition, RasterRendition.TRANSLUCENCY, 0);
    if (brightness == 50 && contrast == 50 && !gray && !transparent && translucency == 0) {
      return image;
    }
    // the transparent colour is stored as 0xBBGGRR
    int bgr = intValue(rendition, RasterRendition.TRANSPARENCY, 0);
    // Swaps the red and blue bytes to get 0xRRGGBB for comparison with the low 24 bits of getRGB:
    // 0x0000FF becomes 0xFF0000.
    int transparentRgb = ((bgr & 0xff) << 16) | (bgr & 0xff00) | ((bgr >> 16) & 0xff);
    // Brightness 50 gives offset 0, 100 gives +255 and 0 gives -255. Contrast 50 gives factor 1,
    // and 100 doubles each channel's distance from mid-grey.
    double offset = (brightness - 50) * 255 / 50.0;
    double factor = contrast / 50.0;
    int alphaScale = 100 - translucency;

    int w = image.getWidth();
    int h = image.getHeight();
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    ColorModel cm = image.getColorModel();
    Raster data = image.getData();
    WritableRaster copy = data.createCompatibleWritableRaster(w, h);
    // createCompatibleWritableRaster starts at 0,0, and the shift by -minX, -minY moves the data
    // there, which the BufferedImage constructor requires.
    copy.setRect(-data.getMinX(), -data.getMinY(), data);
    BufferedImage in = new BufferedImage(cm, copy, cm.isAlphaPremultiplied(), null);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int argb = in.getRGB(x, y);
        int a = argb >>> 24;
        if (transparent && (argb & 0xffffff) == transparentRgb) {
          a = 0;
        }
        int r = adjust((argb >> 16) & 0xff, offset, factor);
        int g = adjust((argb >> 8) & 0xff, offset, factor);
        int b = adjust(argb & 0xff, offset, factor);
        if (gray) {
          r = g = b = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        }
        // Translucency 25 keeps 75 percent of alpha: 255 * 75 / 100 = 191 with integer division.
        a = a * alphaScale / 100;
        out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
      }
    }
    // keep the image's position
    if (image.getMinX() == 0 && image.getMinY() == 0) {
      return out;
    }
    return JAI.create("translate", out, Float.valueOf(image.getMinX()), Float.valueOf(image.getMinY()));
  }

  private static int adjust(int v, double offset, double factor) {
    // Scales around mid-grey 127.5, then shifts and clamps: v 200, factor 2, offset 0 gives 272.5,
    // clamped to 255.
    double d = (v - 127.5) * factor + 127.5 + offset;
    return d < 0 ? 0 : (d > 255 ? 255 : (int) Math.round(d));
  }

  private static int intValue(RasterRendition rendition, String key, int dflt) {
    Object v = rendition.getValue(key);
    return v instanceof Number ? ((Number) v).intValue() : dflt;
  }
}
