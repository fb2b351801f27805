/*
 * Stand-in for JAI's javax.media.jai.JAI (the JAI jar is not on Maven Central): a small
 * replacement doing, with java.awt.image and ImageIO, only the operations the code calls:
 * FileLoad, URL, Crop, Scale (nearest or bilinear), translate and BandCombine. Names are matched
 * case-insensitively; each result is computed at once. A translate by a fraction moves by the
 * rounded amount.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/** Entry point of the image operations. */
public final class JAI {

  private JAI() {
  }

  /** Crop, Scale or BandCombine over the block's first source. */
  public static RenderedOp create(String name, ParameterBlock pb) {
    RenderedImage src = pb.getRenderedSource(0);
    if ("Crop".equalsIgnoreCase(name)) {
      // This stub cuts a crop rectangle that reaches outside the source down to the source's
      // bounds, while JAI's Crop rejects such a rectangle with an IllegalArgumentException. The
      // float rectangle is first widened to the integer bounds enclosing it.
      Rectangle rect = new Rectangle2D.Float(pb.getFloatParameter(0), pb.getFloatParameter(1),
          pb.getFloatParameter(2), pb.getFloatParameter(3)).getBounds()
          .intersection(new Rectangle(src.getMinX(), src.getMinY(), src.getWidth(), src.getHeight()));
      return new RenderedOp(src.getData(rect), src.getColorModel());
    }
    if ("Scale".equalsIgnoreCase(name)) {
      Interpolation interp = pb.getNumParameters() > 4 ? (Interpolation) pb.getObjectParameter(4) : null;
      return scale(src, pb.getFloatParameter(0), pb.getFloatParameter(1),
          pb.getNumParameters() > 2 ? pb.getFloatParameter(2) : 0f,
          pb.getNumParameters() > 3 ? pb.getFloatParameter(3) : 0f, interp);
    }
    if ("BandCombine".equalsIgnoreCase(name)) {
      return bandCombine(src, (double[][]) pb.getObjectParameter(0));
    }
    throw new IllegalArgumentException("Operation not supported: " + name);
  }

