/*
 * Decodes the tiles of an ASRP-style image file into pixel colors, using a color table read from a
 * sibling file with the same base name. The superclass constructor calls makeTIM, which walks the
 * compressed data once through the buffered read method and records each stored tile's byte offset
 * and length in the tile table shared with the gen descriptor. getRGB and getRGBs seek to a tile's
 * recorded offset, read exactly its bytes and expand them by PCB mode: 0 is one index byte per
 * pixel, 4 is packed 12-bit run codes, 8 is byte pairs of run length and index. Indexes map
 * through the color table to packed ARGB ints or to separate red, green and blue planes.
 */
package com.zalberio.dp.adrg;

import java.io.IOException;

public class AsrpIsoFile extends ImgIsoFile {

   /**
    * Color table file descriptor
    */
   private QalIsoFile m_qal = null;

   /**
    * Read buffer for raw image data
    */
   private byte[] m_buffer = null;

   /**
    * Current position in buffer
    */
   private int m_bufPosition = 0;

   /**
    * Actual end of data in buffer
    */
   private int m_bufEnd = 0;

   /**
    * True if there is unused data in buffer
    */
   private boolean m_bufGood = false;
   
   /**
    * @param file - file name
    * @param genFile - gen file descriptor
    * @throws IOException
    */
   public AsrpIsoFile(String file, GenIsoFile genFile) throws IOException {
      // The superclass constructor, and so makeTIM, runs before the rest of this constructor, so
      // m_qal is still null while tiles are scanned; makeTIM does not use it.
      super(file, genFile);
      
      int index = file.lastIndexOf('.');
      // Replaces everything after the last dot with the color table extension, upper case only for
      // a name ending in IMG: "maps/A1.IMG" becomes "maps/A1.QAL" and "a1.img" becomes "a1.qal".
      String qal = file.substring(0, index+1) + (file.endsWith("IMG") ? "QAL" : "qal");
      m_qal = new QalIsoFile(qal);
   }

   /**
    * Throws unless count items starting at offset fit in an array of the given length; offset 250,
    * count 10, length 256 fails because 260 exceeds 256. The decoders call it before their output
    * writes and tile reads, so a bad run length raises an IOException instead of an index error.
    */
   private static void checkRange(int offset, int count, int length) throws IOException {
      if (offset < 0 || count < 0 || offset + count > length)
         throw new IOException("Tile data exceeds tile bounds");
   }

   private void read() throws IOException {
      // Refills the whole internal buffer from the file and restarts at its first byte; m_bufGood
      // records whether the refill gave any bytes, which read(byte[]) uses to decide whether to
      // refill or stop.
      m_bufEnd = super.read(m_buffer);
      m_bufPosition = 0;
      if (m_bufEnd > 0)
         m_bufGood = true;
      else
         m_bufGood = false;
   }
   
   /**
    * Fills b from the internal tile-sized buffer, refilling it from the file whenever it is used
    * up, and returns the number of bytes copied, or 0 if nothing is available at the start.
    * makeTIM reads one or two bytes at a time through it.
    */
   public int read(byte[] b) throws IOException {
      // The buffer is null on the first call after construction even though makeTIM already used
      // this method inside the superclass constructor, because Java runs this class's field
      // initializers after super() returns and they reset the buffer fields.
      if (m_buffer == null) {
         m_buffer = new byte[getTileSize()];
         m_bufGood = false;
      }

      if (m_bufGood == false) {
         read();
         if (m_bufGood == false)
            return 0;
      }
      
      int start = 0;
      int len = 0;
      do {
         // Copies the smaller of the space left in b and the unread bytes in the buffer: with 3
         // bytes wanted and 1 left, 1 is copied now and 2 after a refill.
         if (b.length - start > m_bufEnd - m_bufPosition)
            len = m_bufEnd - m_bufPosition;
         else
            len = b.length - start;
         System.arraycopy(m_buffer, m_bufPosition, b, start, len);

         start += len;
         m_bufPosition+=len;
         if (m_bufEnd == m_bufPosition) {
            read();
         }
      } while ((start < b.length) && (m_bufEnd - m_bufPosition) != 0);
      return start;
   }

