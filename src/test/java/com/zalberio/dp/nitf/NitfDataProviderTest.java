/*
 * Tests the NITF data provider on generated files. The first test loads an RGB image that its RPF
 * coverage section georeferences, then checks the table info, bounds, corners and drawn pixels.
 * Other tests cover reading table info alone, which must leave no file open, and the rejection of
 * a four-band image and of a file that is not NITF. The last test reaches a block-masked gray
 * image through a raster .TAB and the provider factory. Each test writes its files into the JUnit
 * temporary directory, and assertView compares drawn pixels with the RpfTestFiles formulas.
 */
package com.zalberio.dp.nitf;

import static com.zalberio.dp.rpf.RpfTestFiles.N_EAST;
import static com.zalberio.dp.rpf.RpfTestFiles.N_NORTH;
import static com.zalberio.dp.rpf.RpfTestFiles.N_SIZE;
import static com.zalberio.dp.rpf.RpfTestFiles.N_SOUTH;
import static com.zalberio.dp.rpf.RpfTestFiles.N_WEST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.OpenFiles;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.rpf.RpfTestFiles;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NitfDataProviderTest {

  @TempDir
  File dir;

  @Test
  void tableInfoAndView() throws Exception {
    File nitf = RpfTestFiles.nitf(dir);
    NitfDataProvider dp = new NitfDataProvider();
    // The name given here is the one the table info reports below.
    assertTrue(dp.loadImage("image", nitf.toURI().toURL()));
    RasterTableDescHelper tdh = new RasterTableDescHelper(null, nitf.toURI().toString(), CoordSys.longLatWGS84, null);
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals("image", ti.getName());
    assertEquals(CoordSys.longLatWGS84, ti.getCoordSys());
    assertEquals(new Dimension(N_SIZE, N_SIZE), ti.getRasterDimension());
    DoubleRect b = ti.getBounds();
    // The bounds come from the coverage section: west -100, south 39, east -99 and north 40, with
    // 128 pixels spanning one degree each way.
    assertArrayEquals(new double[] {N_WEST, N_SOUTH, N_EAST, N_NORTH}, new double[] {b.xmin, b.ymin, b.xmax, b.ymax}, 1e-9);
    // The corners are x, y pairs in the order NW, SW, NE, SE.
    assertArrayEquals(new double[] {N_WEST, N_NORTH, N_WEST, N_SOUTH, N_EAST, N_NORTH, N_EAST, N_SOUTH},
                      ti.getMapRegistrationPoints(), 1e-9);
    // where the four blocks meet
    RpfTestFiles.assertView(dp, tdh, N_WEST, N_NORTH, N_SIZE, 52, 52, (x, y) -> 0xff000000 | RpfTestFiles.nitfRgb(x, y));
  }

  @Test
  void cornersFromTheFileLeaveItClosed() throws Exception {
    RasterTableDescHelper tdh = new RasterTableDescHelper(null, RpfTestFiles.nitf(dir).toURI().toString(), CoordSys.longLatWGS84, null);
    NitfDataProvider dp = new NitfDataProvider();
    // No loadImage is called first, so the corners must come straight from the file, and
    // afterwards OpenFiles must report no file open in the directory.
    dp.getTableInfo(tdh);
    assertEquals(0, OpenFiles.count(dir, ""));
  }

  @Test
  void loadImageThrowsForAnImageOfFourBands() throws Exception {
    File multi = RpfTestFiles.multiNitf(dir);
    // multiNitf declares four bands of representation M, and loadImage answers with an
    // IOException.
    assertThrows(IOException.class, () -> new NitfDataProvider().loadImage("multi", multi.toURI().toURL()));
    // a file that is no NITF fails, and leaves no file open
    File text = new File(dir, "text.ntf");
    java.nio.file.Files.writeString(text.toPath(), "no image in here, only some text");
    assertThrows(IOException.class, () -> new NitfImageReader(text));
    // The failed constructor must leave no file named text open.
    assertEquals(0, OpenFiles.count(dir, "text"));
  }

  @Test
  void maskedImageThroughARasterTab() throws Exception {
    // no RPF coverage: the .TAB registers the image; block 1 is not recorded
    File nitf = RpfTestFiles.maskedNitf(dir);
    RpfTestFiles.rasterTab(new File(dir, "gray.tab"), nitf, N_WEST, N_NORTH, N_EAST, N_SOUTH, N_SIZE, N_SIZE);
    // maskedNitf carries no RPF sections, so the corners come only from the .TAB written above,
    // found through the factory for the directory.
    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("gray");
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    assertEquals(new Dimension(N_SIZE, N_SIZE), ti.getRasterDimension());
    // one band: gray levels of the (linear) CS_GRAY colour space
    ColorModel gray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                                              Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    // Image pixels 52 to 75 cross the block edge at 64 both ways, so block 1, which the mask marks
    // as not recorded, must draw as gray level 0.
    RpfTestFiles.assertView(dp, tdh, N_WEST, N_NORTH, N_SIZE, 52, 52,
                            (x, y) -> gray.getRGB(new byte[] {(byte) RpfTestFiles.maskedGray(x, y)}));
  }
}
