package com.zalberio.dp.jai;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.JaiUtils;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

/**
 * Draws the selected source area of an image after cropping it, applying the rendition and scaling
 * it onto the destination rectangle.
 */
public class MiJaiRaster implements MIRaster {

  //
  // Private attributes
  //

  /** rectangle defining source coordinates, used to crop the picture */
  private DoubleRect m_sourceRect;

  /** rectangle defining canvas corrdinates, used to resize the picture */
  private DoubleRect m_destRect;

  /** raster rendition applied when drawing */
  private RasterRendition m_rasterRend;

  /** the Java Advanced Imaging renderedImage object that does the work */
  private RenderedImage  m_image;

  //
  // Constructors
  //

  /**
    Create the map raster
    @param image the source image
    @param sourceBounds rectangle defining which portion of the source image is needed
    @param destBounds rectangle defining the destination rectangle and scale factors
  */
  public MiJaiRaster( RenderedImage  image, DoubleRect sourceBounds,
                      DoubleRect destBounds, RasterRendition rendition)
  {
    m_sourceRect = sourceBounds;
    m_destRect   = destBounds;
    // A null rendition is replaced by a default one, so draw always has a rendition to apply.
    rendition = ( rendition ) == null ? new RasterRendition() : rendition;
    m_rasterRend = rendition;

    m_image      = image;
  }


  //
  // Methods
  //

  public void draw( BufferedImage bufferedImage)
  {
    // The graphics created here are disposed even if drawing throws.
    Graphics2D g = bufferedImage.createGraphics();
    try
    {
      draw( g);
    } finally
    {
      g.dispose();
    }
  }



  public void draw( Graphics2D graph)
  {
    RenderedImage ri     = m_image;
    try
    {
        // getBounds rounds outward to whole pixels, e.g. x 10.4 with width 5.2 becomes x 10 with
        // width 6.
        Rectangle2D bounds     = new Rectangle2D.Float((float)m_sourceRect.xmin, (float)m_sourceRect.ymin,
                                                       (float) m_sourceRect.width(), (float)m_sourceRect.height()).getBounds();
        Rectangle2D imageSize = new Rectangle( ri.getMinX(), ri.getMinY(), ri.getWidth(), ri.getHeight());
        // Clips the request to the image so the crop region stays inside the source.
        if (!imageSize.contains( bounds)) {
          bounds = bounds.createIntersection( imageSize);
        }
        ParameterBlock pb;


      //
      // first crop the image to the desired selection, due to JAI optimisations this shouldn't
      // cost anything here.
      //
      pb = new ParameterBlock();
      pb.addSource( ri);
      pb.add( (float) bounds.getX());
      pb.add( (float)bounds.getY());
      pb.add( (float)bounds.getWidth());
      pb.add( (float)bounds.getHeight());

      ri   =  JAI.create( "Crop", pb);

      // Now do the image processing stuff...
      ri = JaiUtils.applyRasterRendition(ri, m_rasterRend);


      // Uses the unrounded source size, and the destination gains one pixel. E.g. destination
      // width 99 over source width 50 gives 100/50 = 2.0.
      double xScale =  (m_destRect.width() + 1.0)/ m_sourceRect.width();
      double yScale = (m_destRect.height() + 1.0) / m_sourceRect.height();

      // Scale thingy - used by both image fills and resize
      pb     = new ParameterBlock();
      pb.addSource(ri);
      pb.add((float)xScale);
      pb.add((float)yScale);
      pb.add(0.0F);
      pb.add(0.0F);
      Object renderHint = graph.getRenderingHint( RenderingHints.KEY_RENDERING );
      // With a quality hint, bilinear interpolation is done here, and the hint drops to speed
      // during the draw so the result is not filtered again.
      if ( RenderingHints.VALUE_RENDER_QUALITY.equals( renderHint ) ) {
        pb.add( Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
        graph.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      } else {
        pb.add( Interpolation.getInstance(Interpolation.INTERP_NEAREST));
      }
      ri = JAI.create("Scale", pb);
      // Scale also scales the image origin, so the translation moves the scaled image's top-left
      // corner onto the destination corner, offset by where the clipped crop starts in the source.
      graph.drawRenderedImage( ri,  AffineTransform.getTranslateInstance( m_destRect.xmin + (bounds.getX() - m_sourceRect.xmin) * xScale - ri.getMinX(),
                                                                          m_destRect.ymin + (bounds.getY() - m_sourceRect.ymin) * yScale - ri.getMinY()));
      // Puts back the caller's hint if it was changed above.
      if (!renderHint.equals( graph.getRenderingHint( RenderingHints.KEY_RENDERING ))) {
        graph.setRenderingHint( RenderingHints.KEY_RENDERING, renderHint);
      }

    } catch (Exception e) {
      // draw declares no checked exceptions, so any failure is rethrown unchecked.
      throw new RuntimeException(e);
    } finally
    {
        // dispose of the last derived image; the source image is kept, also when cropping failed
        if (ri instanceof PlanarImage && ri != m_image) {
          ((PlanarImage) ri).dispose();
        }
    }
    return;
  }

  public Rectangle2D getDestinationBounds()
  {
    return new Rectangle2D.Double( m_destRect.xmin,  m_destRect.ymin,
                                    m_destRect.width(), m_destRect.height());
  }

  public DoubleRect getBounds()
  {
    return m_destRect;
  }

  /**
   * After this the raster holds no image, and draw fails with a RuntimeException.
   */
  public void dispose()
  {
    if (m_image instanceof PlanarImage) {
        ((PlanarImage) m_image).dispose();
      }
    m_image = null;
  }

}
