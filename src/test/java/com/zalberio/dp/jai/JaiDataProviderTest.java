package com.zalberio.dp.jai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plain images: table info and drawing a view, directly and through a raster .TAB.
 */
public class JaiDataProviderTest {

  public static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;

  @TempDir
  File dir;

  /** A 40x40 image of four 20x20 blocks: red, green above blue, yellow. */
  public static BufferedImage blocks() {
    BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    int[] colors = {RED, GREEN, BLUE, YELLOW};
    for (int i = 0; i < 4; i++) {
      g.setColor(new Color(colors[i]));
      g.fillRect(i % 2 * 20, i / 2 * 20, 20, 20);
    }
    g.dispose();
    return img;
  }

  /** blocks.png and a raster .TAB, blocks.tab, that puts it over x 10..14, y 16..20. */
  public static void blocksTab(File dir) throws Exception {
    ImageIO.write(blocks(), "png", new File(dir, "blocks.png"));
    Files.write(new File(dir, "blocks.tab").toPath(), Arrays.asList("!table", "!version 300",
        "!charset WindowsLatin1", "", "Definition Table", "  File \"blocks.png\"", "  Type \"RASTER\"",
        "  (10,20) (0,0) Label \"Pt 1\",", "  (14,20) (40,0) Label \"Pt 2\",", "  (10,16) (0,40) Label \"Pt 3\"",
        "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
  }

  /** The CoordSys whose coordinates are the pixels of a w x h view of the map window. */
  public static CoordSys pixelCoordSys(CoordSys cs, DoubleRect window, int w, int h) {
    double sx = w / window.width(), sy = h / window.height();
    return new CoordSys(cs, new AffineTransform(sx, -window.xmin * sx, -sy, window.ymax * sy));
  }

  /** What the set's raster feature draws into a w x h image. */
  public static BufferedImage draw(FeatureSet fs, int w, int h) throws Exception {
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    MIRaster raster = fs.getNextFeature().getRaster();
    raster.draw(out);
    assertNull(fs.getNextFeature());
    return out;
  }

  /** The image's four blocks, each at the centre of one quadrant of the w x h view. */
  public static void assertQuadrants(BufferedImage out, int[] colors) {
    int w = out.getWidth(), h = out.getHeight();
    for (int i = 0; i < 4; i++) {
      assertEquals(Integer.toHexString(colors[i]),
                   Integer.toHexString(out.getRGB(w / 4 + i % 2 * w / 2, h / 4 + i / 2 * h / 2)), "quadrant " + i);
    }
  }

  /** The image covers x 10..14, y 16..20, a tenth of a degree per pixel. */
  RasterTableDescHelper helper(File png) {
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
    assertRect(new double[] {10, 16, 14, 20}, ti.getBounds());

    // the middle of the image, x 11..13, y 17..19, drawn 80x80
    DoubleRect window = new DoubleRect(11, 17, 13, 19);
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
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 80, 80);
    FeatureSet fs = dp.queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null);
    MIRaster raster = fs.getNextFeature().getRaster();
    assertRect(new double[] {0, 40, 39, 79}, raster.getBounds());
    BufferedImage out = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
    raster.draw(out);
    assertEquals(GREEN, out.getRGB(20, 60));
    assertEquals(0, out.getRGB(60, 60));
    assertEquals(0, out.getRGB(20, 20));

    window = new DoubleRect(15, 21, 16, 22);
    pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 80, 80);
    assertNull(dp.queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null).getNextFeature());
  }

  @Test
  void renditionMakesItsColourTransparentAndGray() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    RasterRendition rendition = RasterRendition.getDefaultRendition();
    rendition.setValue(RasterRendition.TRANSPARENCY_TOGGLE, true);
    rendition.setValue(RasterRendition.TRANSPARENCY, 0x00ff00); // green, as BGR
    rendition.setValue(RasterRendition.GRAYSCALE, true);
    RasterTableDescHelper tdh = helper(png);
    tdh.setRasterRendition(rendition);
    DoubleRect window = new DoubleRect(10, 16, 14, 20);
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, window, 40, 40);
    BufferedImage out = draw(new JaiDataProvider().queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40);
    assertQuadrants(out, new int[] {0xff4c4c4c, 0, 0xff1d1d1d, 0xffe2e2e2});
  }

  @Test
  void zoomedViewFromInsideAPixelKeepsThePixelsInPlace() throws Exception {
    File png = new File(dir, "blocks.png");
    ImageIO.write(blocks(), "png", png);
    // x 11.95..12.15 is pixels 19.5..21.5, 40 device pixels each: red to device 20, then green
    CoordSys pixels = pixelCoordSys(CoordSys.longLatWGS84, new DoubleRect(11.95, 19, 12.15, 19.2), 80, 80);
    BufferedImage out = draw(new JaiDataProvider().queryInRect(helper(png), null, pixels, new DoubleRect(0, 0, 80, 80), null), 80, 80);
    assertEquals(RED, out.getRGB(10, 40));
    assertEquals(GREEN, out.getRGB(30, 40));
  }

  public static void assertRect(double[] expected, DoubleRect r) {
    assertArrayEquals(expected, new double[] {r.xmin, r.ymin, r.xmax, r.ymax}, 1e-6);
  }
}
