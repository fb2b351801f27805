package com.zalberio.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
    // a 16 x 12 image of distinct pixels over x 0..16, y 0..12
    BufferedImage src = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 12; y++) {
      for (int x = 0; x < 16; x++) {
        src.setRGB(x, y, x * 16 << 16 | y * 16 << 8 | 0x80);
      }
    }
    ImageIO.write(src, "png", new File(dir, "pixels.png"));
    Files.write(new File(dir, "pixels.tab").toPath(), Arrays.asList("!table", "!version 300",
        "!charset WindowsLatin1", "", "Definition Table", "  File \"pixels.png\"", "  Type \"RASTER\"",
        "  (0,12) (0,0) Label \"Pt 1\",", "  (16,12) (16,0) Label \"Pt 2\",", "  (0,0) (0,12) Label \"Pt 3\"",
        "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
    File png = new File(dir, "out.png");
    ReadTable.main(new String[] {dir.getPath(), "pixels", png.getPath(), "16", "12"});
    assertPixels(src, 0, 0, 1, ImageIO.read(png));
    // x 4..10, y 4..9: columns 4..9, rows 3..7, drawn at x2
    ReadTable.main(new String[] {dir.getPath(), "pixels", png.getPath(), "12", "10", "4", "4", "10", "9"});
    assertPixels(src, 4, 3, 2, ImageIO.read(png));
  }

  /** Each pixel of out shows source pixel (ox + x / scale, oy + y / scale). */
  private static void assertPixels(BufferedImage src, int ox, int oy, int scale, BufferedImage out) {
    for (int y = 0; y < out.getHeight(); y++) {
      for (int x = 0; x < out.getWidth(); x++) {
        assertEquals(Integer.toHexString(src.getRGB(ox + x / scale, oy + y / scale)),
                     Integer.toHexString(out.getRGB(x, y)), "pixel " + x + "," + y);
      }
    }
  }
}
