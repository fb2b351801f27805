package com.zalberio.dp.adrg;

import com.zalberio.iso8211.Iso8211Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Test data: a 2x2-tile image of 4x4-pixel tiles whose tile (col 0, row 1) is missing, as ADRG
 * (three colour planes per tile) or ASRP (palette indices, raw or run-length coded, with a QAL
 * colour table). The corners are 10E..10.5E, 45N..46N (ADRG in degrees, minutes and seconds, ASRP
 * in seconds of arc). Pixel colours are given by {@link #rgb}.
 */
final class AdrgTestData {

   static final int TILE = 4;

   /** palette of the ASRP data: code, red, green, blue */
   static final int[][] PALETTE = { { 1, 255, 0, 0 }, { 2, 0, 0, 255 }, { 9, 0, 200, 0 }, { 30, 30, 31, 32 } };

   /** palette indices of the three stored tiles (0, 1 and 3), row by row */
   static final int[][] TILES = {
         { 1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2 },
         { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 },
         { 30, 30, 30, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2 } };

   private AdrgTestData() {
   }

   /**
    * @return the colour (0xRRGGBB) of image pixel x,y; white for the missing tile
    */
   static int rgb(int x, int y) {
      int tile = (y / TILE) * 2 + x / TILE;
      if (tile == 2)
         return 0xffffff;
      int code = TILES[tile == 3 ? 2 : tile][(y % TILE) * TILE + x % TILE];
      for (int[] p : PALETTE)
         if (p[0] == code)
            return p[1] << 16 | p[2] << 8 | p[3];
      throw new IllegalArgumentException();
   }

   /**
    * Writes TESTAD01.GEN and TESTAD01.IMG; returns the GEN file.
    */
   static File writeAdrg(File dir) throws IOException {
      ByteArrayOutputStream scn = new ByteArrayOutputStream();
      for (int[] tile : TILES)
         for (int plane = 2; plane >= 0; plane--)
            for (int code : tile)
               scn.write(colour(code) >> (8 * plane));
      writeImg(new File(dir, "TESTAD01.IMG"), scn.toByteArray());
      return writeGen(new File(dir, "TESTAD01.GEN"), "ADRG", "TESTAD01.IMG", 0, "00001000020000000003");
   }

   /**
    * Writes TESTAS01.GEN, TESTAS01.IMG with the given compression (PCB 0, 4 or 8) and TESTAS01.QAL;
    * returns the GEN file.
    */
   static File writeAsrp(File dir, int pcb) throws IOException {
      ByteArrayOutputStream scn = new ByteArrayOutputStream();
      for (int[] tile : TILES) {
         for (int row = 0; row < TILE; row++) {
            int[] nibbles = new int[3 * TILE];
            int n = 0;
            for (int x = 0; x < TILE;) {
               int code = tile[row * TILE + x];
               int count = 0;
               while (x < TILE && tile[row * TILE + x] == code) {
                  x++;
                  count++;
               }
               if (pcb == 0) {
                  for (int i = 0; i < count; i++)
                     scn.write(code);
               }
               else if (pcb == 8) {
                  scn.write(count);
                  scn.write(code);
               }
               else {
                  nibbles[n++] = count;
                  nibbles[n++] = code >> 4;
                  nibbles[n++] = code & 0xf;
               }
            }
            // run-length nibbles are packed two to a byte, each row ending on a byte
            for (int i = 0; i < n; i += 2)
               scn.write(nibbles[i] << 4 | (i + 1 < n ? nibbles[i + 1] : 0));
         }
      }
      writeImg(new File(dir, "TESTAS01.IMG"), scn.toByteArray());
      Iso8211Writer qal = new Iso8211Writer()
            .describe("001", "RTY!RID", "(A(3),A(2))")
            .describe("COL", "*CCD!NSR!NSG!NSB", "(4I(3))");
      StringBuilder col = new StringBuilder();
      for (int[] p : PALETTE)
         col.append(String.format("%03d%03d%03d%03d", p[0], p[1], p[2], p[3]));
      qal.record("001", "QUV01").record("001", "QAL01", "COL", col.toString()).write(new File(dir, "TESTAS01.QAL"));
      return writeGen(new File(dir, "TESTAS01.GEN"), "ASRP", "TESTAS01.IMG", pcb, "00001000020000000003");
   }

   private static int colour(int code) {
      for (int[] p : PALETTE)
         if (p[0] == code)
            return p[1] << 16 | p[2] << 8 | p[3];
      throw new IllegalArgumentException();
   }

   private static void writeImg(File file, byte[] scn) throws IOException {
      new Iso8211Writer()
            .describe("001", "RTY!RID", "(A(3),A(2))")
            .describe("PAD", "PAD", "(A)")
            .describe("SCN", "*PIX", "(A(1))")
            .record("001", "IMG01", "PAD", "       ", "SCN", scn)
            .write(file);
   }

   private static File writeGen(File file, String product, String img, int pcb, String tim) throws IOException {
      Iso8211Writer gen = new Iso8211Writer()
            .describe("001", "RTY!RID", "(A(3),A(2))")
            .describe("DSI", "PRT!NAM", "(A(4),A(8))");
      String corners;
      if (product.equals("ADRG")) {
         gen.describe("GEN", "STR!LOD!LAD!UNIloa!SWO!SWA!NWO!NWA!NEO!NEA!SEO!SEA!SCA!ZNA!PSP!IMR!ARV!BRV!LSO!PSO!TXT",
               "(I(1),2R(6),I(3),A(11),A(10),A(11),A(10),A(11),A(10),A(11),A(10),I(9),I(2),R(5),A(1),2I(8),A(11),A(10),A)");
         corners = "+0100000.00+450000.00+0100000.00+460000.00+0103000.00+460000.00+0103000.00+450000.00";
      }
      else {
         gen.describe("GEN", "STR!LOD!LAD!UNIloa!SWO!SWA!NEO!NEA!SCA!ZNA!PSP!IMR!ARV!BRV!LSO!PSO!TXT",
               "(I(1),2R(6),I(3),A(11),A(10),A(11),A(10),I(9),I(2),R(5),A(1),2I(8),A(11),A(10),A)");
         corners = "+0036000.00+162000.00+0037800.00+165600.00";
      }
      gen.describe("SPR", "NUL!NUS!NLL!NLS!NFL!NFC!PNC!PNL!COD!ROD!POR!PCB!PVB!BAD!TIF",
            "(4I(6),2I(3),2I(6),5I(1),A(12),A(1))")
            .describe("TIM", "*TSI", "(I(5))");
      gen.record("001", "DSS01", "DSI", product + "TESTDATA");
      gen.record("001", "GIN01", "DSI", product + "TESTDATA",
            "GEN", "3000000000000000" + corners + "00025000003100.0N0000000000000000+0100000.00+460000.00TEST",
            "SPR", "000000000000000007000007002002000004000004000" + pcb + "8" + img + "Y",
            "TIM", tim);
      return gen.pad(30, '^').write(file);
   }
}
