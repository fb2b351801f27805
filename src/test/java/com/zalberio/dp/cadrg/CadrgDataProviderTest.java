/*
 * Tests the CADRG provider on a generated 1536x1536 frame. It covers table info and registration,
 * and views across subframe borders. It also checks reading a single 256-pixel tile, that files
 * are released after reading or failed parsing, access through a raster TAB, and rejection of NITF
 * data without an RPF header. argb gives each frame pixel's expected colour.
 */
package com.zalberio.dp.cadrg;

import static com.zalberio.dp.rpf.RpfTestFiles.EAST;
import static com.zalberio.dp.rpf.RpfTestFiles.NORTH;
import static com.zalberio.dp.rpf.RpfTestFiles.SOUTH;
import static com.zalberio.dp.rpf.RpfTestFiles.WEST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.OpenFiles;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.rpf.RpfFormatException;
import com.zalberio.dp.rpf.RpfFrame;
import com.zalberio.dp.rpf.RpfImageReader;
import com.zalberio.dp.rpf.RpfTestFiles;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CadrgDataProviderTest {

  @TempDir
  File dir;

  /** The frame's colour at a pixel: the 216-colour table, the masked subframe transparent */
  static int argb(int x, int y) {
    // frameIndex gives the pixel's colour index; the masked subframe has the MISSING index and
    // must draw fully transparent, other indices opaque.
    int index = RpfTestFiles.frameIndex(x, y);
    return index == RpfTestFiles.MISSING ? 0 : 0xff000000 | RpfTestFiles.cadrgRgb(index);
  }

  @Test
  void tableInfoAndView() throws Exception {
    File frame = RpfTestFiles.cadrg(dir);
    CadrgDataProvider dp = new CadrgDataProvider();
    assertTrue(dp.loadImage("0000001A", frame.toURI().toURL()));
    RasterTableDescHelper tdh = new RasterTableDescHelper(null, frame.toURI().toString(), CoordSys.longLatWGS84, null);
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals("0000001A", ti.getName());
    assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
    // Six 256-pixel subframes to a side give 1536 pixels each way.
    assertEquals(new Dimension(1536, 1536), ti.getRasterDimension());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] {WEST, SOUTH, EAST, NORTH}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-9);
    assertEquals(4, ti.getNumberOfRegistrationPoints());
    // the top left pixel is at the north-west corner
    assertArrayEquals(new double[] {0, 0, 0, 1536, 1536, 0, 1536, 1536}, ti.getRasterRegistrationPoints(), 1e-9);
    assertArrayEquals(new double[] {WEST, NORTH, WEST, SOUTH, EAST, NORTH, EAST, SOUTH}, ti.getMapRegistrationPoints(), 1e-9);
    // where subframes 0, 1, 6 and 7 meet, and where 28, 29, 34 and the masked 35 meet
    RpfTestFiles.assertView(dp, tdh, WEST, NORTH, 1536, 244, 244, CadrgDataProviderTest::argb);
    RpfTestFiles.assertView(dp, tdh, WEST, NORTH, 1536, 1270, 1270, CadrgDataProviderTest::argb);
  }

  @Test
  void readTileGivesThatTilesPixels() throws Exception {
    RpfImageReader reader = new RpfImageReader(RpfTestFiles.cadrg(dir));
    try {
      // Arguments 1 and 2 pick the tile starting at frame pixel 256, 512, so tile pixel x, y must
      // equal frame pixel 256 + x, 512 + y; every fifth column and seventh row is sampled.
      BufferedImage tile = reader.readTile(0, 1, 2);
      for (int x = 0; x < 256; x += 5) {
        for (int y = 0; y < 256; y += 7) {
          assertEquals(argb(256 + x, 512 + y), tile.getRGB(x, y), "pixel " + x + "," + y);
        }
      }
    } finally {
      // Disposing in finally releases the reader's file even when an assertion fails.
      reader.dispose();
    }
  }

  @Test
  void frameReadFromAFileNameReleasesIt() throws Exception {
    String frame = RpfTestFiles.cadrg(dir).getPath(), plain = RpfTestFiles.plainNitf(dir).getPath();
    new RpfFrame(frame).dispose();
    assertThrows(RpfFormatException.class, () -> new RpfFrame(plain));
    assertThrows(RpfFormatException.class, () -> new RpfImageReader(plain));
    // No file in the temporary directory may stay open, neither after dispose nor after the
    // constructors that rejected the plain NITF file.
    assertEquals(0, OpenFiles.count(dir, ""));
  }

  @Test
  void throughARasterTab() throws Exception {
    File frame = RpfTestFiles.cadrg(dir);
    RpfTestFiles.rasterTab(new File(dir, "chart.tab"), frame, WEST, NORTH, EAST, SOUTH, 1536, 1536);
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("chart");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    // Through the TAB the table takes the TAB's name, not the frame's.
    assertEquals("chart", ti.getName());
    assertEquals(new Dimension(1536, 1536), ti.getRasterDimension());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] {WEST, SOUTH, EAST, NORTH}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-9);
    RpfTestFiles.assertView(dp, tdh, WEST, NORTH, 1536, 500, 250, CadrgDataProviderTest::argb);
  }

  @Test
  void loadImageThrowsForANitfFileWithoutRpfHeader() throws Exception {
    File plain = RpfTestFiles.plainNitf(dir);
    assertThrows(IOException.class, () -> new CadrgDataProvider().loadImage("plain", plain.toURI().toURL()));
  }
}