  /** FileLoad (a path) or URL (a java.net.URL): decodes the image with ImageIO. */
  public static RenderedOp create(String name, Object param) {
    BufferedImage img;
    try {
      if ("FileLoad".equalsIgnoreCase(name)) {
        img = ImageIO.read(new File((String) param));
      } else if ("URL".equalsIgnoreCase(name)) {
        img = ImageIO.read((URL) param);
      } else {
        throw new IllegalArgumentException("Operation not supported: " + name);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read image " + param, e);
    }
    if (img == null) {
      throw new IllegalArgumentException("No image reader for " + param);
    }
    return new RenderedOp(img.getRaster(), img.getColorModel());
  }

  /** scale (x and y factors, nearest neighbour) or translate (x and y offsets). */
  public static RenderedOp create(String name, RenderedImage src, Object p1, Object p2) {
    float a = ((Number) p1).floatValue();
    float b = ((Number) p2).floatValue();
    if ("scale".equalsIgnoreCase(name)) {
      return scale(src, a, b, 0f, 0f, null);
    }
    if ("translate".equalsIgnoreCase(name)) {
      Raster r = rasterOf(src);
      return new RenderedOp(r.createTranslatedChild(r.getMinX() + Math.round(a),
          r.getMinY() + Math.round(b)), src.getColorModel());
    }
    throw new IllegalArgumentException("Operation not supported: " + name);
  }

  private static Raster rasterOf(RenderedImage src) {
    return src instanceof RenderedOp ? ((RenderedOp) src).getRaster() : src.getData();
  }

  /**
   * Pixel (x,y) of the result shows the source at ((x+0.5-tx)/sx, (y+0.5-ty)/sy); the result holds
   * the pixels whose centres lie within the source's bounds scaled and moved the same way.
   */
  private static RenderedOp scale(RenderedImage src, float sx, float sy, float tx, float ty,
                                  Interpolation interp) {
    Raster in = rasterOf(src);
    ColorModel cm = src.getColorModel();
    boolean nearest = interp == null || interp.isNearest();
    if (!nearest && cm instanceof IndexColorModel) {
      // interpolate colours, not palette indices
      BufferedImage rgb = ((IndexColorModel) cm).convertToIntDiscrete(in.createTranslatedChild(0, 0), true);
      in = rgb.getRaster().createTranslatedChild(in.getMinX(), in.getMinY());
      cm = rgb.getColorModel();
    }
    int x0 = in.getMinX(), y0 = in.getMinY(), w = in.getWidth(), h = in.getHeight();
    int dx0 = (int) Math.ceil(x0 * (double) sx + tx - 0.5);
    int dy0 = (int) Math.ceil(y0 * (double) sy + ty - 0.5);
    int dw = (int) Math.ceil((x0 + w) * (double) sx + tx - 0.5) - dx0;
    int dh = (int) Math.ceil((y0 + h) * (double) sy + ty - 0.5) - dy0;
    WritableRaster out = Raster.createWritableRaster(
        in.getSampleModel().createCompatibleSampleModel(dw, dh), new Point(dx0, dy0));
    if (nearest) {
      int[] xs = new int[dw];
      for (int i = 0; i < dw; i++) {
        xs[i] = clamp((int) Math.floor((dx0 + i + 0.5 - tx) / sx), x0, x0 + w - 1);
      }
      Object pixel = null;
      for (int j = 0; j < dh; j++) {
        int ys = clamp((int) Math.floor((dy0 + j + 0.5 - ty) / sy), y0, y0 + h - 1);
        for (int i = 0; i < dw; i++) {
          pixel = in.getDataElements(xs[i], ys, pixel);
          out.setDataElements(dx0 + i, dy0 + j, pixel);
        }
      }
    } else {
      int type = in.getSampleModel().getDataType();
      boolean real = type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE;
      for (int j = 0; j < dh; j++) {
        double fy = (dy0 + j + 0.5 - ty) / sy - 0.5;
        int ya = (int) Math.floor(fy);
        double ay = fy - ya;
        int yA = clamp(ya, y0, y0 + h - 1), yB = clamp(ya + 1, y0, y0 + h - 1);
        for (int i = 0; i < dw; i++) {
          double fx = (dx0 + i + 0.5 - tx) / sx - 0.5;
          int xa = (int) Math.floor(fx);
          double ax = fx - xa;
          int xA = clamp(xa, x0, x0 + w - 1), xB = clamp(xa + 1, x0, x0 + w - 1);
          for (int b = 0; b < in.getNumBands(); b++) {
            double v = (1 - ay) * ((1 - ax) * in.getSampleDouble(xA, yA, b) + ax * in.getSampleDouble(xB, yA, b))
                + ay * ((1 - ax) * in.getSampleDouble(xA, yB, b) + ax * in.getSampleDouble(xB, yB, b));
            if (real) {
              out.setSample(dx0 + i, dy0 + j, b, v);
            } else {
              out.setSample(dx0 + i, dy0 + j, b, (int) Math.round(v));
            }
          }
        }
      }
    }
    return new RenderedOp(out, cm);
  }

  /** Each result band is a row of the matrix: its weights of the source bands plus a constant. */
  private static RenderedOp bandCombine(RenderedImage src, double[][] matrix) {
    Raster in = rasterOf(src);
    int type = in.getSampleModel().getDataType();
    if (type != DataBuffer.TYPE_BYTE && type != DataBuffer.TYPE_USHORT) {
      type = DataBuffer.TYPE_INT;
    }
    double max = type == DataBuffer.TYPE_BYTE ? 255 : type == DataBuffer.TYPE_USHORT ? 65535 : Integer.MAX_VALUE;
    int nb = in.getNumBands();
    WritableRaster out = Raster.createBandedRaster(type, in.getWidth(), in.getHeight(), matrix.length,
        new Point(in.getMinX(), in.getMinY()));
    double[] px = new double[nb];
    for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
      for (int x = in.getMinX(); x < in.getMinX() + in.getWidth(); x++) {
        in.getPixel(x, y, px);
        for (int r = 0; r < matrix.length; r++) {
          double v = matrix[r][nb];
          for (int k = 0; k < nb; k++) {
            v += matrix[r][k] * px[k];
          }
          out.setSample(x, y, r, (int) Math.round(Math.max(0, Math.min(max, v))));
        }
      }
    }
    ColorModel cm = null;
    if (matrix.length == 1 || matrix.length == 3) {
      ColorSpace cs = ColorSpace.getInstance(matrix.length == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
      cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, type);
    }
    return new RenderedOp(out, cm);
  }

  private static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }
}
