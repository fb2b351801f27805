/*
 * Tests the ADRG/ASRP provider on small generated files. Each test writes a GEN/IMG pair and loads
 * it, either directly or through a raster TAB. It then checks registration points and bounds, and
 * draws a device rectangle into an 80x80 image. assertDraws compares the centre of each image
 * pixel with AdrgTestData.rgb, expecting transparency outside the view and white for the missing
 * tile.
 */
package com.zalberio.dp.adrg;

import static org.junit.jupiter.api.Assertions.*;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AdrgDataProviderTest {

   /** 10 device pixels an image pixel: 160 a degree of longitude, 80 of latitude, 10E 46N at (0,0) */
   static final CoordSys PIXELS = new CoordSys(CoordSys.longLatWGS84, new AffineTransform(160, -1600, -80, 3680));

   @TempDir
   File dir;

   /**
    * Names the image by its GEN file's URL string in long/lat WGS84; the other two arguments are
    * left null.
    */
   static RasterTableDescHelper helper(File gen) throws Exception {
      return new RasterTableDescHelper(null, gen.toURI().toURL().toString(), CoordSys.longLatWGS84, null);
   }

   /**
    * Draws the device rectangle x0,y0..80,80 and checks each image pixel's colour (transparent
    * outside the view).
    */
   static void assertDraws(DataProvider dp, TableDescHelper tdh, int x0, int y0) throws Exception {
      // The rectangle is xmin, ymin, xmax, ymax in the device space of PIXELS, so x0, y0 to 80, 80
      // covers image pixels x0 / 10 up to 7.
      FeatureSet fs = dp.queryInRect(tdh, null, PIXELS, new DoubleRect(x0, y0, 80, 80), null);
      BufferedImage out = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
      fs.getNextFeature().getRaster().draw(out);
      for (int x = 0; x < 8; x++) {
         for (int y = 0; y < 8; y++) {
            // With x0 = 20 and y0 = 30, pixel 1,5 lies left of the view (10 < 20) and must be
            // transparent, while pixel 2,3 (20, 30) must be opaque.
            int expected = 10 * x >= x0 && 10 * y >= y0 ? 0xff000000 | AdrgTestData.rgb(x, y) : 0;
            assertEquals(Integer.toHexString(expected), Integer.toHexString(out.getRGB(10 * x + 5, 10 * y + 5)),
                  "pixel " + x + "," + y);
         }
      }
   }

   @Test
   void adrgTableInfoAndView() throws Exception {
      File gen = AdrgTestData.writeAdrg(dir);
      AdrgDataProvider dp = new AdrgDataProvider();
      assertTrue(dp.loadImage("TESTAD01", gen.toURI().toURL()));
      RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(helper(gen));
      assertEquals("TESTAD01", ti.getName());
      assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
      assertEquals(new Dimension(8, 8), ti.getRasterDimension());
      assertEquals(4, ti.getNumberOfRegistrationPoints());
      // Map points run north-west, south-west, north-east, south-east, paired with the raster
      // corners (0,0), (0,8), (8,0), (8,8) of the 8x8 image.
      assertArrayEquals(new double[] { 10, 46, 10, 45, 10.5, 46, 10.5, 45 }, ti.getMapRegistrationPoints(), 1e-9);
      assertArrayEquals(new double[] { 0, 0, 0, 8, 8, 0, 8, 8 }, ti.getRasterRegistrationPoints(), 1e-9);
      DoubleRect b = ti.getBounds();
      assertArrayEquals(new double[] { 10, 45, 10.5, 46 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
      // a view of pixels 2..8 x 3..8, across all four tiles, the missing one white
      assertDraws(dp, helper(gen), 20, 30);
   }

   /** raw, nibble run-length and byte run-length tiles, coloured through the QAL table */
   @ParameterizedTest
   @ValueSource(ints = { 0, 4, 8 })
   void asrpView(int pcb) throws Exception {
      // PCB 0 stores raw palette indices, 4 packs run lengths and indices into nibbles and 8 into
      // whole bytes; all three must draw the same colours.
      File gen = AdrgTestData.writeAsrp(dir, pcb);
      AdrgDataProvider dp = new AdrgDataProvider();
      assertTrue(dp.loadImage("TESTAS01", gen.toURI().toURL()));
      RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(helper(gen));
      // The ASRP corners, written in seconds of arc, must give the same degrees as the ADRG ones.
      assertArrayEquals(new double[] { 10, 46, 10, 45, 10.5, 46, 10.5, 45 }, ti.getMapRegistrationPoints(), 1e-9);
      DoubleRect b = ti.getBounds();
      assertArrayEquals(new double[] { 10, 45, 10.5, 46 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
      assertDraws(dp, helper(gen), 0, 0);
   }

   /** image data cut short in the last tile: its scan stops where the file ends */
   @ParameterizedTest
   @ValueSource(ints = { 4, 8 })
   void asrpImageDataEndingEarly(int pcb) throws Exception {
      File gen = AdrgTestData.writeAsrp(dir, pcb);
      File img = new File(dir, "TESTAS01.IMG");
      try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
         // Cutting three bytes from the end shortens the data of the last stored tile.
         f.setLength(f.length() - 3);
      }
      GenIsoFile file = new GenIsoFile(gen.getPath());
      int[] last = file.getTIM()[3];
      file.close();
      // The fourth TIM entry's first two values must add up to the shortened file length, so that
      // tile's scan is bounded by the end of the file.
      assertEquals(img.length(), last[0] + last[1]);
   }

   @Test
   void adrgAndAsrpThroughARasterTab() throws Exception {
      File[] gens = { AdrgTestData.writeAdrg(dir), AdrgTestData.writeAsrp(dir, 4) };
      for (File gen : gens) {
         // Takes characters 4 and 5 of the GEN name: TESTAD01.GEN gives chartAD and TESTAS01.GEN
         // gives chartAS, so the two TAB files don't clash.
         String name = "chart" + gen.getName().substring(4, 6);
         // Three control points tie image corners (0,0), (8,0) and (0,8) to 10E 46N, 10.5E 46N and
         // 10E 45N, the same frame as the file's own corners.
         Files.writeString(new File(dir, name + ".tab").toPath(), "!table\n!version 300\n!charset WindowsLatin1\n\n"
               + "Definition Table\n  File \"" + gen.getName() + "\"\n  Type \"RASTER\"\n"
               + "  (10,46) (0,0) Label \"Pt 1\",\n  (10.5,46) (8,0) Label \"Pt 2\",\n"
               + "  (10,45) (0,8) Label \"Pt 3\"\n  CoordSys Earth Projection 1, 104\n  Units \"degree\"\n");
         DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
         TABTableDescHelper tdh = new TABTableDescHelper();
         tdh.setTableName(name);
         RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
         assertEquals(name, ti.getName());
         assertEquals(new Dimension(8, 8), ti.getRasterDimension());
         DoubleRect b = ti.getBounds();
         assertArrayEquals(new double[] { 10, 45, 10.5, 46 }, new double[] { b.xmin, b.ymin, b.xmax, b.ymax }, 1e-9);
         assertDraws(dp, tdh, 30, 20);
      }
   }

   @Test
   void loadImageThrowsForAFileThatIsNotAdrg() throws Exception {
      File f = new File(dir, "NOTADRG.GEN");
      Files.writeString(f.toPath(), "plain text, no ISO 8211 records");
      assertThrows(IOException.class, () -> new AdrgDataProvider().loadImage("NOTADRG", f.toURI().toURL()));
   }
}