   /**
    * Marks the buffer empty so the next read refills from the new position instead of returning
    * bytes buffered from the old one.
    */
   public void seek(long pos) throws IOException {
      m_bufGood = false;
      super.seek(pos);
   }
   
   /**
    * Returns one packed ARGB int per pixel in row order, or null when the tile's offset is not
    * positive, as for tiles marked -1. The whole compressed tile is read in one call using the
    * length makeTIM recorded.
    */
   public int[] getRGB(int tile) throws IOException {
      int[][] tims = getTIM();
      int[] ret = null;

      if (tims[tile][0] > 0) {
         ret = new int[getTileSize()];
         int outCounter = 0;
         int index;

         seek(tims[tile][0]);
         byte[] tileData = new byte[tims[tile][1]];
         read(tileData);

         switch (getPCB()) {
            case 0:
               // Each byte is a color index for one pixel, so the tile may hold at most tileSize
               // bytes.
               checkRange(0, tileData.length, ret.length);
               for (int i = 0; i < tileData.length; i++) {
                  index = tileData[i] & 0x0ff;
                  ret[i] = m_qal.getRGB(index);
               }
               break;
            // Codes are 12 bits, a 4-bit run length then an 8-bit index, two per three bytes: 0x3A
            // 0xB2 0x07 give 3 pixels of index 0xAB, then 2 of index 0x07. bit is 0 for a code
            // starting on a byte boundary and 4 for one starting mid-byte; a row ends when the
            // summed run lengths reach PNC.
            case 4: {
               int bit = 0;
               int iterator = -1;
               int counter = 0;
               int lastZeros;
               int lastData = 0;

               for (int i = 0; i < getPNL(); i++) {
                  counter = 0;
                  bit = 0;
                  lastZeros = 0;
                  lastData = 0;
                  while (counter < getPNC()) {
                     iterator++;
                     checkRange(iterator, 1, tileData.length);
                     int runLength = (tileData[iterator] >> (4 - bit)) & 0x0f;
                     counter += runLength;
                     // Second code of a pair: this byte's high nibble completes the previous
                     // code's index, that pending run is written first, then the following whole
                     // byte is this code's index and its run is written.
                     if (bit == 4) {
                        lastData = lastData | ((tileData[iterator] & 0x0f0) >> 4);
                        checkRange(outCounter, lastZeros, ret.length);
                        while (lastZeros > 0) {
                           ret[outCounter++] = m_qal.getRGB(lastData);
                           lastZeros--;
                        }
                        checkRange(iterator + 1, 1, tileData.length);
                        lastData = tileData[++iterator] & 0x0ff;
                        checkRange(outCounter, runLength, ret.length);
                        while (runLength > 0) {
                           ret[outCounter++] = m_qal.getRGB(lastData);
                           runLength--;
                        }
                     }
                     else {
                        // First code of a pair: its run waits in lastZeros and the low nibble
                        // becomes the upper half of its index until the next byte supplies the
                        // rest.
                        lastZeros = runLength;
                        lastData = (tileData[iterator] & 0x00f)<<4;
                     }
                     bit ^= 4;
                  }
                  // A row that ends after the first code of a pair still owes that run; its index
                  // is completed from the next byte's high nibble, and that byte is skipped so the
                  // next row starts on a byte boundary.
                  if (bit == 4) {
                     lastData = lastData | ((tileData[iterator + 1] & 0x0f0) >> 4);
                     checkRange(outCounter, lastZeros, ret.length);
                     while (lastZeros > 0) {
                        ret[outCounter++] = m_qal.getRGB(lastData);
                        lastZeros--;
                     }
                     iterator++;
                  }
               }
            }
               break;
            // Each byte pair is a run length then an index, so 0x05 0x2A writes 5 pixels of index
            // 0x2A; a run length of 0 writes nothing.
            case 8: {
               int runLength = 0;
               for (index = 0; index < tileData.length; index += 2) {
                  checkRange(index, 2, tileData.length);
                  runLength = tileData[index] & 0xff;
                  int value = tileData[index+1] & 0xff;
                  checkRange(outCounter, runLength, ret.length);
                  while (runLength > 0) {
                     ret[outCounter++] = m_qal.getRGB(value);
                     runLength--;
                  }
               }
            }
               break;

         }

      }
      return ret;
   }

