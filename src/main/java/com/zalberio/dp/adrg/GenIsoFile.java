/*
 * Reads an ISO 8211 general information file and keeps the image description from its GIN record:
 * product type, corner coordinates, tile grid, pixels per tile, compression settings and the tile
 * table. The constructor ends by opening the image file named in that record with an ASRP or ADRG
 * reader, passing itself so the reader's constructor can read those settings; getRGB and getRGBs
 * delegate to that reader. getTIM hands out the same array the reader fills with byte offsets and
 * lengths.
 */
package com.zalberio.dp.adrg;

import com.zalberio.iso8211.ISODRRecord;
import com.zalberio.iso8211.ISOField;
import com.zalberio.iso8211.ISOFile;
import com.zalberio.iso8211.ISOSubField;

import java.awt.Dimension;
import java.io.IOException;

public class GenIsoFile {

   /**
    * South West longitude
    */
   private double SWO;
   
   /**
    * South West latitude
    */
   private double SWA;
   
   /**
    * North East longitude
    */
   private double NEO;
   
   /**
    * North East latitude
    */
   private double NEA;
   
   /**
    * South East longitude
    */
   private double SEO;
   
   /**
    * South East latitude
    */
   private double SEA;
   
   /**
    * North West longitude
    */
   private double NWO;
   
   /**
    * North West latitude
    */
   private double NWA;
   
   /**
    * Pixel column count
    */
   private int PNC;
   
   /**
    * Pixel row count
    */
   private int PNL;
   
   /**
    * Pixel compressing flag (ASRP only)
    */
   private int PCB;
   
   /**
    * Pixel value bytes count (ASRP only)
    */
   private int PVB;
   
   /**
    * True if the product is ASRP (also set for USRP)
    */
   private boolean ASRP = false;
   
   /**
    * True if the product is USRP
    */
   private boolean USRP = false;

   /**
    * Full size of image in pixels
    */
   private Dimension m_Dimension;
   
   /**
    * Tiles dimension
    */
   private Dimension m_TilesDimension;
   
   /**
    * Image file handler
    */   
   private ImgIsoFile m_instance = null;
     
   /**
    * Tiles information
    */  
   private int[][] m_TIM = null;

   /**
    * Constructor
    * @param file - file name
    * @throws IOException
    */
   public GenIsoFile(String file) throws IOException{
      m_Dimension = new Dimension(0, 0);
      m_TilesDimension = new Dimension(0, 0);
      
      ISOFile gen = new ISOFile();
      gen.open(file);

      boolean next = false;
      boolean end_of_file = false;
      ISOField field001;
      
      // Records are read until one has record type GIN; reading stops after that record.
      while (end_of_file == false) {
         next = gen.readDRRecord();
         end_of_file = (next == false);

         ISODRRecord dr = gen.getDRRecord();
         field001 = dr.getField("001");
         field001.getSubField("RTY").getString();

         if (field001.getSubField("RTY").getString().equals("GIN")) {

            ISOField field_dsi = dr.getField("DSI");
            ISOSubField sub_dsi = field_dsi.getSubField("PRT");

            // A USRP product also sets ASRP, so it takes the ASRP corner handling, compression
            // fields and reader.
            ASRP = sub_dsi.getString().startsWith("ASRP");
            USRP = sub_dsi.getString().startsWith("USRP");
            if (USRP == true)
               ASRP = true;

            ISOField field_GEN = dr.getField("GEN");
            SWO = field_GEN.getSubField("SWO").getForceDegree(ASRP);
            SWA = field_GEN.getSubField("SWA").getForceDegree(ASRP);
            NEO = field_GEN.getSubField("NEO").getForceDegree(ASRP);
            NEA = field_GEN.getSubField("NEA").getForceDegree(ASRP);
            
            // Only the south-west and north-east corners are read; north-west takes the west
            // longitude and north latitude, south-east the east longitude and south latitude.
            if (ASRP) {
               NWO = SWO;
               SEO =  NEO;
               NWA = NEA;
               SEA = SWA;
            } else {
               NWO = field_GEN.getSubField("NWO").getForceDegree();
               NWA = field_GEN.getSubField("NWA").getForceDegree();
               SEO = field_GEN.getSubField("SEO").getForceDegree();
               SEA = field_GEN.getSubField("SEA").getForceDegree();
             }
            
            field_GEN.getSubField("LSO").getForceDegree();
            field_GEN.getSubField("PSO").getForceDegree();

            ISOField field_spr = dr.getField("SPR");
            field_spr.getSubField("NLL").getLong();
            field_spr.getSubField("NLS").getLong();
            field_spr.getSubField("NUL").getLong();
            field_spr.getSubField("NUS").getLong();
            PNC = (int) field_spr.getSubField("PNC").getLong();
            PNL = (int) field_spr.getSubField("PNL").getLong();
            
            if (ASRP) {
               PCB = (int) field_spr.getSubField("PCB").getLong();
               PVB = (int) field_spr.getSubField("PVB").getLong();
            }
               
            // Image size is tile grid times pixels per tile: 10 tile columns of 128 pixels give
            // width 1280.
            m_TilesDimension.height = (int) field_spr.getSubField("NFL").getLong();
            m_TilesDimension.width = (int) field_spr.getSubField("NFC").getLong();
            m_Dimension.height = m_TilesDimension.height * PNL;
            m_Dimension.width = m_TilesDimension.width * PNC;
            
            // The BAD file is looked up in the gen file's directory, found at the last '/' or else
            // the last '\\'; with neither, index is -1 and the bare name is used. "/data/set1.GEN"
            // with BAD "set1.IMG" gives "/data/set1.IMG".
            int index = file.lastIndexOf('/');
            if (index < 0)
               index = file.lastIndexOf('\\');             
            String badFileName = file.substring(0, index+1)
                  + field_spr.getSubField("BAD").getString();

            // Tile dimensions must be set before readTIM, which sizes the table from them, and the
            // table must exist before the reader is built, because its constructor scans tiles
            // through getTIM, getPNC and getPNL.
            m_TIM = readTIM(dr);

            if (ASRP)
               m_instance = new AsrpIsoFile(badFileName, this);
            else
               m_instance = new AdrgIsoFile(badFileName, this);
            
            gen.close();

            end_of_file = true;
         }
      }
   }

