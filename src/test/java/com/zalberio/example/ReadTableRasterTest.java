package com.zalberio.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    // x 3..15, y 1..11: columns 3..14, rows 1..10, drawn at /2 from an odd pixel
    ReadTable.main(new String[] {dir.getPath(), "pixels", png.getPath(), "6", "5", "3", "1", "15", "11"});
    assertPixels(src, 3, 1, 0.5, ImageIO.read(png));
  }

  /** Each pixel of out shows one of the source pixels it covers, from (ox, oy) at this scale. */
  private static void assertPixels(BufferedImage src, int ox, int oy, double scale, BufferedImage out) {
    for (int y = 0; y < out.getHeight(); y++) {
      for (int x = 0; x < out.getWidth(); x++) {
        // the source pixel (col, row) is coloured col * 16, row * 16, 0x80
        int rgb = out.getRGB(x, y) & 0xffffff, col = (rgb >> 16) / 16, row = (rgb >> 8 & 0xff) / 16;
        assertEquals(Integer.toHexString(src.getRGB(col, row) & 0xffffff), Integer.toHexString(rgb));
        assertTrue(col >= ox + (int) Math.floor(x / scale) && col < ox + Math.ceil((x + 1) / scale)
                   && row >= oy + (int) Math.floor(y / scale) && row < oy + Math.ceil((y + 1) / scale),
                   "pixel " + x + "," + y + " shows " + col + "," + row);
      }
    }
  }
}
