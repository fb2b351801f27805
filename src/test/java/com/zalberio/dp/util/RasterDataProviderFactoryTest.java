/*
 * Checks that RasterDataProviderFactory picks a provider class from a raster file's name. It also
 * checks that a GridImageProducer over a single pixel reports completion to its consumer exactly
 * once.
 */
package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.grid.GridImageProducer;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The raster provider chosen for a raster file's suffix.
 */
public class RasterDataProviderFactoryTest {

  /**
   * Builds a file URL under /maps/ and returns only the simple class name of the provider chosen;
   * the table name t.tab is the same in every case.
   */
  static String provider(String file) throws Exception {
    return RasterDataProviderFactory.getRasterDataProviderBySuffix("t.tab", new URL("file:///maps/" + file))
        .getClass().getSimpleName();
  }

  @Test
  void providerBySuffix() throws Exception {
    // Suffixes match in either case: .PNG and .tif both give the JAI provider.
    assertEquals("JaiDataProvider", provider("a.PNG"));
    assertEquals("JaiDataProvider", provider("a.tif"));
    assertEquals("JaiDataProvider", provider("a.bmp"));
    assertEquals("AdrgDataProvider", provider("TRANSH01.GEN"));
    assertEquals("NitfDataProvider", provider("a.ntf"));
    assertEquals("DtedDataProvider", provider("n45.dt1"));
    assertEquals("ECWDataProvider", provider("a.ecw"));
    assertEquals("MrSIDDataProvider", provider("a.sid"));
    // RPF frame files: CIB series codes begin with I, the others are CADRG
    assertEquals("CibDataProvider", provider("00000011.I42"));
    assertEquals("CadrgDataProvider", provider("0BL2S011.GN2"));
  }

  @Test
  void gridImageIsReportedDoneOnce() {
    // The instance initializer sets up a 1 by 1 image and region with a one-int pixel buffer.
    // readRow fills that single pixel and endProduction does nothing, so adding a consumer runs a
    // whole production.
    GridImageProducer producer = new GridImageProducer() {
      { width = height = regionWidth = regionHeight = 1; pixels = new int[1]; }
      protected void readRow(int x, int y, int[] row) { row[0] = 0xff00ff00; }
      public Attribute getCellValue(int x, int y) { return null; }
      protected void endProduction() {}
    };
    final List statuses = new ArrayList();
    producer.addConsumer(new ImageConsumer() {
      public void setDimensions(int w, int h) {}
      public void setProperties(Hashtable p) {}
      public void setColorModel(ColorModel m) {}
      public void setHints(int h) {}
      public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int o, int s) {}
      public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int o, int s) {}
      public void imageComplete(int status) { statuses.add(Integer.valueOf(status)); }
    });
    // Exactly one STATICIMAGEDONE must arrive; a second completion call or any other status makes
    // the list differ.
    assertEquals(List.of(Integer.valueOf(ImageConsumer.STATICIMAGEDONE)), statuses);
  }
}
