/*
 * Keeps only a window in pixel corners: drawing and disposal do nothing, and the two bounds
 * methods report that window, one as a DoubleRect and one as a Rectangle2D.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A raster over a window that holds no pixels: it draws nothing.
 */
public class EmptyMIRaster implements MIRaster {

  private DoubleRect m_bounds;

  public EmptyMIRaster(int x1, int y1, int x2, int y2) {
    m_bounds = new DoubleRect(x1, y1, x2, y2);
  }

  public void draw(BufferedImage image) {
  }

  public void draw(Graphics2D graphics) {
  }

  public Rectangle2D getDestinationBounds() {
    // A new rectangle on each call, built from the window's minimum corner and its width() and
    // height().
    return new Rectangle2D.Double(m_bounds.xmin, m_bounds.ymin, m_bounds.width(), m_bounds.height());
  }

  public DoubleRect getBounds() {
    // Returns the held rectangle itself, so a caller that changes it changes this raster's bounds.
    return m_bounds;
  }

  public void dispose() {
  }
}
