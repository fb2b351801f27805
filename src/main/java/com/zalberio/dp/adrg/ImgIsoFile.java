/*
 * Base for tiled image file readers: the constructor opens the file, reads its first data record,
 * finds where pixel data starts and calls the subclass's makeTIM to fill the tile table. Tile
 * geometry and compression settings come from the shared gen descriptor.
 */
package com.zalberio.dp.adrg;

import com.zalberio.iso8211.ISOFile;

import java.io.IOException;

abstract class ImgIsoFile extends ISOFile {

   /**
    * Offset of image data in the file
    */
   private int m_RGBOffset = 0;

   /**
    * Refference to gen file decriptor
    */
   private GenIsoFile m_genFile = null;

   /**
    * Size of image tile in bytes
    */
   private int m_tileSize = 0;

   public ImgIsoFile(String file, GenIsoFile gen) throws IOException {
      super();
      m_genFile = gen;
      // m_genFile and m_tileSize must be set before makeTIM runs, since subclass scans read
      // geometry and buffer sizes through them; 128 × 128 pixels give 16384.
      m_tileSize = getPNC() * getPNL();

      open(file);
      readDRRecord();

      // Pixel data begins after the DDR record plus the SCN field's offset within the first data
      // record, each with 24 added.
      m_RGBOffset = getDDRRecord().getRecordLength() + 24;
      m_RGBOffset += getDRRecord().getField("SCN").getOffset() + 24;

      makeTIM();
   }
   
   /**
    * Size of image tile in bytes
    */
   public int getTileSize() {
      return m_tileSize;
   }

   public abstract int[] getRGB(int i) throws IOException;

   public abstract byte[][] getRGBs(int i) throws IOException;
   
   public int getTilesWidth() {
      return m_genFile.getTilesDimension().width;
   }
   
   public int getTilesHeight() {
      return m_genFile.getTilesDimension().height;
   }

   public int getRGBOffset() {
      return m_RGBOffset;
   }

   public int getPNC() {
      return m_genFile.getPNC();
   }

   public int getPNL() {
      return m_genFile.getPNL();
   }

   public int[][] getTIM() {
      return m_genFile.getTIM();
   }

   public int getPCB() {
      return m_genFile.getPCB();
   }

   public int getPVB() {
      return m_genFile.getPVB();
   }

   protected abstract void makeTIM();

}
