/*
 * Checks the ECW data provider against small four-colour images written as binary PPM files that
 * carry a georef comment line. Each test writes its file into a JUnit temporary directory, wraps
 * the file's URI in an ECWTableDescHelper, and then either checks what getTableInfo reports or
 * draws a raster from queryInRect into an ARGB image. A drawing test builds its device CoordSys by
 * composing an AffineTransform onto the table's CoordSys, so each expected pixel colour follows
 * from that transform. The last test reaches the same kind of file through a raster .TAB, opened
 * by the TAB provider factory.
 */
package com.zalberio.dp.ecw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ECWDataProviderTest {

  /** the colours (0xRRGGBB) of the quadrants: top left, top right, bottom left, bottom right */
  static final int[] QUADRANTS = { 0xc81e0a, 0x0ac81e, 0x1e0ac8, 0xfafa00 };

  /**
   * Writes a 16x12 RGB image of four coloured quadrants in the stand-in decoders' input format
   * (binary PPM with a georef comment).
   */
  static File ppm(File dir, String name, String georef) throws IOException {
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // The header is the P6 magic, the georef comment, width 16 and height 12, and maxval 255.
      // Read against the tests, the georef fields are origin x, origin y, x pixel size, y pixel
      // size and a code: 0 gives a NonEarth coordsys and 32632 an Earth one.
      out.write(("P6\n# georef " + georef + "\n16 12\n255\n").getBytes("US-ASCII"));
      for (int y = 0; y < 12; y++) {
        for (int x = 0; x < 16; x++) {
          // Rows 0..5 pick 0 and rows 6..11 pick 2, and columns 8..15 add 1. For example, x 10, y
          // 7 gives 2 + 1 = 3, the bottom right colour.
          int rgb = QUADRANTS[(y < 6 ? 0 : 2) + (x < 8 ? 0 : 1)];
          // The byte casts keep the low 8 bits of each shift, so 0xc81e0a is written as c8, 1e,
          // 0a.
          out.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
        }
      }
    }
    return f;
  }

  /**
   * Puts the rect in xmin, ymin, xmax, ymax order so that one assertArrayEquals with a tolerance
   * covers all four values.
   */
  static double[] bounds(DoubleRect r) {
    return new double[] { r.xmin, r.ymin, r.xmax, r.ymax };
  }

  @Test
  void tableInfoWithoutEpsgIsNonEarth(@TempDir File dir) throws Exception {
    ECWTableDescHelper tdh = new ECWTableDescHelper(ppm(dir, "plain.ecw", "1000 2000 10 -10 0").toURI().toString());
    RasterTableInfo ti = (RasterTableInfo) new ECWDataProvider().getTableInfo(tdh);
    assertEquals("plain", ti.getName());
    // The expected coordsys uses the same units in its affine part, with 1 and -1 as the scale
    // terms.
    assertEquals(CoordSys.createFromMapBasic("CoordSys NonEarth Units \"ft\" Affine Units \"ft\", 1, 0, 0, 0, -1, 0"), ti.getCoordSys());
    assertEquals(new Dimension(16, 12), ti.getRasterDimension());
    assertEquals(4, ti.getNumberOfRegistrationPoints());
    // without a coordsys the origin is 0,0; raster row 0 has the smaller y
    assertArrayEquals(new double[] { 0, -120, 0, 0, 160, -120, 160, 0 }, ti.getMapRegistrationPoints());
    // The map and raster points pair in order: raster (0,0) with map (0,-120), (0,12) with (0,0),
    // (16,0) with (160,-120), and (16,12) with (160,0). 16 columns and 12 rows of 10 units give
    // 160 by 120.
    assertArrayEquals(new double[] { 0, 0, 0, 12, 16, 0, 16, 12 }, ti.getRasterRegistrationPoints());
    assertArrayEquals(new double[] { 0, -120, 160, 0 }, bounds(ti.getBounds()), 1e-9);
  }

  @Test
  void tableInfoWithEpsg(@TempDir File dir) throws Exception {
    ECWTableDescHelper tdh = new ECWTableDescHelper(ppm(dir, "utm.ecw", "500000 5000000 10 -10 32632").toURI().toString());
    RasterTableInfo ti = (RasterTableInfo) new ECWDataProvider().getTableInfo(tdh);
    // Code 32632 turns into an Earth projection, and the test compares it with the coordsys it
    // builds itself.
    assertEquals(CoordSys.createFromMapBasic("CoordSys Earth Projection 8, 104, \"m\", 9, 0, 0.9996, 500000, 0"), ti.getCoordSys());
    // With a code the origin is kept, so the 12 rows of 10 m run down from y 5000000 to 4999880,
    // and the 16 columns run from x 500000 to 500160.
    assertArrayEquals(new double[] { 500000, 4999880, 500160, 5000000 }, bounds(ti.getBounds()), 1e-6);
    // raster row 0 is the northern edge, at the origin
    assertArrayEquals(new double[] { 500000, 5000000, 500000, 4999880, 500160, 5000000, 500160, 4999880 },
        ti.getMapRegistrationPoints(), 1e-6);
  }

  @Test
  void drawsAPartialView(@TempDir File dir) throws Exception {
    ECWTableDescHelper tdh = new ECWTableDescHelper(ppm(dir, "view.ecw", "1000 2000 10 -10 0").toURI().toString());
    ECWDataProvider dp = new ECWDataProvider();
    // 5 device pixels an image pixel: the image covers device 0..80 x 0..60
    CoordSys pixels = new CoordSys(dp.getTableInfo(tdh).getCoordSys(), new AffineTransform(0.5, 0, 0.5, 60));
    BufferedImage out = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
    // the top right quadrant
    FeatureSet fs = dp.queryInRect(tdh, null, pixels, new DoubleRect(40, 0, 80, 30), null);
    fs.getNextFeature().getRaster().draw(out);
    assertEquals(0xff000000 | QUADRANTS[1], out.getRGB(60, 15));
    // 0 is the untouched ARGB value; the left half and the lower half were outside the queried
    // rect.
    assertEquals(0, out.getRGB(20, 15));
    assertEquals(0, out.getRGB(60, 45));
    // the whole image, scaled down to a quarter
    out = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
    // The extra 0.25 scale gives 10 * 0.5 * 0.25 = 1.25 device pixels per image pixel, so the
    // whole 16x12 image fits in device 0..20 x 0..15.
    fs = dp.queryInRect(tdh, null, new CoordSys(pixels, new AffineTransform(0.25, 0, 0.25, 0)), new DoubleRect(0, 0, 20, 15), null);
    fs.getNextFeature().getRaster().draw(out);
    for (int q = 0; q < 4; q++) {
      // x 4 or 15 and y 3 or 11 each fall inside one quadrant of the 20x15 drawing. For example, q
      // = 1 samples (15,3).
      assertEquals(0xff000000 | QUADRANTS[q], out.getRGB(q % 2 == 0 ? 4 : 15, q < 2 ? 3 : 11), "quadrant " + q);
    }
    // (30,30) lies past the 20x15 drawing, so nothing is painted there.
    assertEquals(0, out.getRGB(30, 30));
  }

  @Test
  void viewStartsAtItsFirstPixel(@TempDir File dir) throws Exception {
    ECWTableDescHelper tdh = new ECWTableDescHelper(ppm(dir, "utm.ecw", "500000 5000000 10 -10 32632").toURI().toString());
    ECWDataProvider dp = new ECWDataProvider();
    // the top right quadrant, pixels 8..16 x 0..6, drawn 40x30
    CoordSys pixels = new CoordSys(dp.getTableInfo(tdh).getCoordSys(), new AffineTransform(0.5, -250040, -0.5, 2500000));
    BufferedImage out = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
    dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 30), null).getNextFeature().getRaster().draw(out);
    // Column 2 near the left edge must already be the top right colour. This means device 0 starts
    // at image pixel 8 and not at the image's first column.
    assertEquals(0xff000000 | QUADRANTS[1], out.getRGB(2, 15));
    assertEquals(0xff000000 | QUADRANTS[1], out.getRGB(38, 28));
  }

  @Test
  void closedReaderIsOpenedAgain(@TempDir File dir) throws Exception {
    // getReader is given the plain file path, not a URI as the table helpers are.
    String name = ppm(dir, "closed.ecw", "1000 2000 10 -10 0").getPath();
    ECWImageReader reader = ECWImageReader.getReader(name);
    // Closing twice must not throw, and a later getReader for the same name must still return a
    // reader that can decode pixels.
    reader.close();
    reader.close();
    int[] pixel = new int[1];
    // The first pixel is the top left colour 0xc81e0a, and the packed int holds it with red and
    // blue swapped.
    ECWImageReader.getReader(name).fillBuffer(0, 0, 1, 1, 1, 1, pixel);
    // red in the low byte
    assertEquals(0x0a1ec8, pixel[0]);
  }

  @Test
  void missingFileCannotBeOpened(@TempDir File dir) throws Exception {
    // No file is written, so getTableInfo has nothing to open and must fail with ECWException.
    ECWTableDescHelper tdh = new ECWTableDescHelper(new File(dir, "none.ecw").toURI().toString());
    assertThrows(ECWException.class, () -> new ECWDataProvider().getTableInfo(tdh));
  }

  @Test
  void throughARasterTab(@TempDir File dir) throws Exception {
    ppm(dir, "photo.ecw", "1000 2000 10 -10 0");
    // the image covers x 0..160, y 0..120 (metres), north up
    try (FileWriter w = new FileWriter(new File(dir, "photo.tab"))) {
      // Each control point pairs map (x,y) with raster (column,row): the top left (0,120) is at
      // (0,0), (160,120) at (16,0), and (0,0) at (0,12). That is 10 m per pixel, with row 0 at the
      // north edge.
      w.write("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  File \"photo.ecw\"\n"
          + "  Type \"RASTER\"\n  (0,120) (0,0) Label \"Pt 1\",\n  (160,120) (16,0) Label \"Pt 2\",\n"
          + "  (0,0) (0,12) Label \"Pt 3\"\n  CoordSys NonEarth Units \"m\"\n  Units \"m\"\n");
    }
    // The factory gives a provider for the whole directory, and the table is then named as
    // "photo", which resolves through photo.tab.
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("photo");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals(CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\""), ti.getCoordSys());
    assertEquals(new Dimension(16, 12), ti.getRasterDimension());
    // Through the .TAB the three control points from the file are reported, not the four that the
    // direct ECW tests see.
    assertEquals(3, ti.getNumberOfRegistrationPoints());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] { 0, 0, 160, 120 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
    // the top right quadrant, x 80..160, y 60..120, drawn 40x30
    CoordSys pixels = new CoordSys(ti.getCoordSys(), new AffineTransform(0.5, -40, -0.5, 60));
    BufferedImage out = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
    dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 30), null).getNextFeature().getRaster().draw(out);
    // (20,15) is the centre of the 40x30 view, inside the top right quadrant.
    assertEquals(0xff000000 | QUADRANTS[1], out.getRGB(20, 15));
  }
}
