/*
 * Loads a 256-entry color table from the first QAL record of an ISO 8211 file, keeping each color
 * as a packed opaque ARGB int and as separate red, green and blue bytes. The file is closed
 * whether or not loading succeeds, and lookups index these arrays directly.
 */
package com.zalberio.dp.adrg;

import com.zalberio.iso8211.ISODRRecord;
import com.zalberio.iso8211.ISOField;
import com.zalberio.iso8211.ISOFile;

import java.io.IOException;

public class QalIsoFile {

   /**
    * Opaque alpha mask
    */
   private static final int ALPHA = 0xff<<24;
   
   /**
    * Color table
    */
   private int[] m_colorTable = null;
   
   /**
    * Red palette
    */
   private byte[] m_red = null;
   
   /**
    * Green palette
    */
   private byte[] m_green = null;
   /**
    * Blue palette
    */
   private byte[] m_blue = null;
   
   /**
    * Constructor
    * @param file - qal filename
    * @throws IOException
    */
   public QalIsoFile(String file) throws IOException{
      ISOFile qal = new ISOFile();
      qal.open(file);
      
      try{         
         boolean found = false;
         ISODRRecord dr = null;
         while (qal.readDRRecord()) {
            dr = qal.getDRRecord();
           
            if (dr.getField("001").getSubField("RTY").getString().equals("QAL")) {
               found = true;
               break;
            }               
         }
         // With no QAL record every table stays null.
         if (!found){
            return;
         }
         
         ISOField col = dr.getField("COL");
         int size = col.getSubFieldList("CCD").size();
         
         m_colorTable = new int[256];

         m_red = new byte[256];
         m_green = new byte[256];
         m_blue = new byte[256];
        
         int ccd;
         byte nsr, nsg, nsb;
         // Each COL repetition i gives one code and its components; unlisted codes keep 0 in every
         // table, so getRGB returns 0 with alpha 0 for them, and a repeated code overwrites the
         // earlier entry.
         for (int i = 0; i < size; i++){
            ccd = (int)col.getSubField("CCD", i).getLong();
            if (ccd < 0 || ccd >= m_colorTable.length)
               throw new IOException("Invalid color code: " + ccd);
            nsr = (byte) (col.getSubField("NSR", i).getLong() & 0xff);
            nsg = (byte) (col.getSubField("NSG", i).getLong() & 0xff);
            nsb = (byte) (col.getSubField("NSB", i).getLong() & 0xff);
            m_red[ccd] = nsr;
            m_green[ccd] = nsg;
            m_blue[ccd] = nsb;
            // & 0xff undoes the byte's sign extension; without it a component of 0x80 or more
            // would fill the upper bits and overwrite alpha. Components 255, 128, 0 pack to
            // 0xFFFF8000.
            m_colorTable[ccd] = ALPHA | (nsr & 0xff)<<16 | (nsg & 0xff)<<8 | (nsb & 0xff); 
         }
         
      }finally{
         try{
            qal.close();
         }catch (Exception e){
            //do nothing
         }
      }
      
   }
   
   /**
    * @param i
    * @return Returns the RGB-value for index i
    */
   public int getRGB(int i){
      // Any i outside 0..255 throws ArrayIndexOutOfBoundsException.
      return m_colorTable[i];
   }
   
   public byte getRed(int i){
      return m_red[i];
   }

   public byte getGreen(int i){
      return m_green[i];
   }

   public byte getBlue(int i){
      return m_blue[i];
   }
   
}
