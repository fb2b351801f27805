/*
 * Shows that RenderedImageDataProvider draws an in-memory BufferedImage as a georeferenced layer.
 * layer() ties the image to coordinates by three control points, and the test draws part of it
 * through a pixel coordinate system and checks two colours.
 */
package com.zalberio.dp.renderedimage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.jai.JaiDataProviderTest;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * An in-memory image as a layer.
 */
public class RenderedImageDataProviderTest {

  /** The image over x 10..14, y 16..20. */
  public static RenderedImageTableDescHelper layer(BufferedImage image) throws Exception {
    // The points map (10,20), (14,20) and (10,16) to pixels (0,0), (40,0) and (0,40), so 10 pixels
    // span a degree and pixel y grows southward.
    return new RenderedImageTableDescHelper("layer1", CoordSys.longLatWGS84, image,
        new DoublePoint[] {new DoublePoint(10, 20), new DoublePoint(14, 20), new DoublePoint(10, 16)},
        new DoublePoint[] {new DoublePoint(0, 0), new DoublePoint(40, 0), new DoublePoint(0, 40)});
  }

  @Test
  void inMemoryImageDrawsAsLayer() throws Exception {
    DataProvider dp = new RenderedImageDataProvider();
    RenderedImageTableDescHelper tdh = layer(JaiDataProviderTest.blocks());
    assertEquals("layer1", dp.getTableInfo(tdh).getName());
    // the bottom half of the image, x 10..14, y 16..18, drawn 80x40
    DoubleRect window = new DoubleRect(10, 16, 14, 18);
    CoordSys pixels = JaiDataProviderTest.pixelCoordSys(CoordSys.longLatWGS84, window, 80, 40);
    // The window's 4 by 2 degrees fill 80 by 40 device pixels, 20 a degree, so (20,20) falls at x
    // 11, y 17 and (60,20) at x 13, y 17.
    BufferedImage out = JaiDataProviderTest.draw(dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 80, 40), null), 80, 40);
    assertEquals(JaiDataProviderTest.BLUE, out.getRGB(20, 20));
    assertEquals(JaiDataProviderTest.YELLOW, out.getRGB(60, 20));
  }
}
