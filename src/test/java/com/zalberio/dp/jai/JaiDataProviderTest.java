/*
 * Tests the JAI-based provider for plain images whose georeference comes from control points,
 * given either in a RasterTableDescHelper or in a raster .TAB. It also tests MiJaiRaster and
 * AlphaBandedPlanarImage directly. The public static helpers are shared with
 * GeoTIFFDataProviderTest. Most tests map a map window to device pixels with pixelCoordSys, call
 * queryInRect over the device rect, and draw the single raster feature into an ARGB image, where a
 * pixel left at 0 shows that no paint reached it. TiledImage is a tiled PlanarImage with known
 * samples and a disposed flag, used to check tile placement and that rasters leave their source
 * undisposed.
 */
package com.zalberio.dp.jai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plain images: table info and drawing a view, directly and through a raster .TAB.
 */
public class JaiDataProviderTest {

  /**
   * These carry opaque alpha, so they compare directly with getRGB on the drawn ARGB images.
   */
  public static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;

  /**
   * JUnit injects a new temporary directory for each test.
   */
  @TempDir
  File dir;

  /** A 40x40 image of four 20x20 blocks: red, green above blue, yellow. */
  public static BufferedImage blocks() {
    BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    int[] colors = {RED, GREEN, BLUE, YELLOW};
    for (int i = 0; i < 4; i++) {
      g.setColor(new Color(colors[i]));
      // i % 2 picks the column block and i / 2 the row block. For example, i = 1 fills green at
      // (20,0) and i = 2 fills blue at (0,20).
      g.fillRect(i % 2 * 20, i / 2 * 20, 20, 20);
    }
    g.dispose();
    return img;
  }

