/*
 * Checks the GeoTIFF data provider on TIFFs written with the JDK's TIFF ImageIO writer from
 * JaiDataProviderTest's blocks image, with GeoTIFF pixel scale, tie point and GeoKey directory
 * fields added to the default metadata. The tests read table info, with the coordsys taken from
 * the key's EPSG code and the bounds from the tie point and scale, and draw views using
 * JaiDataProviderTest's helpers. They also reuse one provider on two files, expect an EPSG code
 * the provider cannot map to fail, and write a registration .TAB that the TAB provider then opens
 * and draws.
 */
package com.zalberio.dp.geotiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import java.io.IOException;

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

  /**
   * JUnit injects a new temporary directory for each test, and every file geoTiff writes goes
   * there.
   */
  @TempDir
  File dir;

  /**
   * The 40x40 blocks image as a GeoTIFF in UTM zone 10N (EPSG 32610): tie point (0,0) at
   * (500000, 4100000), 30 m pixels.
   */
  File geoTiff() throws Exception {
    return geoTiff("blocks.tif", 500000, 32610);
  }

  /** As geoTiff(), named name, with tie point (0,0) at (x, 4100000) in the EPSG code cs. */
  File geoTiff(String name, double x, int cs) throws Exception {
    File tif = new File(dir, name);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Starts from the writer's default metadata for the blocks image's type, so the GeoTIFF fields
    // are added to an otherwise complete directory.
    TIFFDirectory tags = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(
        ImageTypeSpecifier.createFromRenderedImage(JaiDataProviderTest.blocks()), param));
    GeoTIFFTagSet geo = GeoTIFFTagSet.getInstance();
    // Every pixel is 30 x 30 model units, with no z scale.
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, 3,
        new double[] {30, 30, 0}));
    // The tie point puts raster (0,0) at model (x, 4100000), so 40 rows of 30 m reach down to y
    // 4098800. The key directory that follows is a four-short header plus two four-short key
    // entries, each holding its value inline. The char array carries the TIFF_SHORT values, which
    // is why cs is cast to char.
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE, 6,
        new double[] {0, 0, 0, x, 4100000, 0}));
    // header, GTModelTypeGeoKey = projected, ProjectedCSTypeGeoKey = cs
    tags.addTIFFField(new TIFFField(geo.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT, 12,
        new char[] {1, 1, 0, 2, 1024, 0, 1, 2, 3072, 0, 1, (char) cs}));
    // The stream is closed after writing, so the file is complete before any provider opens it.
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
    // x runs 500000 + 40 * 30 = 501200, and y runs 4100000 - 1200 = 4098800.
    JaiDataProviderTest.assertRect(new double[] {500000, 4098800, 501200, 4100000}, ti.getBounds());

    // the right half, drawn 40x80
    DoubleRect window = new DoubleRect(500600, 4098800, 501200, 4100000);
    // The right half is 20 pixels wide and 40 tall, so the 40x80 view draws each image pixel as
    // 2x2 device pixels.
    CoordSys pixels = JaiDataProviderTest.pixelCoordSys(utm10, window, 40, 80);
    java.awt.image.BufferedImage out = JaiDataProviderTest.draw(
        dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 80), null), 40, 80);
    // Row 20 is in the top half, which is green; row 60 is in the bottom half, which is yellow.
    assertEquals(JaiDataProviderTest.GREEN, out.getRGB(20, 20));
    assertEquals(JaiDataProviderTest.YELLOW, out.getRGB(20, 60));
  }

  @Test
  void oneProviderDescribesEachFile() throws Exception {
    DataProvider dp = new GeoTIFFDataProvider();
    // The first file is described first, so the second file's zone-11 coordsys and 600000 easting
    // must come from that file alone.
    dp.getTableInfo(new GeoTIFFTableDescHelper(geoTiff().toURI().toString()));
    RasterTableInfo ti = (RasterTableInfo) dp.getTableInfo(
        new GeoTIFFTableDescHelper(geoTiff("east.tif", 600000, 32611).toURI().toString()));
    assertEquals(CoordSysFactory.createCoordSys("EPSG:32611"), ti.getCoordSys());
    JaiDataProviderTest.assertRect(new double[] {600000, 4098800, 601200, 4100000}, ti.getBounds());
  }

  @Test
  void codeMissingFromTheTableIsNotFound() throws Exception {
    // 3035 (ETRS 89 / LAEA Europe) is not in micsys.txt, though its digits are in 23035's line
    File tif = geoTiff("laea.tif", 4000000, 3035);
    // The GeoTIFFInfo constructor itself throws, with exactly this message.
    IOException e = assertThrows(IOException.class, () -> new GeoTIFFInfo(tif.getPath()));
    assertEquals("Coordinate System not found", e.getMessage());
  }

  @Test
  void registrationWritesATabThatOpens() throws Exception {
    File tif = geoTiff();
    // The .tab is written into the same directory as the image, so the directory's TAB provider
    // can find it by the name "reg".
    new GeoTIFFInfo(tif.getPath()).getImageRegistration().toFile(new File(dir, "reg.tab").getPath());

    DataProvider dp = DataProviderFactory.getDataProvider(dir.getPath());
    TABTableDescHelper tdh = new TABTableDescHelper();
    tdh.setTableName("reg");
    TableInfo ti = dp.getTableInfo(tdh);
    CoordSys utm10 = CoordSysFactory.createCoordSys("EPSG:32610");
    assertEquals(utm10, ti.getCoordSys());
    JaiDataProviderTest.assertRect(new double[] {500000, 4098800, 501200, 4100000}, ti.getBounds());
    // The 1200 m bounds spread over 40 device pixels give 30 m each, which is one image pixel for
    // each device pixel.
    CoordSys pixels = JaiDataProviderTest.pixelCoordSys(utm10, ti.getBounds(), 40, 40);
    // The quadrants come in the same order as the blocks: red, green, blue, yellow.
    JaiDataProviderTest.assertQuadrants(JaiDataProviderTest.draw(
        dp.queryInRect(tdh, null, pixels, new DoubleRect(0, 0, 40, 40), null), 40, 40),
        new int[] {JaiDataProviderTest.RED, JaiDataProviderTest.GREEN, JaiDataProviderTest.BLUE, JaiDataProviderTest.YELLOW});
  }
}