   public void close() {
      try {
         // An IOException from closing the image file is discarded.
         m_instance.close();
      }
      catch (IOException e) {
      
      }
   }
   
   /**
    * Reads information about tiles
    * @param drGEN
    */
   private int[][] readTIM(ISODRRecord drGEN) {

      ISOField fieldTim = null;
     
      // If getField throws, fieldTim stays null, every entry stays 0 and no tile is marked absent.
      try {
         fieldTim = drGEN.getField("TIM");
      }
      catch (Exception e) {

      }

      // One entry per tile in grid order, each [offset, length]; length stays 0 here for the
      // reader's makeTIM to fill.
      int[][] tim = new int[getTilesDimension().width
            * getTilesDimension().height][2];

      if (fieldTim != null) {
         for (int i = 0; i < tim.length; i++) {
            // Use TSI subfield
            int tmp = (int) fieldTim.getSubField("*TSI", i).getLong();

            // TSI 0 marks an absent tile as -1; any other value is stored minus one, so TSI 1
            // becomes 0. AsrpIsoFile.makeTIM replaces every entry that is not -1 with a byte
            // offset.
            if (tmp == 0) {
               tmp = -1;
            } else {
               tmp = tmp - 1;
            }

            tim[i][0] = tmp;

         }
      }

      return tim;

   }
   
   public int[] getRGB(int tile) throws IOException{
      return m_instance.getRGB(tile);
   }
   
   public byte[][] getRGBs(int tile) throws IOException{
      return m_instance.getRGBs(tile);
   }
   
   public int[][] getTIM() {
      return m_TIM;
   }
   public Dimension getDimension() {
      return m_Dimension;
   }
   
   public Dimension getTilesDimension() {
      return m_TilesDimension;
   }
   
   public double getNWLon(){
      return NWO;
   }
   
   public double getNWLat(){
      return NWA;
   }

   public double getSWLon(){
      return SWO;
   }

   public double getSWLat(){
      return SWA;
   }

   public double getNELon(){
      return NEO;
   }

   public double getNELat(){
      return NEA;
   }

   public double getSELon(){
      return SEO;
   }

   public double getSELat(){
      return SEA;
   }
   
   public int getPNC() {
      return PNC;
   }
   
   public int getPNL() {
      return PNL;
   }
   
   public int getPCB() {
      return PCB;
   }

   public int getPVB() {
      return PVB;
   }
}