  /** blocks.png and a raster .TAB, blocks.tab, that puts it over x 10..14, y 16..20. */
  public static void blocksTab(File dir) throws Exception {
    ImageIO.write(blocks(), "png", new File(dir, "blocks.png"));
    // The control points put pixel (0,0) at (10,20), (40,0) at (14,20), and (0,40) at (10,16).
    // That is a tenth of a degree per pixel, with y falling down the image. The test that opens
    // this file expects the coordsys to read back as CoordSys.longLatWGS84.
    Files.write(new File(dir, "blocks.tab").toPath(), Arrays.asList("!table", "!version 300",
        "!charset WindowsLatin1", "", "Definition Table", "  File \"blocks.png\"", "  Type \"RASTER\"",
        "  (10,20) (0,0) Label \"Pt 1\",", "  (14,20) (40,0) Label \"Pt 2\",", "  (10,16) (0,40) Label \"Pt 3\"",
        "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
  }

  /** The CoordSys whose coordinates are the pixels of a w x h view of the map window. */
  public static CoordSys pixelCoordSys(CoordSys cs, DoubleRect window, int w, int h) {
    // These are device pixels per map unit on each axis. For example, an 80-wide view of x 11..13
    // gives 40.
    double sx = w / window.width(), sy = h / window.height();
    // Device x = sx * (x - xmin) and device y = sy * (ymax - y), so the window's top edge is
    // device row 0. For example, with window 11..13 x 17..19 in 80x80, y 19 maps to 0 and x 12
    // maps to 40.
    return new CoordSys(cs, new AffineTransform(sx, -window.xmin * sx, -sy, window.ymax * sy));
  }

  /** What the set's raster feature draws into a w x h image. */
  public static BufferedImage draw(FeatureSet fs, int w, int h) throws Exception {
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    // If the set is empty, getNextFeature returns null here and getRaster fails with a
    // NullPointerException.
    MIRaster raster = fs.getNextFeature().getRaster();
    raster.draw(out);
    // The set must hold exactly one feature.
    assertNull(fs.getNextFeature());
    return out;
  }

  /** The image's four blocks, each at the centre of one quadrant of the w x h view. */
  public static void assertQuadrants(BufferedImage out, int[] colors) {
    int w = out.getWidth(), h = out.getHeight();
    for (int i = 0; i < 4; i++) {
      // Samples (w/4 + (i%2) * w/2, h/4 + (i/2) * h/2), which for 80x80 and i = 3 is (60,60). The
      // colours are compared as hex strings so that a failure reads plainly.
      assertEquals(Integer.toHexString(colors[i]),
                   Integer.toHexString(out.getRGB(w / 4 + i % 2 * w / 2, h / 4 + i / 2 * h / 2)), "quadrant " + i);
    }
  }

  /** The image covers x 10..14, y 16..20, a tenth of a degree per pixel. */
  RasterTableDescHelper helper(File png) {
    // The map points (x,y) and pixel points (column,row) pair up in order, like the control points
    // in blocksTab.
    return new RasterTableDescHelper(null, png.toURI().toString(), CoordSys.longLatWGS84, null,
        new double[] {10, 20, 14, 20, 10, 16}, new double[] {0, 0, 40, 0, 0, 40}, 3, true);
  }

  @Test
  void plainImageTableInfoAndView() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    DataProvider dp = new JaiDataProvider();
    RasterTableDescHelper tdh = helper(png);

    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals("blocks", ti.getName());
    assertEquals(40, ti.getRasterDimension().width);
    assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
    // The bounds come from the control points: 40 pixels at 0.1 degree span 10..14 by 16..20.
    assertRect(new double[] {10, 16, 14, 20}, ti.getBounds());

    // the middle of the image, x 11..13, y 17..19, drawn 80x80
    DoubleRect window = new DoubleRect(11, 17, 13, 19);
    // 2 degrees is 20 pixels, drawn at 80 device pixels, so each image pixel is 4x4 device pixels
    // and the image centre is at (40,40).
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 80, 80);
    assertQuadrants(draw(dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 80, 80), null), 80, 80),
                    new int[] {RED, GREEN, BLUE, YELLOW});
  }

  @Test
  void plainImageThroughRasterTab() throws Exception {
    blocksTab(dir);
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("blocks");

    TableInfo ti = dp.getTableInfo(tdh);
    assertTrue(ti.hasRaster());
    assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
    assertRect(new double[] {10, 16, 14, 20}, ti.getBounds());

    // the left half, x 10..12, y 16..20, drawn 40x80
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, new DoubleRect(10, 16, 12, 20), 40, 80);
    // The left half is 20 by 40 pixels in a 40x80 view, so each pixel is 2x2 device pixels: red on
    // top, blue below.
    BufferedImage out = draw(dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 80), null), 40, 80);
    assertEquals(RED, out.getRGB(20, 20));
    assertEquals(BLUE, out.getRGB(20, 60));
  }

  @Test
  void viewPastTheImageEdgeDrawsOnlyTheImage() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    DataProvider dp = new JaiDataProvider();
    // x 12..16, y 18..22: only the green block is on the image, in the view's lower left quarter
    DoubleRect window = new DoubleRect(12, 18, 16, 22);
    // At 20 device pixels per degree, image x 12..14 becomes device 0..40 and image y 18..16
    // becomes device 40..80.
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 80, 80);
    FeatureSet fs = dp.queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null);
    MIRaster raster = fs.getNextFeature().getRaster();
    // The raster bounds are the covered device rect with inclusive ends, so 40 pixels span 0..39
    // and 40..79.
    assertRect(new double[] {0, 40, 39, 79}, raster.getBounds());
    BufferedImage out = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
    raster.draw(out);
    assertEquals(GREEN, out.getRGB(20, 60));
    // Past the image's edges nothing is painted.
    assertEquals(0, out.getRGB(60, 60));
    assertEquals(0, out.getRGB(20, 20));

    // This window, x 15..16 and y 21..22, lies wholly outside the image's x 10..14 and y 16..20.
    window = new DoubleRect(15, 21, 16, 22);
    pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 80, 80);
    // With no overlap the set has no feature at all, not an empty raster.
    assertNull(dp.queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null).getNextFeature());
  }

  @Test
  void renditionMakesItsColourTransparentAndGray() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    RasterRendition rendition = RasterRendition.getDefaultRendition();
    rendition.setValue(RasterRendition.TRANSPARENCY_TOGGLE, true);
    // 0x00ff00 reads as green whether taken as RGB or BGR.
    rendition.setValue(RasterRendition.TRANSPARENCY, 0x00ff00); // green, as BGR
    rendition.setValue(RasterRendition.GRAYSCALE, true);
    RasterTableDescHelper tdh = helper(png);
    tdh.setRasterRendition(rendition);
    DoubleRect window = new DoubleRect(10, 16, 14, 20);
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 40, 40);
    BufferedImage out = draw(new JaiDataProvider().queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40);
    // Green becomes fully transparent 0. The grays match luma weights of 0.299, 0.587 and 0.114:
    // red gives 0.299 * 255 = 76 = 0x4c, blue gives 29 = 0x1d, and yellow gives 76 + 150 = 226 =
    // 0xe2.
    assertQuadrants(out, new int[] {0xff4c4c4c, 0, 0xff1d1d1d, 0xffe2e2e2});
  }

  @Test
  void zoomedViewFromInsideAPixelKeepsThePixelsInPlace() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    // x 11.95..12.15 is pixels 19.5..21.5, 40 device pixels each: red to device 20, then green
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, new DoubleRect(11.95, 19, 12.15, 19.2), 80, 80);
    // The window is 0.2 degrees over 80 device pixels, which makes 40 device pixels per image
    // pixel.
    BufferedImage out = draw(new JaiDataProvider().queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null), 80, 80);
    // Device 10 lies in image pixel 19, which is red, and device 30 lies in pixel 20, which is
    // green. The view's fractional start of 19.5 is kept, not rounded.
    assertEquals(RED, out.getRGB(10, 40));
    assertEquals(GREEN, out.getRGB(30, 40));
  }

  @Test
  void oneProviderDrawsEachFile() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    // an 80x80 blue image, in a name with a space and an image type read outside JAI
    BufferedImage blue = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
    // The bmp is drawn solid blue so that every quadrant of its view must be blue.
    Graphics2D g = blue.createGraphics();
    g.setColor(Color.BLUE);
    g.fillRect(0, 0, 80, 80);
    g.dispose();
    File bmp = new File(dir, "all blue.bmp");
    ImageIO.write(blue, "bmp", bmp);
    DataProvider dp = new JaiDataProvider();
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, new DoubleRect(10, 16, 14, 20), 40, 40);
    // The PNG is drawn first, so the BMP's size and colours must then come from its own file and
    // not from anything the provider kept for the PNG.
    draw(dp.queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40);

    // The control pixels span 80, matching the bmp, so it covers the same x 10..14, y 16..20 as
    // the PNG.
    RasterTableDescHelper tdh = new RasterTableDescHelper(null, bmp.toURI().toString(), CoordSys.longLatWGS84, null,
        new double[] {10, 20, 14, 20, 10, 16}, new double[] {0, 0, 80, 0, 0, 80}, 3, true);
    assertEquals(80, ((RasterTableInfo) dp.getTableInfo(tdh)).getRasterDimension().width);
    assertQuadrants(draw(dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40),
                    new int[] {BLUE, BLUE, BLUE, BLUE});
  }

  @Test
  void viewFromLeftOfTheImageDrawsItOffset() {
    // source x -20..20: the image's left half goes to the right half of the 80x80 destination
    BufferedImage out = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
    // The arguments are the image, the source rect in image pixels, the inclusive device rect and
    // no rendition. A source 40 wide over 80 device pixels is 2 device pixels per source pixel, so
    // image x 0 lands at device 40.
    new MiJaiRaster(blocks(), new DoubleRect(-20, 0, 20, 40), new DoubleRect(0, 0, 79, 79), null).draw(out);
    // Device 20 is source x -10, which is left of the image, so it stays 0.
    assertEquals(0, out.getRGB(20, 20));
    assertEquals(RED, out.getRGB(60, 20));
    assertEquals(BLUE, out.getRGB(60, 60));
  }

  /** An 8x8 three-band image in four 4x4 tiles; band b of pixel (x,y) is 10x + y + b. */
  static class TiledImage extends PlanarImage {
    /**
     * Set by dispose(), so tests can see whether something disposed the image.
     */
    boolean disposed;

    TiledImage() {
      // The layout is origin 0,0, size 8x8, tile grid offset 0,0, tiles of 4x4, a banded 3-band
      // byte sample model, and no colour model.
      setImageLayout(new ImageLayout(0, 0, 8, 8, 0, 0, 4, 4, new BandedSampleModel(DataBuffer.TYPE_BYTE, 4, 4, 3), null));
    }

    public Raster getTile(int tx, int ty) {
      // The raster's origin is at the tile's place in the image, so setSample takes image
      // coordinates.
      WritableRaster r = Raster.createWritableRaster(getSampleModel(), new Point(tx * 4, ty * 4));
      for (int y = ty * 4; y < ty * 4 + 4; y++) {
        for (int x = tx * 4; x < tx * 4 + 4; x++) {
          for (int b = 0; b < 3; b++) {
            // The largest sample is 10 * 7 + 7 + 2 = 79, which fits in a byte.
            r.setSample(x, y, b, 10 * x + y + b);
          }
        }
      }
      return r;
    }

    public void dispose() {
      // Only records the call, so tests can check the flag.
      disposed = true;
    }
  }

  @Test
  void alphaBandedTileKeepsItsPlace() {
    // Wraps the tiled image with a constant alpha of 200 and fetches tile (1,1).
    Raster tile = new AlphaBandedPlanarImage(new TiledImage(), (byte) 200).getTile(1, 1);
    // The tile keeps its image position, 4..8 on both axes, rather than starting at 0.
    assertEquals(new Rectangle(4, 4, 4, 4), tile.getBounds());
    // The source bands are passed through: band 2 of (5,6) is 50 + 6 + 2 = 58.
    assertEquals(10 * 5 + 6 + 2, tile.getSample(5, 6, 2));
    // The added fourth band holds the constant alpha.
    assertEquals(200, tile.getSample(7, 7, 3));
  }

  @Test
  void rastersLeaveTheSourceImage() throws Exception {
    TiledImage img = new TiledImage();
    // cropping a source wholly off the image fails
    MiJaiRaster off = new MiJaiRaster(img, new DoubleRect(20, 20, 30, 30), new DoubleRect(0, 0, 9, 9), null);
    // The source rect 20..30 lies outside the 8x8 image, so drawing throws.
    assertThrows(RuntimeException.class, () -> off.draw(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)));
    // Even when drawing fails, the raster must not dispose the image it was given.
    assertFalse(img.disposed);
    // a raster of the provider leaves its cached image to the next rasters
    JaiDataProvider dp = new JaiDataProvider() {
      public RenderedImage loadImage(URL url) {
        return img;
      }
    };
    // Source 0..8 is the whole image, drawn to device 0..7. The raster is disposed at once.
    dp.getRaster(helper(new File(dir, "cached.png")), new DoubleRect(0, 0, 8, 8), new DoubleRect(0, 0, 7, 7), null).dispose();
    // Disposing the raster must leave the provider's image usable for later rasters.
    assertFalse(img.disposed);
  }

  public static void assertRect(double[] expected, DoubleRect r) {
    // The 1e-6 tolerance absorbs rounding in bounds derived from control points or GeoTIFF fields.
    assertArrayEquals(expected, new double[] {r.xmin, r.ymin, r.xmax, r.ymax}, 1e-6);
  }
}
