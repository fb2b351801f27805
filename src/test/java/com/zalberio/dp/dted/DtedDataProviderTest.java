/*
 * Tests the DTED provider on small level 0 cells produced by write, whose posts take values from
 * elevation(i, j). It covers table info, elevations at and between posts from point queries, and
 * the colour ramp drawn for a view. It also covers a cell with fewer longitude lines than latitude
 * points, access through a raster TAB, files closed after a query, and format errors from damaged
 * sentinels.
 */
package com.zalberio.dp.dted;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.OpenFiles;
import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtedDataProviderTest {

  /** the ramp's stops, and the colours the ramp gives them */
  static final int[] STOPS = { 0, 1, 1500, 4000, 10000 };
  /**
   * COLOURS[k] is the colour of STOPS[k], so a post whose elevation is a stop draws exactly that
   * colour.
   */
  static final int[] COLOURS = { 0x1641d1, 0x004000, 0x8c5c48, 0x808040, 0xffffff };

  /** elevation of post j (south to north) of longitude line i (west to east); one below zero */
  static int elevation(int i, int j) {
    return i == 4 && j == 0 ? -50 : STOPS[(i + 2 * j) % 5];
  }

  static File write(File dir, String name) throws IOException {
    return write(dir, name, 5, 5);
  }

  /**
   * Writes a DTED level 0 cell of lines x points posts (5x5: every 15'), 7E..8E and 45N..46N, with
   * the UHL, DSI and ACC records and one data record per longitude line.
   */
  static File write(File dir, String name, int lines, int points) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The UHL record is padded to 80 bytes and gives the counts as lines then points, four digits
    // each; the DSI record below gives them the other way round.
    out.writeBytes(pad("UHL1" + "0070000E" + "0450000N" + "9000" + "9000" + "0030" + "U  " + pad("", 12)
        + String.format("%04d%04d", lines, points) + "0", 80));
    out.writeBytes(pad("DSIU" + pad("", 2 + 27 + 26) + "DTED0" + pad("", 15 + 8) + "01A" + "000000000000"
        + "TESTPROD" + pad("", 16) + "PRF89020B" + "00" + "0005" + "E96" + "WGS84" + pad("", 10) + "0001"
        + pad("", 22) + "450000.0N" + "0070000.0E" + "450000N0070000E" + "460000N0070000E"
        + "460000N0080000E" + "450000N0080000E" + "0000000.0" + "9000" + "9000" + String.format("%04d%04d", points, lines) + "00", 648));
    // The ACC record is just its name padded to 2700 bytes, so 80 + 648 + 2700 = 3428 bytes come
    // before the first data record.
    out.writeBytes(pad("ACC", 2700));
    for (int i = 0; i < lines; i++) {
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      DataOutputStream r = new DataOutputStream(record);
      // Each record has 8 header bytes (the 0xAA sentinel, a zero, the line number twice, a zero),
      // 2 bytes a post and a 4-byte checksum: 22 bytes for 5 posts.
      r.writeByte(0xAA);
      r.writeByte(0);
      r.writeShort(i);
      r.writeShort(i);
      r.writeShort(0);
      for (int j = 0; j < points; j++) {
        // A negative elevation sets the top bit over its magnitude: -50 is written as 0x8000 + 50
        // = 0x8032.
        r.writeShort(elevation(i, j) < 0 ? 0x8000 - elevation(i, j) : elevation(i, j)); // signed magnitude
      }
      int checksum = 0;
      for (byte b : record.toByteArray()) {
        checksum += b & 0xff;
      }
      r.writeInt(checksum);
      record.writeTo(out);
    }
    File f = new File(dir, name);
    try (FileOutputStream fos = new FileOutputStream(f)) {
      bytes.writeTo(fos);
    }
    return f;
  }

  private static String pad(String s, int length) {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < length) {
      sb.append(' ');
    }
    return sb.toString();
  }

  /** 100 device pixels a degree, 7E 46N at (0,0) */
  static final CoordSys PIXELS = new CoordSys(CoordSys.longLatWGS84, new AffineTransform(100, -700, -100, 4600));

  @Test
  void tableInfo(@TempDir File dir) throws Exception {
    DtedTableDescHelper tdh = new DtedTableDescHelper(write(dir, "e007n45.dt0").toURI().toString());
    RasterTableInfo ti = (RasterTableInfo) new DtedDataProvider().getTableInfo(tdh);
    assertEquals("e007n45", ti.getName());
    assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
    assertEquals(new Dimension(5, 5), ti.getRasterDimension());
    assertEquals(4, ti.getNumberOfRegistrationPoints());
    assertArrayEquals(new double[] {7, 46, 7, 45, 8, 46, 8, 45}, ti.getMapRegistrationPoints(), 1e-6);
    assertArrayEquals(new double[] {0, 0, 0, 5, 5, 0, 5, 5}, ti.getRasterRegistrationPoints());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] {7, 45, 8, 46}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-6);
  }

  /** the elevation the provider gives at lon, lat */
  static Attribute elevation(DtedDataProvider dp, DtedTableDescHelper tdh, double lon, double lat) throws Exception {
    // Querying in long/lat WGS84 on both sides must give one point feature, exactly at the query
    // location, with the elevation as attribute 0.
    FeatureSet fs = dp.queryAtPoint(tdh, null, CoordSys.longLatWGS84, new DoublePoint(lon, lat), CoordSys.longLatWGS84, null);
    Feature f = fs.getNextFeature();
    DoublePoint p = ((PointGeometry) f.getGeometry()).getPoint(new DoublePoint());
    assertEquals(lon, p.x, 1e-9);
    assertEquals(lat, p.y, 1e-9);
    assertNull(fs.getNextFeature());
    return f.getAttribute(0);
  }

  @Test
  void elevationAtPostsAndBetween(@TempDir File dir) throws Exception {
    DtedTableDescHelper tdh = new DtedTableDescHelper(write(dir, "e007n45.dt0").toURI().toString());
    DtedDataProvider dp = new DtedDataProvider();
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        // Posts are 15 minutes apart, so post i, j lies at 7 + i / 4 E, 45 + j / 4 N, and each
        // must return its stored value, -50 included.
        assertEquals(elevation(i, j), elevation(dp, tdh, 7 + i / 4.0, 45 + j / 4.0).getInt(), "post " + i + "," + j);
      }
    }
    // bilinear between lines 2,3 and posts 0,1: 1500, 4000 (south), 10000, 0 (north)
    assertEquals(3469, elevation(dp, tdh, 7.5625, 45.0625).getInt());
    // Halfway between two posts the value is their average: (1500 + 4000) / 2 = 2750 here and
    // (1500 + 10000) / 2 = 5750 below. The point above lies a quarter of the way each way, giving
    // 2125 south and 7500 north, then 2125 + (7500 - 2125) / 4 = 3468.75, reported as 3469.
    assertEquals(2750, elevation(dp, tdh, 7.625, 45).getInt());
    assertEquals(5750, elevation(dp, tdh, 7.5, 45.125).getInt());
  }

  @Test
  void drawsTheRampForAPartialView(@TempDir File dir) throws Exception {
    DtedTableDescHelper tdh = new DtedTableDescHelper(write(dir, "e007n45.dt0").toURI().toString());
    // device 40..100 x 0..60: pixels 2..4 x 0..2 of the image, 20 device pixels each
    FeatureSet fs = new DtedDataProvider().queryInRect(tdh, null, PIXELS, new DoubleRect(40, 0, 100, 60), null);
    BufferedImage out = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    fs.getNextFeature().getRaster().draw(out);
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        int expected = x >= 2 && y <= 2 ? 0xff000000 | COLOURS[(x + 2 * (4 - y)) % 5] : 0;
        // Each image pixel spans 20 device pixels (100 to the degree over five pixels), so 20 * x
        // + 10 is its centre.
        assertEquals(Integer.toHexString(expected), Integer.toHexString(out.getRGB(20 * x + 10, 20 * y + 10)), "pixel " + x + "," + y);
      }
    }
  }

  @Test
  void drawingLeavesTheFileClosed(@TempDir File dir) throws Exception {
    DtedTableDescHelper tdh = new DtedTableDescHelper(write(dir, "e007n45.dt0").toURI().toString());
    DtedDataProvider dp = new DtedDataProvider();
    dp.queryInRect(tdh, null, PIXELS, new DoubleRect(0, 0, 100, 100), null);
    // Running the query without drawing must leave no file in the directory open.
    assertEquals(0, OpenFiles.count(dir, ""));
  }

  @Test
  void cellWithFewerLongitudeLinesThanLatitudePoints(@TempDir File dir) throws Exception {
    // 3 lines (every 30') of 5 points (every 15'): 3 pixels wide, 5 high
    DtedTableDescHelper tdh = new DtedTableDescHelper(write(dir, "e007n45.dt0", 3, 5).toURI().toString());
    DtedDataProvider dp = new DtedDataProvider();
    assertEquals(new Dimension(3, 5), ((RasterTableInfo) dp.getTableInfo(tdh)).getRasterDimension());
    assertEquals(elevation(2, 3), elevation(dp, tdh, 8, 45.75).getInt());
    FeatureSet fs = dp.queryInRect(tdh, null, PIXELS, new DoubleRect(0, 0, 100, 100), null);
    BufferedImage out = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    fs.getNextFeature().getRaster().draw(out);
    for (int x = 0; x < 3; x++) {
      for (int y = 0; y < 5; y++) {
        // Three pixels share the 100 device pixels, about 33 each, so 33 * x + 16 lands inside
        // pixel x.
        assertEquals(Integer.toHexString(0xff000000 | COLOURS[(x + 2 * (4 - y)) % 5]),
                     Integer.toHexString(out.getRGB(33 * x + 16, 20 * y + 10)), "pixel " + x + "," + y);
      }
    }
  }

  @Test
  void throughARasterTab(@TempDir File dir) throws Exception {
    write(dir, "e007n45.dt0");
    try (FileWriter w = new FileWriter(new File(dir, "relief.tab"))) {
      // The control points tie image corners (0,0), (5,0) and (0,5) to 7E 46N, 8E 46N and 7E 45N,
      // matching the cell's own corners.
      w.write("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  File \"e007n45.dt0\"\n"
          + "  Type \"RASTER\"\n  (7,46) (0,0) Label \"Pt 1\",\n  (8,46) (5,0) Label \"Pt 2\",\n"
          + "  (7,45) (0,5) Label \"Pt 3\"\n  CoordSys Earth Projection 1, 104\n  Units \"degree\"\n");
    }
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("relief");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals("relief", ti.getName());
    assertEquals(new Dimension(5, 5), ti.getRasterDimension());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] {7, 45, 8, 46}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-6);
    FeatureSet fs = dp.queryAtPoint(tdh, null, CoordSys.longLatWGS84, new DoublePoint(7.5625, 45.0625), CoordSys.longLatWGS84, null);
    assertEquals(3469, fs.getNextFeature().getAttribute(0).getInt());
    fs = dp.queryInRect(tdh, null, PIXELS, new DoubleRect(40, 0, 100, 60), null);
    BufferedImage out = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    fs.getNextFeature().getRaster().draw(out);
    // Device 70, 30 is image pixel 3,1, inside the 40..100 x 0..60 view; device 20, 30 is pixel
    // 1,1, left of the view and so transparent.
    assertEquals(0xff000000 | COLOURS[(3 + 2 * 3) % 5], out.getRGB(70, 30));
    assertEquals(0, out.getRGB(20, 30));
  }

  @Test
  void noDataPastTheLastPost(@TempDir File dir) throws Exception {
    DtedFrame frame = new DtedFrame(write(dir, "e007n45.dt0").getPath());
    try {
      // elevationAt takes the post index first and the line index second.
      assertEquals(elevation(4, 4), frame.elevationAt(4f, 4f));
      // Positions past the last post or line, here 4.5 where they run 0..4, give -32767 instead of
      // a value.
      assertEquals(-32767, frame.elevationAt(4.5f, 1f));
      assertEquals(-32767, frame.elevationAt(1f, 4.5f));
    } finally {
      frame.dispose();
    }
  }

  @Test
  void badSentinelsAreFormatErrors(@TempDir File dir) throws Exception {
    File f = write(dir, "bad.dt0");
    DtedDataProvider dp = new DtedDataProvider();
    assertTrue(dp.loadImage("bad", f.toURI().toURL()));
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      raf.seek(80 + 648 + 2700 + 2 * 22);
      raf.write(0);
    }
    DtedFrame frame = new DtedFrame(f.getPath());
    try {
      assertEquals(elevation(1, 3), frame.elevationAt(3, 1));
      assertThrows(DtedFormatException.class, () -> frame.elevationAt(3, 2));
    } finally {
      frame.dispose();
    }
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      raf.seek(80);
      // Byte 80 starts the DSI record; overwriting its first letter makes opening the file fail.
      raf.write('X');
    }
    assertThrows(DtedFormatException.class, () -> new DtedFrame(f.getPath()));
    assertThrows(IOException.class, () -> dp.loadImage("bad", f.toURI().toURL()));
  }
}
