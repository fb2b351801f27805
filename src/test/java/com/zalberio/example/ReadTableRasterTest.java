package com.zalberio.example;

import com.zalberio.dp.jai.JaiDataProviderTest;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example draws a raster table into a PNG.
 */
public class ReadTableRasterTest {

  @TempDir
  File dir;

  @Test
  void drawsARasterTableIntoAPng() throws Exception {
    JaiDataProviderTest.blocksTab(dir);
    File png = new File(dir, "out.png");
    ReadTable.main(new String[] {dir.getPath(), "blocks", png.getPath(), "100", "60"});
    JaiDataProviderTest.assertQuadrants(ImageIO.read(png), new int[] {JaiDataProviderTest.RED,
        JaiDataProviderTest.GREEN, JaiDataProviderTest.BLUE, JaiDataProviderTest.YELLOW});
    // a view of the top right block only
    ReadTable.main(new String[] {dir.getPath(), "blocks", png.getPath(), "100", "60", "12", "18", "14", "20"});
    int g = JaiDataProviderTest.GREEN;
    JaiDataProviderTest.assertQuadrants(ImageIO.read(png), new int[] {g, g, g, g});
  }
}
