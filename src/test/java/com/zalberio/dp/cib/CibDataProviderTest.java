/*
 * Tests the CIB provider on a generated gray frame stored as bare RPF. It checks the table info,
 * bounds and registration points, and draws views across subframe borders both directly and
 * through a raster TAB.
 */
package com.zalberio.dp.cib;

import static com.zalberio.dp.rpf.RpfTestFiles.EAST;
import static com.zalberio.dp.rpf.RpfTestFiles.NORTH;
import static com.zalberio.dp.rpf.RpfTestFiles.SOUTH;
import static com.zalberio.dp.rpf.RpfTestFiles.WEST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.rpf.RpfTestFiles;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A CIB frame written as bare RPF (no NITF wrapper), gray. */
class CibDataProviderTest {

  @TempDir
  File dir;

  /** The frame's gray level at a pixel, the masked subframe transparent */
  static int argb(int x, int y) {
    int index = RpfTestFiles.frameIndex(x, y);
    // Multiplying by 0x010101 copies the index into red, green and blue, so index 0x40 is expected
    // as 0xff404040.
    return index == RpfTestFiles.MISSING ? 0 : 0xff000000 | index * 0x010101;
  }

  @Test
  void tableInfoAndView() throws Exception {
    File frame = RpfTestFiles.cib(dir);
    CibDataProvider dp = new CibDataProvider();
    // The frame is loaded under a name and URL; getTableInfo then finds it through the URI string
    // in the descriptor.
    assertTrue(dp.loadImage("0000001A", frame.toURI().toURL()));
    RasterTableDescHelper tdh = new RasterTableDescHelper(null, frame.toURI().toString(), CoordSys.longLatWGS84, null);
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals(new Dimension(1536, 1536), ti.getRasterDimension());
    DoubleRect b = ti.getBounds();
    assertArrayEquals(new double[] {WEST, SOUTH, EAST, NORTH}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-9);
    // Map registration points run north-west, south-west, north-east, south-east.
    assertArrayEquals(new double[] {WEST, NORTH, WEST, SOUTH, EAST, NORTH, EAST, SOUTH}, ti.getMapRegistrationPoints(), 1e-9);
    // 244 lies just before the first subframe border at 256.
    RpfTestFiles.assertView(dp, tdh, WEST, NORTH, 1536, 244, 244, CibDataProviderTest::argb);
  }

  @Test
  void throughARasterTab() throws Exception {
    File frame = RpfTestFiles.cib(dir);
    RpfTestFiles.rasterTab(new File(dir, "photo.tab"), frame, WEST, NORTH, EAST, SOUTH, 1536, 1536);
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("photo");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals("photo", ti.getName());
    // 1270 lies just before the last subframe border at 1280, next to the masked subframe.
    RpfTestFiles.assertView(dp, tdh, WEST, NORTH, 1536, 1270, 1270, CibDataProviderTest::argb);
  }
}
