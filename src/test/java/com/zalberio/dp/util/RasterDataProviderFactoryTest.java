package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The raster provider chosen for a raster file's suffix.
 */
public class RasterDataProviderFactoryTest {

  static String provider(String file) throws Exception {
    return RasterDataProviderFactory.getRasterDataProviderBySuffix("t.tab", new URL("file:///maps/" + file))
        .getClass().getSimpleName();
  }

  @Test
  void providerBySuffix() throws Exception {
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
}
