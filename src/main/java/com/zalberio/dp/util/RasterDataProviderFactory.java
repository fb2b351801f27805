package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;

import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Gives the raster DataProvider for a raster file's suffix.
 */
public final class RasterDataProviderFactory {

  private RasterDataProviderFactory() {
  }

  /**
   * A new provider for the raster at the URL, chosen by its suffix: .gen ADRG/ASRP, .ntf NITF,
   * .dt0 to .dt2 DTED, .ecw ECW, .sid MrSID, an image suffix that ImageIO reads (gif, jpg, png,
   * tif, ...) the plain image provider, another three-letter suffix an RPF frame (CIB when the
   * series code begins with I, else CADRG).
   * @param tableName the raster table's TAB file name
   */
  public static DataProvider getRasterDataProviderBySuffix(String tableName, URL rasterUrl) throws Exception {
    String path = rasterUrl.getFile();
    String suffix = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    String name;
    if (suffix.equals("gen")) {
      name = "com.zalberio.dp.adrg.AdrgDataProvider";
    } else if (suffix.equals("ntf") || suffix.equals("nitf")) {
      name = "com.zalberio.dp.nitf.NitfDataProvider";
    } else if (suffix.matches("dt[0-2]")) {
      name = "com.zalberio.dp.dted.DtedDataProvider";
    } else if (suffix.equals("ecw")) {
      name = "com.zalberio.dp.ecw.ECWDataProvider";
    } else if (suffix.equals("sid")) {
      name = "com.zalberio.dp.mrsid.MrSIDDataProvider";
    } else if (!ImageIO.getImageReadersBySuffix(suffix).hasNext() && suffix.length() == 3) {
      name = suffix.startsWith("i") ? "com.zalberio.dp.cib.CibDataProvider"
                                    : "com.zalberio.dp.cadrg.CadrgDataProvider";
    } else {
      name = "com.zalberio.dp.jai.JaiDataProvider";
    }
    return (DataProvider) Class.forName(name).getDeclaredConstructor().newInstance();
  }
}
