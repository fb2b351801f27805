package com.zalberio.dp.jai;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.RenderedOp;

/**
 * Draws an image that is already scaled and placed in destination coordinates, as it is.
 */
public class MIRenderedImageRaster implements MIRaster {

  /** the image, positioned at its destination */
  private RenderedOp m_image;

  /** the destination rectangle the image covers */
  private DoubleRect m_bounds;

  public MIRenderedImageRaster(RenderedOp image, DoubleRect bounds) {
    m_image = image;
    m_bounds = bounds;
  }

  public void draw(BufferedImage bufferedImage) {
    Graphics2D g = bufferedImage.createGraphics();
    try {
      draw(g);
    } finally {
      g.dispose();
    }
  }

  public void draw(Graphics2D graph) {
    graph.drawRenderedImage(m_image, new AffineTransform());
  }

  public Rectangle2D getDestinationBounds() {
    return new Rectangle2D.Double(m_bounds.xmin, m_bounds.ymin, m_bounds.width(), m_bounds.height());
  }

  public DoubleRect getBounds() {
    return m_bounds;
  }

  public void dispose() {
    if (m_image != null) {
      m_image.dispose();
    }
    m_image = null;
  }
}