   /**
    * Decodes like getRGB but writes red, green and blue bytes into planes [0], [1] and [2] of
    * tileSize bytes each, returns null for a tile without a positive offset and throws
    * UnsupportedOperationException for an unknown PCB.
    */
   public byte[][] getRGBs(int tile) throws IOException {
      int[][] tims = getTIM();
      byte[][] ret = new byte[][] { new byte[getTileSize()], new byte[getTileSize()],
            new byte[getTileSize()] };

      if (tims[tile][0] <= 0) {
         return null;
      }
      
      int outCounter = 0;
      int index;

      seek(tims[tile][0]);
      byte[] tileData = new byte[tims[tile][1]];
      read(tileData);

      switch (getPCB()) {
         case 0:
            checkRange(0, tileData.length, getTileSize());
            for (int i = 0; i < tileData.length; i++) {
               index = tileData[i] & 0x0ff;
               ret[0][i] = m_qal.getRed(index);
               ret[1][i] = m_qal.getGreen(index);
               ret[2][i] = m_qal.getBlue(index);
            }
            break;
         case 4: {
            byte red;
            byte green;
            byte blue;
            int bit = 0;
            int iterator = -1;
            int counter = 0;
            int lastZeros;
            int lastData = 0;

            for (int i = 0; i < getPNL(); i++) {
               counter = 0;
               bit = 0;
               lastZeros = 0;
               lastData = 0;
               while (counter < getPNC()) {
                  iterator++;
                  checkRange(iterator, 1, tileData.length);
                  int runLength = (tileData[iterator] >> (4 - bit)) & 0x0f;
                  counter += runLength;
                  if (bit == 4) {
                     lastData = lastData | ((tileData[iterator] & 0x0f0) >> 4);
                     red = m_qal.getRed(lastData);
                     green = m_qal.getGreen(lastData);
                     blue = m_qal.getBlue(lastData);
                     checkRange(outCounter, lastZeros, getTileSize());
                     while (lastZeros > 0) {
                        ret[0][outCounter] = red;
                        ret[1][outCounter] = green;
                        ret[2][outCounter] = blue;
                        outCounter++;
                        lastZeros--;
                     }
                     checkRange(iterator + 1, 1, tileData.length);
                     lastData = tileData[++iterator] & 0x0ff;
                     red = m_qal.getRed(lastData);
                     green = m_qal.getGreen(lastData);
                     blue = m_qal.getBlue(lastData);
                     checkRange(outCounter, runLength, getTileSize());
                     while (runLength > 0) {
                        ret[0][outCounter] = red;
                        ret[1][outCounter] = green;
                        ret[2][outCounter] = blue;
                        outCounter++;
                        runLength--;
                     }
                  }
                  else {
                     lastZeros = runLength;
                     lastData = (tileData[iterator] & 0x00f)<<4;
                  }
                  bit ^= 4;
               }
               if (bit == 4) {
                  lastData = lastData | ((tileData[iterator + 1] & 0x0f0) >> 4);
                  red = m_qal.getRed(lastData);
                  green = m_qal.getGreen(lastData);
                  blue = m_qal.getBlue(lastData);
                  checkRange(outCounter, lastZeros, getTileSize());
                  while (lastZeros > 0) {
                     ret[0][outCounter] = red;
                     ret[1][outCounter] = green;
                     ret[2][outCounter] = blue;
                     outCounter++;
                     lastZeros--;
                  }
                  iterator++;
               }
            }
         }
            break;
         case 8: {
            byte red;
            byte green;
            byte blue;
            int runLength = 0;
            for (index = 0; index < tileData.length; index += 2) {
               checkRange(index, 2, tileData.length);
               runLength = tileData[index] & 0xff;
               int value = tileData[index+1] & 0xff;
               red = m_qal.getRed(value);
               green = m_qal.getGreen(value);
               blue = m_qal.getBlue(value);
               checkRange(outCounter, runLength, getTileSize());
               while (runLength > 0) {
                  ret[0][outCounter] = red;
                  ret[1][outCounter] = green;
                  ret[2][outCounter] = blue;
                  outCounter++;
                  runLength--;
               }
            }
         }
            break;

            default:
            	throw new UnsupportedOperationException("Unknown PCB: "+getPCB());         	
      }
      return ret;
   }

