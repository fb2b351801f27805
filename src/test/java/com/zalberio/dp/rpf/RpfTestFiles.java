package com.zalberio.dp.rpf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

/**
 * Writes small test files to the published layouts: RPF frames (MIL-STD-2411: location, coverage,
 * compression, lookup, colour/gray, image, mask and spatial data sections; 1536 x 1536 pixels in
 * 6 x 6 subframes of 6144 VQ-coded bytes), NITF-wrapped (NITF 2.0 with an RPFHDR TRE in the user
 * defined header data and an RPFIMG TRE in the image subheader) or bare, and a NITF 2.0 file with an
 * uncompressed RGB image, RPF coverage, two TREs in the extended header and a text segment.
 */
public final class RpfTestFiles {
  /** Colour indices of the frames' subframes */
  public static final int RED = 10, GREEN = 20, BLUE = 30, GRAY = 40, MISSING = 255;
  /** Codeword whose 4x4 block holds index 100 + 4 * row + column */
  static final int PATTERN = 4000;
  /** Frame coverage */
  public static final double NORTH = 50, SOUTH = 49, WEST = 10, EAST = 11;
  /** NITF file coverage and size */
  public static final double N_NORTH = 40, N_SOUTH = 39, N_WEST = -100, N_EAST = -99;
  public static final int N_SIZE = 128, N_BLOCK = 64;

  private RpfTestFiles() {
  }

  /** A CADRG frame: NITF-wrapped, 216-colour RGBM table. */
  public static File cadrg(File dir) throws IOException {
    return write(new File(dir, "0000001A.ON1"), nitfFrame(true));
  }

  /** A CIB frame: bare RPF, 216 gray levels. */
  public static File cib(File dir) throws IOException {
    return write(new File(dir, "0000001A.I21"), bareFrame(false));
  }

  /** A NITF file: 128 x 128 RGB, 2 x 2 uncompressed blocks, georeferenced by an RPF coverage section. */
  public static File nitf(File dir) throws IOException {
    return write(new File(dir, "image.ntf"), nitfImage());
  }

  /** A NITF file without user defined header data (no RPF header). */
  public static File plainNitf(File dir) throws IOException {
    return write(new File(dir, "plain.ntf"), nitfImageWithout());
  }

  /** A NITF file: a 128 x 128 image of four bands (multispectral), 2 x 2 uncompressed blocks. */
  public static File multiNitf(File dir) throws IOException {
    Out band = new Out();
    for (int b = 0; b < 4; b++) {
      band.a("M", 2); band.a("", 6); band.a("N", 1); band.a("", 3); band.a("0", 1);
    }
    return write(new File(dir, "multi.ntf"), nitf("4 band image", N_SIZE, "MULTI", "NC", band.toByteArray(), 4,
                                                 "B", 2, N_BLOCK, new byte[4 * N_SIZE * N_SIZE], null, null, false, false));
  }

  /**
   * A NITF file: a 128 x 128 gray image of 2 x 2 uncompressed blocks with a block mask (IC NM,
   * block 1 not recorded), then a text segment.
   */
  public static File maskedNitf(File dir) throws IOException {
    Out band = new Out();
    band.a("M", 2); band.a("", 6); band.a("N", 1); band.a("", 3); band.a("0", 1);
    Out data = new Out();
    data.s32(10 + 16); data.s16(4); data.s16(0); data.s16(0); // IMDATOFF, BMRLNTH, TMRLNTH, TPXCDLNTH
    data.s32(0); data.s32(0xffffffffL); data.s32(N_BLOCK * N_BLOCK); data.s32(2 * N_BLOCK * N_BLOCK);
    for (int block = 0; block < 4; block++)
      for (int y = 0; block != 1 && y < N_BLOCK; y++)
        for (int x = 0; x < N_BLOCK; x++)
          data.write(maskedGray((block % 2) * N_BLOCK + x, (block / 2) * N_BLOCK + y));
    return write(new File(dir, "masked.ntf"), nitf("gray image", N_SIZE, "MONO", "NM", band.toByteArray(), 1,
                                                  "B", 2, N_BLOCK, data.toByteArray(), null, null, false, true));
  }

  /** The gray the masked NITF image holds at pixel (x, y); block 1 (not recorded) reads 0. */
  public static int maskedGray(int x, int y) {
    switch ((y / N_BLOCK) * 2 + x / N_BLOCK) {
      case 0: return 50;
      case 1: return 0;
      case 2: return 150;
      default: return 2 * (x % N_BLOCK) + y % N_BLOCK;
    }
  }

