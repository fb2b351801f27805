/*
 * Stand-in for JAI's javax.media.jai.PlanarImage (the JAI jar is not on Maven Central): a small
 * replacement, a tiled java.awt.image.RenderedImage whose layout is set by setImageLayout and whose
 * tiles come from getTile; getData and copyData assemble tiles with java.awt.image.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/** A tiled image; subclasses set its layout and supply the tiles. */
public abstract class PlanarImage implements RenderedImage {

  private int minX, minY, width, height;
  private int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
  private SampleModel sampleModel;
  private ColorModel colorModel;

  /**
   * Takes bounds, tile grid, sample and colour model from the layout. A SampleModel of another
   * size than a tile is replaced by a compatible one of the tile size.
   */
  protected void setImageLayout(ImageLayout layout) {
    minX = layout.getMinX();
    minY = layout.getMinY();
    width = layout.getWidth();
    height = layout.getHeight();
    tileGridXOffset = layout.getTileGridXOffset();
    tileGridYOffset = layout.getTileGridYOffset();
    tileWidth = layout.getTileWidth() > 0 ? layout.getTileWidth() : width;
    tileHeight = layout.getTileHeight() > 0 ? layout.getTileHeight() : height;
    SampleModel sm = layout.getSampleModel();
    if (sm != null && (sm.getWidth() != tileWidth || sm.getHeight() != tileHeight)) {
      sm = sm.createCompatibleSampleModel(tileWidth, tileHeight);
    }
    sampleModel = sm;
    colorModel = layout.getColorModel();
  }

  public abstract Raster getTile(int tileX, int tileY);

  /** Releases what the image holds; nothing in the base class. */
  public synchronized void dispose() {
  }

  public int getMinX() { return minX; }
  public int getMinY() { return minY; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getTileWidth() { return tileWidth; }
  public int getTileHeight() { return tileHeight; }
  public int getTileGridXOffset() { return tileGridXOffset; }
  public int getTileGridYOffset() { return tileGridYOffset; }
  public SampleModel getSampleModel() { return sampleModel; }
  public ColorModel getColorModel() { return colorModel; }

  public int getMinTileX() { return Math.floorDiv(minX - tileGridXOffset, tileWidth); }
  public int getMinTileY() { return Math.floorDiv(minY - tileGridYOffset, tileHeight); }
  public int getNumXTiles() {
    return Math.floorDiv(minX + width - 1 - tileGridXOffset, tileWidth) - getMinTileX() + 1;
  }
  public int getNumYTiles() {
    return Math.floorDiv(minY + height - 1 - tileGridYOffset, tileHeight) - getMinTileY() + 1;
  }

  public Vector<RenderedImage> getSources() { return null; }
  public Object getProperty(String name) { return Image.UndefinedProperty; }
  public String[] getPropertyNames() { return null; }

  public Raster getData() {
    return getData(new Rectangle(minX, minY, width, height));
  }

  public Raster getData(Rectangle rect) {
    WritableRaster raster = Raster.createWritableRaster(
        sampleModel.createCompatibleSampleModel(rect.width, rect.height), new Point(rect.x, rect.y));
    return copyData(raster);
  }

  /** Fills the raster, where it overlaps the image, from the tiles. */
  public WritableRaster copyData(WritableRaster raster) {
    if (raster == null) {
      return (WritableRaster) getData();
    }
    Rectangle want = raster.getBounds().intersection(new Rectangle(minX, minY, width, height));
    if (want.isEmpty()) {
      return raster;
    }
    int tx0 = Math.floorDiv(want.x - tileGridXOffset, tileWidth);
    int ty0 = Math.floorDiv(want.y - tileGridYOffset, tileHeight);
    int tx1 = Math.floorDiv(want.x + want.width - 1 - tileGridXOffset, tileWidth);
    int ty1 = Math.floorDiv(want.y + want.height - 1 - tileGridYOffset, tileHeight);
    for (int ty = ty0; ty <= ty1; ty++) {
      for (int tx = tx0; tx <= tx1; tx++) {
        Raster tile = getTile(tx, ty);
        Rectangle part = tile == null ? null : tile.getBounds().intersection(want);
        if (part != null && !part.isEmpty()) {
          // only the overlap, as some rasters' setRect mis-clip a larger source
          raster.setRect(tile.createChild(part.x, part.y, part.width, part.height, part.x, part.y, null));
        }
      }
    }
    return raster;
  }
}