   /**
    * Computes offset and length of every stored tile by scanning the image data
    */
   protected void makeTIM() {
      int[][] tims = getTIM();
      // pointer is the absolute file offset reached so far, starting at the first image byte;
      // lastOffset is where the current tile began.
      int pointer = getRGBOffset();
      int lastOffset = pointer;

      byte[] codeBuffer = null;

      switch (getPCB()) {
         case 4: {
            codeBuffer = new byte[1];
         }
            break;
         case 8: {
            codeBuffer = new byte[2];
         }
            break;
      }

      switch (getPCB()) {
         case 0: {
            for (int s = 0, n = 0; s < tims.length; s++) {
               // Uncompressed tiles lie back to back in table order with absent ones skipped: if
               // tile 0 is -1, tile 1 starts at pointer and tile 2 at pointer + tileSize.
               tims[s][0] = tims[s][0] == -1 ? -1 : n++ * getTileSize() + pointer;
               tims[s][1] = getTileSize();
            }
         }
            break;
         case 4: {
            int bit = 0;
            int counter = 0;

            try {
               seek(pointer);
            }
            catch (IOException e1) {
               break;
            } 

            // The scan reads straight through without seeking, so absent tiles consume no bytes
            // and each stored tile starts where the previous one ended.
            for (int s = 0; s < tims.length; s++) {
               if (tims[s][0] != -1) {
                  for (int i = 0; i < getPNL(); i++) {
                     counter = 0;
                     bit = 0;
                     try {
                        while (counter < getPNC()) {
                           // Follows getRGB's nibble walk without decoding: one byte per code, the
                           // index byte after each second code of a pair, and one more byte when a
                           // row ends mid-pair.
                           if (read(codeBuffer) <= 0)
                              throw new IOException("Image data ends early");
                           pointer++;
                           int runLength = (codeBuffer[0] >> (4 - bit)) & 0x0f;
                           if (runLength == 0)
                              System.out.println("????????");
                           counter += runLength;
                           if (bit == 4) { 
                              if (read(codeBuffer) <= 0)
                                 throw new IOException("Image data ends early");
                              pointer++;
                           }
                           bit ^= 4;
                        }
                        if (bit == 4) {
                           if (read(codeBuffer) <= 0)
                              throw new IOException("Image data ends early");
                           pointer++;
                        }
                     }
                     catch (IOException e) {

                     }                                    
                  }
                  // The tile's length is the bytes consumed over its PNL rows; the next tile
                  // begins where this one ended.
                  tims[s][0] = lastOffset;
                  tims[s][1] = pointer - lastOffset;
                  lastOffset = pointer;
               }
            }

         }
            break;
         case 8: {
            try {
               seek(pointer);
            }
            catch (IOException e) {
               break;
            }
            
            for (int s = 0; s < tims.length; s++) {
               if (tims[s][0] != -1) {
                  for (int i = 0; i < getPNL(); i++) {
                     int counter = 0;
                     try {
                        while (counter < getPNC()) {
                           // Each pair adds its first byte to the row's pixel count, so a
                           // 128-pixel row coded as runs of 100 and 28 takes 4 bytes.
                           if (read(codeBuffer) < 2)
                              throw new IOException("Image data ends early");
                           pointer += 2;
                           counter += codeBuffer[0] & 0x0ff;
                        }
                     }
                     catch (IOException e) {
                        
                     }
                  }
                  tims[s][0] = lastOffset;
                  tims[s][1] = pointer - lastOffset;
                  lastOffset = pointer;
               }
            }

         }
            break;
      }
   }

}