  /** The colour index a frame holds at pixel (x, y); subframe 35 is masked. */
  public static int frameIndex(int x, int y) {
    int sf = (y / 256) * 6 + x / 256;
    if (sf == 35) return MISSING;
    int code = code(sf, (x % 8) / 4);
    return code == PATTERN ? 100 + 4 * (y % 4) + x % 4 : code;
  }

  /** The RGB of a CADRG colour index. */
  public static int cadrgRgb(int index) {
    return index == RED ? 0xff0000 : index == GREEN ? 0x00ff00 : index == BLUE ? 0x0000ff : index * 0x010101;
  }

  /** The RGB the NITF image holds at pixel (x, y): red, green / blue, a gradient. */
  public static int nitfRgb(int x, int y) {
    int block = (y / N_BLOCK) * 2 + x / N_BLOCK;
    switch (block) {
      case 0: return 0xff0000;
      case 1: return 0x00ff00;
      case 2: return 0x0000ff;
      default: return ((x % N_BLOCK) << 16) | ((y % N_BLOCK) << 8);
    }
  }

  /**
   * Draws a view of 24 x 24 image pixels from (px0, py0), 4 device pixels each, of an image whose
   * pixel (0, 0) is at (west, north) with perDegree pixels a degree, and checks the centre of
   * every image pixel against expected (ARGB).
   */
  public static void assertView(DataProvider dp, TableDescHelper tdh, double west, double north, int perDegree,
                                int px0, int py0, IntBinaryOperator expected) throws Exception {
    CoordSys pixels = new CoordSys(CoordSys.longLatWGS84, new AffineTransform(
        4.0 * perDegree, -4.0 * perDegree * west - 4 * px0, -4.0 * perDegree, 4.0 * perDegree * north - 4 * py0));
    FeatureSet fs = dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 96, 96), null);
    BufferedImage out = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
    fs.getNextFeature().getRaster().draw(out);
    assertNull(fs.getNextFeature());
    for (int j = 0; j < 24; j++)
      for (int i = 0; i < 24; i++)
        assertEquals(Integer.toHexString(expected.applyAsInt(px0 + i, py0 + j)),
                     Integer.toHexString(out.getRGB(4 * i + 2, 4 * j + 2)), "pixel " + (px0 + i) + "," + (py0 + j));
  }

  /** A raster .TAB for the image, registered by three corners: NW, NE, SW. */
  public static void rasterTab(File tab, File image, double west, double north, double east, double south,
                               int width, int height) throws IOException {
    Files.writeString(tab.toPath(), "!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n"
        + "  File \"" + image.getName() + "\"\n  Type \"RASTER\"\n"
        + "  (" + west + "," + north + ") (0,0) Label \"Pt 1\",\n"
        + "  (" + east + "," + north + ") (" + width + ",0) Label \"Pt 2\",\n"
        + "  (" + west + "," + south + ") (0," + height + ") Label \"Pt 3\"\n"
        + "  CoordSys Earth Projection 1, 104\n  Units \"degree\"\n");
  }

  // the codeword of one half (4 columns) of each 8-column pair in a subframe
  private static int code(int sf, int half) {
    switch (sf) {
      case 0: return RED;
      case 1: return GREEN;
      case 6: return BLUE;
      case 7: return half == 0 ? PATTERN : RED;
      default: return GRAY;
    }
  }

  private static File write(File f, byte[] b) throws IOException {
    Files.write(f.toPath(), b);
    return f;
  }

  // ---- RPF

  private static byte[] rpfHeader(boolean cadrg, long locationSection) {
    Out o = new Out();
    o.write(0); // big endian
    o.s16(48);
    o.a(cadrg ? "0000001A.ON1" : "0000001A.I21", 12);
    o.write(0);
    o.a(cadrg ? "MIL-C-89038" : "MIL-C-89041", 15);
    o.a("19941006", 8);
    o.a("U", 1);
    o.a("US", 2);
    o.a("01", 2);
    o.s32(locationSection);
    return o.toByteArray();
  }

  private static byte[] coverage(double n, double s, double w, double e, int size) {
    Out o = new Out();
    o.f64(n); o.f64(w); o.f64(s); o.f64(w); o.f64(n); o.f64(e); o.f64(s); o.f64(e);
    o.f64(100); o.f64(100); o.f64((n - s) / size); o.f64((e - w) / size);
    return o.toByteArray();
  }

  private static byte[] spatialData() {
    Out o = new Out();
    for (int sf = 0; sf < 35; sf++) {
      int c1 = code(sf, 0), c2 = code(sf, 1);
      for (int i = 0; i < 2048; i++) {
        o.write(c1 >> 4);
        o.write(((c1 & 0xf) << 4) | (c2 >> 8));
        o.write(c2 & 0xff);
      }
    }
    return o.toByteArray();
  }

  /**
   * The sections from the location section on. base: the file position they start at; spatial:
   * the position of the spatial data, or -1 to put it after the other sections.
   */
  private static byte[] frameSections(long base, long spatial, boolean cadrg) {
    List<int[]> ids = new ArrayList<>();
    List<byte[]> comps = new ArrayList<>();
    comps.add(coverage(NORTH, SOUTH, WEST, EAST, 1536)); ids.add(new int[] {130});
    Out o = new Out();
    o.s16(1); o.s16(4); o.s16(0); // VQ, 4 lookup tables
    comps.add(o.toByteArray()); ids.add(new int[] {131});
    o = new Out();
    o.s32(6); o.s16(14);
    for (int k = 0; k < 4; k++) {
      o.s16(k + 1); o.s32(4096); o.s16(4); o.s16(8); o.s32(6 + 56 + k * 16384);
    }
    for (int k = 0; k < 4; k++)
      for (int c = 0; c < 4096; c++)
        for (int l = 0; l < 4; l++)
          o.write(c == PATTERN ? 100 + 4 * k + l : Math.min(c, 215));
    comps.add(o.toByteArray()); ids.add(new int[] {132});
    o = new Out();
    o.write(1); o.write(0); o.a("", 12);
    comps.add(o.toByteArray()); ids.add(new int[] {134});
    o = new Out();
    o.s32(6); o.s16(17);
    o.s16(cadrg ? 2 : 3); o.s32(216); o.write(cadrg ? 4 : 1); o.s16(0); o.s32(23); o.s32(0);
    for (int j = 0; j < 216; j++) {
      int rgb = cadrgRgb(j);
      if (cadrg) {
        o.write(rgb >> 16); o.write((rgb >> 8) & 0xff); o.write(rgb & 0xff); o.write(j);
      } else {
        o.write(j);
      }
    }
    comps.add(o.toByteArray()); ids.add(new int[] {135});
    o = new Out();
    o.s16(1); o.s16(1); o.s16(1); o.s16(1); o.s16(6); o.s16(6);
    o.s32(256); o.s32(256); o.s32(6); o.s32(0xffffffffL);
    comps.add(o.toByteArray()); ids.add(new int[] {136});
    o = new Out();
    o.s16(4); o.s16(0); o.s16(0);
    for (int sf = 0; sf < 36; sf++)
      o.s32(sf == 35 ? 0xffffffffL : sf * 6144L);
    comps.add(o.toByteArray()); ids.add(new int[] {138});
    byte[] data = spatialData();
    if (spatial < 0) comps.add(data);
    ids.add(new int[] {140});
    return sections(base, ids, comps, spatial, data.length);
  }

  private static byte[] sections(long base, List<int[]> ids, List<byte[]> comps, long extraPos, long extraLen) {
    Out o = new Out();
    int n = ids.size();
    long total = 0;
    for (byte[] c : comps) total += c.length;
    o.s16(14 + 10 * n); o.s32(14); o.s16(n); o.s16(10); o.s32(total);
    long pos = base + 14 + 10 * n;
    for (int i = 0; i < n; i++) {
      boolean inline = i < comps.size();
      o.s16(ids.get(i)[0]);
      o.s32(inline ? comps.get(i).length : extraLen);
      o.s32(inline ? pos : extraPos);
      if (inline) pos += comps.get(i).length;
    }
    for (byte[] c : comps) o.write(c, 0, c.length);
    return o.toByteArray();
  }

  private static byte[] bareFrame(boolean cadrg) {
    Out o = new Out();
    o.write(rpfHeader(cadrg, 48));
    o.write(frameSections(48, -1, cadrg));
    return o.toByteArray();
  }

  // ---- NITF

  private static byte[] tre(String tag, byte[] data) {
    Out o = new Out();
    o.a(tag, 6);
    o.n(data.length, 5);
    o.write(data);
    return o.toByteArray();
  }

  private interface Sections {
    byte[] at(long base, long imageData);
  }

  private static byte[] nitfFrame(boolean cadrg) {
    Out band = new Out();
    band.a("LU", 2); band.a("", 6); band.a("N", 1); band.a("", 3); band.a("3", 1); band.n(216, 5);
    for (int c = 0; c < 3; c++)
      for (int j = 0; j < 216; j++)
        band.write((cadrgRgb(j) >> (16 - 8 * c)) & 0xff);
    return nitf("CADRG frame", 1536, "RGB/LUT", "C4", band.toByteArray(), 1, "B", 6, 256,
                spatialData(), null, (base, data) -> frameSections(base, data, cadrg), cadrg, false);
  }

  private static byte[] nitfImage() {
    return nitf("RGB image", N_SIZE, "RGB", "NC", rgbBands(), 3, "S", 2, N_BLOCK, rgbData(),
                tre("ZTESTA", "first".getBytes()),
                (base, data) -> sections(base, List.<int[]>of(new int[] {130}),
                                         List.of(coverage(N_NORTH, N_SOUTH, N_WEST, N_EAST, N_SIZE)), 0, 0),
                false, true);
  }

  private static byte[] nitfImageWithout() {
    return nitf("RGB image", N_SIZE, "RGB", "NC", rgbBands(), 3, "S", 2, N_BLOCK, rgbData(), null, null, false, false);
  }

  private static byte[] rgbBands() {
    Out band = new Out();
    for (String b : new String[] {"R", "G", "B"}) {
      band.a(b, 2); band.a("", 6); band.a("N", 1); band.a("", 3); band.a("0", 1);
    }
    return band.toByteArray();
  }

  // band sequential: each band holds the blocks in row order
  private static byte[] rgbData() {
    Out o = new Out();
    for (int b = 0; b < 3; b++)
      for (int block = 0; block < 4; block++)
        for (int y = 0; y < N_BLOCK; y++)
          for (int x = 0; x < N_BLOCK; x++)
            o.write(nitfRgb((block % 2) * N_BLOCK + x, (block / 2) * N_BLOCK + y) >> (16 - 8 * b));
    return o.toByteArray();
  }

  /**
   * A NITF 2.0 file of one image segment. sections: RPF sections put in an RPFIMG TRE of the image
   * subheader (an RPFHDR TRE in the file header points at them), or null; extraTre: one more TRE
   * for the user defined header data; text: add a text segment and two TREs in the extended header.
   */
  private static byte[] nitf(String title, int size, String irep, String ic, byte[] bands, int nbands,
                             String imode, int blocks, int blockSize, byte[] data, byte[] extraTre,
                             Sections sections, boolean cadrg, boolean text) {
    byte[] rpfimg = sections == null ? null : sections.at(0, 0);
    byte[] sub = imageSubheader(title, size, irep, ic, bands, nbands, imode, blocks, blockSize,
                                rpfimg == null ? null : tre("RPFIMG", rpfimg));
    byte[] textSub = text ? textSubheader() : null;
    byte[] textData = "segment text".getBytes();
    byte[] xhd = text ? cat(tre("ZTESTB", "second".getBytes()), tre("ZTESTC", "third".getBytes())) : null;
    byte[] udhd = rpfimg == null ? null : tre("RPFHDR", rpfHeader(cadrg, 0));
    if (udhd != null && extraTre != null) udhd = cat(udhd, extraTre);
    int hl = header(0, 0, sub, data, textSub, textData, udhd, xhd).length;
    if (rpfimg != null) {
      // the RPFIMG data ends the image subheader
      long base = hl + sub.length - rpfimg.length;
      rpfimg = sections.at(base, hl + sub.length);
      sub = imageSubheader(title, size, irep, ic, bands, nbands, imode, blocks, blockSize, tre("RPFIMG", rpfimg));
      udhd = tre("RPFHDR", rpfHeader(cadrg, base));
      if (extraTre != null) udhd = cat(udhd, extraTre);
    }
    long fl = hl + sub.length + data.length + (text ? textSub.length + textData.length : 0);
    Out o = new Out();
    o.write(header(fl, hl, sub, data, textSub, textData, udhd, xhd));
    o.write(sub);
    o.write(data);
    if (text) {
      o.write(textSub);
      o.write(textData);
    }
    return o.toByteArray();
  }

  private static byte[] header(long fl, int hl, byte[] sub, byte[] data, byte[] textSub, byte[] textData,
                               byte[] udhd, byte[] xhd) {
    Out o = new Out();
    o.a("NITF02.00", 9); o.a("01", 2); o.a("", 4); o.a("ZALBERIO", 10); o.a("19940101120000", 14);
    o.a("test file", 80);
    o.a("U", 1); o.a("", 40 + 40 + 40 + 20 + 20); o.a("", 6); // security fields, no downgrade
    o.n(0, 5); o.n(0, 5); o.a("0", 1); o.a("tests", 27); o.a("", 18);
    o.n(fl, 12); o.n(hl, 6);
    o.n(1, 3); o.n(sub.length, 6); o.n(data.length, 10);
    o.n(0, 3); o.n(0, 3); // symbols, labels
    if (textSub == null) {
      o.n(0, 3);
    } else {
      o.n(1, 3); o.n(textSub.length, 4); o.n(textData.length, 5);
    }
    o.n(0, 3); o.n(0, 3); // data and reserved extensions
    userData(o, udhd);
    userData(o, xhd);
    return o.toByteArray();
  }

  private static void userData(Out o, byte[] tres) {
    if (tres == null) {
      o.n(0, 5);
    } else {
      o.n(tres.length + 3, 5); o.n(0, 3); o.write(tres);
    }
  }

  private static byte[] imageSubheader(String title, int size, String irep, String ic, byte[] bands,
                                       int nbands, String imode, int blocks, int blockSize, byte[] ixshd) {
    Out o = new Out();
    o.a("IM", 2); o.a("0000001A", 10); o.a("19940101120000", 14); o.a("", 17); o.a(title, 80);
    o.a("U", 1); o.a("", 40 + 40 + 40 + 20 + 20); o.a("", 6); o.a("0", 1); o.a("tests", 42);
    o.n(size, 8); o.n(size, 8); o.a("INT", 3); o.a(irep, 8); o.a("MAP", 8); o.n(8, 2); o.a("R", 1);
    o.a("G", 1);
    double n = size == 1536 ? NORTH : N_NORTH, s = size == 1536 ? SOUTH : N_SOUTH;
    double w = size == 1536 ? WEST : N_WEST, e = size == 1536 ? EAST : N_EAST;
    o.a(dms(n, w) + dms(n, e) + dms(s, e) + dms(s, w), 60);
    o.a("0", 1); o.a(ic, 2);
    if (!"NC".equals(ic) && !"NM".equals(ic)) o.a("0.75", 4);
    o.n(nbands, 1); o.write(bands);
    o.a("0", 1); o.a(imode, 1); o.n(blocks, 4); o.n(blocks, 4); o.n(blockSize, 4); o.n(blockSize, 4);
    o.n(8, 2); o.n(1, 3); o.n(0, 3); o.n(0, 10); o.a("1.0", 4);
    o.n(0, 5);
    userData(o, ixshd);
    return o.toByteArray();
  }

  private static String dms(double lat, double lon) {
    return String.format("%02d0000%s%03d0000%s", (int) Math.abs(lat), lat < 0 ? "S" : "N",
                         (int) Math.abs(lon), lon < 0 ? "W" : "E");
  }

  private static byte[] textSubheader() {
    Out o = new Out();
    o.a("TE", 2); o.a("TEXT1", 10); o.a("19940101120000", 14); o.a("a text segment", 80);
    o.a("U", 1); o.a("", 40 + 40 + 40 + 20 + 20); o.a("", 6); o.a("0", 1); o.a("STA", 3); o.n(0, 5);
    return o.toByteArray();
  }

  private static byte[] cat(byte[] a, byte[] b) {
    Out o = new Out();
    o.write(a);
    o.write(b);
    return o.toByteArray();
  }

  /** Big-endian binary and fixed-width ASCII fields. */
  private static final class Out extends ByteArrayOutputStream {
    public void write(byte[] b) {
      write(b, 0, b.length);
    }

    void a(String s, int width) {
      for (int i = 0; i < width; i++)
        write(i < s.length() ? s.charAt(i) : ' ');
    }

    void n(long v, int width) {
      String s = Long.toString(v);
      if (s.length() > width) throw new IllegalArgumentException(v + " too wide for " + width);
      a("0".repeat(width - s.length()) + s, width);
    }

    void s16(int v) {
      write(v >> 8); write(v);
    }

    void s32(long v) {
      s16((int) (v >> 16)); s16((int) v);
    }

    void f64(double d) {
      long v = Double.doubleToLongBits(d);
      s32(v >>> 32); s32(v);
    }
  }
}
