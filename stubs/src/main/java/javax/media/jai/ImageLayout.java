/*
 * Stand-in for JAI's javax.media.jai.ImageLayout (the JAI jar is not on Maven Central): a small
 * replacement holding the bounds, tile grid, SampleModel and ColorModel of an image. Only the
 * constructor the code calls plus the getters PlanarImage reads.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/** The layout of a PlanarImage: bounds, tile grid, sample and colour model. */
public class ImageLayout {

  private final int minX, minY, width, height;
  private final int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
  private final SampleModel sampleModel;
  private final ColorModel colorModel;

  public ImageLayout(int minX, int minY, int width, int height, int tileGridXOffset,
                     int tileGridYOffset, int tileWidth, int tileHeight,
                     SampleModel sampleModel, ColorModel colorModel) {
    this.minX = minX;
    this.minY = minY;
    this.width = width;
    this.height = height;
    this.tileGridXOffset = tileGridXOffset;
    this.tileGridYOffset = tileGridYOffset;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.sampleModel = sampleModel;
    this.colorModel = colorModel;
  }

  public int getMinX() { return minX; }
  public int getMinY() { return minY; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getTileGridXOffset() { return tileGridXOffset; }
  public int getTileGridYOffset() { return tileGridYOffset; }
  public int getTileWidth() { return tileWidth; }
  public int getTileHeight() { return tileHeight; }
  public SampleModel getSampleModel() { return sampleModel; }
  public ColorModel getColorModel() { return colorModel; }
}
