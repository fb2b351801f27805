/*
 * Tests the MrSID data provider on 16x16 PNM images that carry a georef comment. It covers table
 * info, drawing RGB and 8- and 16-bit gray, keeping the last column when zoomed in, and opening
 * the file through a raster .TAB. pnm writes a P6 or P5 file from a pixel function. draw builds a
 * device CoordSys in which the image fills a size x size square and returns what the single raster
 * feature paints. Expected colours come from QUADRANTS through quadrant, except in the gray test,
 * which compares with what Java2D itself draws for the same samples.
 */
package com.zalberio.dp.mrsid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MrSIDDataProviderTest {

  /** RGB quadrant colours: top left, top right, bottom left, bottom right */
  static final int[] QUADRANTS = { 0xc81e0a, 0x0ac81e, 0x1e0ac8, 0x5a5a00 };

  static int quadrant(int x, int y) {
    // Rows 0..7 pick 0 and rows 8..15 pick 2, and columns 8..15 add 1. For example, (9,3) gives
    // quadrant 1.
    return (y < 8 ? 0 : 2) + (x < 8 ? 0 : 1);
  }

  /**
   * Writes a 16x16 image in the stand-in decoder's input format: P6 or P5 with the given maxval,
   * samples from pixel(x, y) (0xRRGGBB for P6), origin 1000,2000 and 10 units a pixel.
   */
  static File pnm(File dir, String name, String magic, int maxval, IntBinaryOperator pixel) throws IOException {
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // Every file gets origin 1000,2000, pixel size 10,-10 and code 0. The tableInfo test shows
      // that 0 gives a NonEarth coordsys.
      out.write((magic + "\n# georef 1000 2000 10 -10 0\n16 16\n" + maxval + "\n").getBytes("US-ASCII"));
      for (int y = 0; y < 16; y++) {
        for (int x = 0; x < 16; x++) {
          int v = pixel.applyAsInt(x, y);
          if (magic.equals("P6")) {
            // Each P6 sample is three bytes in R, G, B order.
            out.write(new byte[] { (byte) (v >> 16), (byte) (v >> 8), (byte) v });
          } else if (maxval > 255) {
            // A maxval over 255 takes two bytes per sample, high byte first. For example, 0xa000
            // is written as a0, 00.
            out.write(new byte[] { (byte) (v >> 8), (byte) v });
          } else {
            // write(int) keeps only the low 8 bits, so 8-bit gray values are written as they are.
            out.write(v);
          }
        }
      }
    }
    return f;
  }

  /** Draws the view of device rect (0,0)-(size,size) where the image covers it whole. */
  static BufferedImage draw(File f, int size) throws Exception {
    MrSIDTableDescHelper tdh = new MrSIDTableDescHelper(f.toURI().toString());
    MrSIDDataProvider dp = new MrSIDDataProvider();
    // 16 pixels of 10 units are 160 map units, spread over size device pixels. For example, size 8
    // gives 0.05.
    double scale = size / 160.0;
    // Device x = scale * (x - 1000) and device y = scale * (y - 1840). y 1840, which is raster row
    // 0, becomes device row 0, and y 2000 becomes size.
    CoordSys pixels = new CoordSys(dp.getTableInfo(tdh).getCoordSys(), new AffineTransform(scale, -1000 * scale, scale, -1840 * scale));
    BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, size, size), null).getNextFeature().getRaster().draw(out);
    return out;
  }

  @Test
  void tableInfo(@TempDir File dir) throws Exception {
    File f = pnm(dir, "rgb.sid", "P6", 255, (x, y) -> QUADRANTS[quadrant(x, y)]);
    RasterTableInfo ti = (RasterTableInfo) new MrSIDDataProvider().getTableInfo(new MrSIDTableDescHelper(f.toURI().toString()));
    assertEquals("rgb", ti.getName());
    // 0 in the georef gives a NonEarth coordsys in miles with a 1, -1 affine part.
    assertEquals(CoordSys.createFromMapBasic("CoordSys NonEarth Units \"mi\" Affine Units \"mi\", 1, 0, 0, 0, -1, 0"), ti.getCoordSys());
    assertEquals(new Dimension(16, 16), ti.getRasterDimension());
    assertEquals(4, ti.getNumberOfRegistrationPoints());
    // raster row 0 has the smaller y
    assertArrayEquals(new double[] { 1000, 1840, 1000, 2000, 1160, 1840, 1160, 2000 }, ti.getMapRegistrationPoints());
    // The raster corners pair in order with the map points: (0,0) with (1000,1840), and so on.
    // 2000 - 16 * 10 = 1840.
    assertArrayEquals(new double[] { 0, 0, 0, 16, 16, 0, 16, 16 }, ti.getRasterRegistrationPoints());
    DoubleRect b = ti.getBounds();
    // The bounds span 16 pixels of 10 units on each axis, starting from the 1000,1840 corner.
    assertArrayEquals(new double[] { 1000, 1840, 1160, 2000 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
  }

  @Test
  void drawsRgbAtTheHalfLevel(@TempDir File dir) throws Exception {
    // odd columns are 20 brighter, so only the half level (2x2 cells averaged) gives +10
    BufferedImage out = draw(pnm(dir, "half.sid", "P6", 255, (x, y) -> QUADRANTS[quadrant(x, y)] + (x % 2) * 0x141414), 8);
    // At size 8 each device pixel covers 2x2 image pixels, so each channel averages to +0x0a. For
    // example, 0xc81e0a becomes 0xd22814. No channel overflows, since the largest is 0xc8 + 0x14.
    for (int q = 0; q < 4; q++) {
      // (2 or 6, 2 or 6) is inside one 4x4 quadrant of the 8x8 output.
      assertEquals(Integer.toHexString(0xff000000 | QUADRANTS[q] + 0x0a0a0a), Integer.toHexString(out.getRGB(q % 2 == 0 ? 2 : 6, q < 2 ? 2 : 6)), "quadrant " + q);
    }
  }

  @Test
  void zoomedInViewKeepsTheLastColumn(@TempDir File dir) throws Exception {
    // At size 80 each pixel is 5 device pixels, so column 15 covers device x 75..80.
    BufferedImage out = draw(pnm(dir, "edge.sid", "P6", 255, (x, y) -> x == 15 ? 0xff0000 : 0x808080), 80);
    // (78,40) must come from column 15 and (72,40) from column 14, so the right edge is not
    // dropped.
    assertEquals(0xffff0000, out.getRGB(78, 40));
    assertEquals(0xff808080, out.getRGB(72, 40));
  }

  @Test
  void drawsGray(@TempDir File dir) throws Exception {
    int[] gray8 = { 0, 80, 160, 240 };
    // These 16-bit values span the full 0..0xffff range.
    int[] gray16 = { 0, 0x4000, 0xa000, 0xffff };
    BufferedImage out8 = draw(pnm(dir, "gray8.sid", "P5", 255, (x, y) -> gray8[quadrant(x, y)]), 80);
    BufferedImage out16 = draw(pnm(dir, "gray16.sid", "P5", 65535, (x, y) -> gray16[quadrant(x, y)]), 80);
    // Reference images with the same samples let Java2D decide the expected ARGB, rather than
    // fixing a gray-to-RGB formula in the test.
    BufferedImage ref8 = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
    BufferedImage ref16 = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_GRAY);
    ref8.getRaster().setPixels(0, 0, 4, 1, gray8);
    ref16.getRaster().setPixels(0, 0, 4, 1, gray16);
    // the colours Java2D draws for these gray samples
    BufferedImage drawn8 = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
    BufferedImage drawn16 = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
    drawn8.createGraphics().drawImage(ref8, 0, 0, null);
    drawn16.createGraphics().drawImage(ref16, 0, 0, null);
    for (int q = 0; q < 4; q++) {
      // 20 and 60 are quadrant centres in the 80x80 output.
      int x = q % 2 == 0 ? 20 : 60, y = q < 2 ? 20 : 60;
      assertEquals(Integer.toHexString(drawn8.getRGB(q, 0)), Integer.toHexString(out8.getRGB(x, y)), "8-bit quadrant " + q);
      assertEquals(Integer.toHexString(drawn16.getRGB(q, 0)), Integer.toHexString(out16.getRGB(x, y)), "16-bit quadrant " + q);
    }
  }

  @Test
  void throughARasterTab(@TempDir File dir) throws Exception {
    pnm(dir, "photo.sid", "P6", 255, (x, y) -> QUADRANTS[quadrant(x, y)]);
    // the image covers x 0..160, y 0..160 (metres), north up
    try (FileWriter w = new FileWriter(new File(dir, "photo.tab"))) {
      // The control points pair map (0,160) with pixel (0,0), (160,160) with (16,0), and (0,0)
      // with (0,16): 10 m per pixel, with row 0 at the north edge.
      w.write("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  File \"photo.sid\"\n"
          + "  Type \"RASTER\"\n  (0,160) (0,0) Label \"Pt 1\",\n  (160,160) (16,0) Label \"Pt 2\",\n"
          + "  (0,0) (0,16) Label \"Pt 3\"\n  CoordSys NonEarth Units \"m\"\n  Units \"m\"\n");
    }
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("photo");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals(CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\""), ti.getCoordSys());
    assertEquals(new Dimension(16, 16), ti.getRasterDimension());
    assertEquals(3, ti.getNumberOfRegistrationPoints());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] { 0, 0, 160, 160 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
    // the top right quadrant, x 80..160, y 80..160, drawn 40x40
    CoordSys pixels = new CoordSys(ti.getCoordSys(), new AffineTransform(0.5, -40, -0.5, 80));
    // Device x = 0.5 * x - 40 maps x 80..160 to 0..40, and device y = -0.5 * y + 80 maps y 160 to
    // 0 and y 80 to 40.
    BufferedImage out = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
    dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null).getNextFeature().getRaster().draw(out);
    // (20,20) is the centre of the 40x40 view, inside the top right quadrant.
    assertEquals(0xff000000 | QUADRANTS[1], out.getRGB(20, 20));
  }
}
