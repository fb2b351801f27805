package com.zalberio.dp.geotiff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.JaiDataProviderTest;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.util.DoubleRect;

import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GeoTIFF: table info from its GeoKeys, drawing, and the .TAB registration file.
 */
public class GeoTIFFDataProviderTest {

  @TempDir
  File dir;

  /**
   * The 40x40 blocks image as a GeoTIFF in UTM zone 10N (EPSG 32610): tie point (0,0) at
   * (500000, 4100000), 30 m pixels.
   */
  File geoTiff() throws Exception {
    File tif = new File(dir, "blocks.tif");
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    TIFFDirectory tags = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(
        ImageTypeSpecifier.createFromRenderedImage(JaiDataProviderTest.blocks()), param));
    GeoTIFFTagSet geo = GeoTIFFTagSet.getInstance();
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, 3,
        new double[] {30, 30, 0}));
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE, 6,
        new double[] {0, 0, 0, 500000, 4100000, 0}));
    // header, GTModelTypeGeoKey = projected, ProjectedCSTypeGeoKey = 32610
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT, 12,
        new char[] {1, 1, 0, 2, 1024, 0, 1, 2, 3072, 0, 1, 32610}));
    ImageOutputStream out = ImageIO.createImageOutputStream(tif);
    writer.setOutput(out);
    writer.write(null, new IIOImage(JaiDataProviderTest.blocks(), null, tags.getAsMetadata()), param);
    out.close();
    return tif;
  }

  @Test
  void geoTiffTableInfoAndView() throws Exception {
    DataProvider dp = new GeoTIFFDataProvider();
    GeoTIFFTableDescHelper tdh = new GeoTIFFTableDescHelper(geoTiff().toURI().toString());

    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(tdh);
    CoordSys utm10 = CoordSysFactory.createCoordSys("EPSG:32610");
    assertEquals(utm10, ti.getCoordSys());
    assertEquals(40, ti.getRasterDimension().height);
    JaiDataProviderTest.assertRect(new double[] {500000, 4098800, 501200, 4100000}, ti.getBounds());

    // the right half, drawn 40x80
    DoubleRect window = new DoubleRect(500600, 4098800, 501200, 4100000);
    CoordSys pixels = JaiDataProviderTest.pixelCoordSys(utm10, window, 40, 80);
    java.awt.image.BufferedImage out = JaiDataProviderTest.draw(
        dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 80), null), 40, 80);
    assertEquals(JaiDataProviderTest.GREEN, out.getRGB(20, 20));
    assertEquals(JaiDataProviderTest.YELLOW, out.getRGB(20, 60));
  }

  @Test
  void registrationWritesATabThatOpens() throws Exception {
    File tif = geoTiff();
    new GeoTIFFInfo(tif.getPath()).getImageRegistration().toFile(new File(dir, "reg.tab").getPath());

    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("reg");
    TableInfo ti = dp.getTableInfo(tdh);
    CoordSys utm10 = CoordSysFactory.createCoordSys("EPSG:32610");
    assertEquals(utm10, ti.getCoordSys());
    JaiDataProviderTest.assertRect(new double[] {500000, 4098800, 501200, 4100000}, ti.getBounds());
    CoordSys pixels = JaiDataProviderTest.pixelCoordSys(utm10, ti.getBounds(), 40, 40);
    JaiDataProviderTest.assertQuadrants(JaiDataProviderTest.draw(
        dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40),
        new int[] {JaiDataProviderTest.RED, JaiDataProviderTest.GREEN, JaiDataProviderTest.BLUE, JaiDataProviderTest.YELLOW});
  }
}
