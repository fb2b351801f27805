/*
 * Stand-in for JAI's javax.media.jai.RenderedOp (the JAI jar is not on Maven Central): a small
 * replacement, the result of a JAI.create operation of this stand-in, computed at once and held as
 * one java.awt.image.Raster (one tile) with its ColorModel.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.Raster;

/** The image an operation produced: one tile over the result's bounds. */
public class RenderedOp extends PlanarImage {

  private Raster m_raster;

  RenderedOp(Raster raster, ColorModel colorModel) {
    m_raster = raster;
    setImageLayout(new ImageLayout(raster.getMinX(), raster.getMinY(), raster.getWidth(),
        raster.getHeight(), raster.getMinX(), raster.getMinY(), raster.getWidth(),
        raster.getHeight(), raster.getSampleModel(), colorModel));
  }

  public Raster getTile(int tileX, int tileY) {
    return (tileX == 0 && tileY == 0) ? m_raster : null;
  }

  Raster getRaster() {
    return m_raster;
  }
}
