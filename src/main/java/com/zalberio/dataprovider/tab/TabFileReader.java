/*
 * Parses the header of a TAB metadata text file once, in the constructor, and exposes what it
 * found through getters. readHeader checks the !table and !version lines, may reopen the file in a
 * declared charset, then hands a Tokenizer to one of three parsers: parseOpenTable for a view,
 * parseFields for a native or dbf table, or parseRasterBounds for a raster. After that it scans
 * for a begin_metadata section and marks the table seamed when ISSEAMLESS is TRUE. The type
 * therefore starts as simple and may be overwritten by raster, then grid, then seamed, in that
 * order.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.mapj.KeyValueUtil;
import com.zalberio.tab.TABException;
import com.zalberio.util.Tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TabFileReader {
   // Database file (.DAT) formats
   public final static int DB_TYPE_UNKNOWN = 0;
   public final static int DB_TYPE_NATIVE  = 1;
   public final static int DB_TYPE_DBF     = 2;

   // TABfile styles
   public final static int TAB_TYPE_SIMPLE = 1;
   public final static int TAB_TYPE_VIEW   = 2;
   public final static int TAB_TYPE_SEAMED = 3;
   public final static int TAB_TYPE_RASTER = 4;
   public final static int TAB_TYPE_GRID   = 5;


   public static final int RASTER_STYLE_BRIGHTNESS          = 1;
   public static final int RASTER_STYLE_CONTRAST            = 2;
   public static final int RASTER_STYLE_GRAYSCALE           = 3;
   public static final int RASTER_STYLE_TRANSPARENCY_TOGGLE = 4;
   public static final int RASTER_STYLE_TRANSPARENCY_INDEX  = 5;
   public static final int RASTER_STYLE_GRID                = 6;
   public static final int RASTER_STYLE_TRANSPARENCY_BGR    = 7;
   public static final int RASTER_STYLE_TRANSLUCENCY        = 8;

   /// Fields from the TAB metadata
   protected String path;
   protected String name;
   protected String name1;
   protected String name2;
   protected String file;
   protected String description;

   protected int version;
   protected CharacterSet charSet;

   protected boolean valid;

   protected ColumnInfo[] columnInfos;
   protected int dbType;
   protected int type;
   protected CoordSys rasterCsys;
   protected RasterRendition rasterRendition;


   public TabFileReader(String path)
      throws IOException, TABException {
      // Defaults that stay in force when the header has no clause overriding them: Windows Latin-1
      // charset, native DAT storage, the simple table type and the default raster rendition.
      this.charSet = CharacterSet.windowsLatin1;
      this.valid = false;
      this.dbType = DB_TYPE_NATIVE;
      this.type = TAB_TYPE_SIMPLE;
      this.rasterRendition = RasterRendition.getDefaultRendition();

      this.path = path;
      this.name = new File(path).getName();
      // Drops the last four characters as the extension, so "roads.tab" gives the name "roads".
      // This runs outside the try below, so a file name shorter than four characters throws
      // StringIndexOutOfBoundsException unwrapped.
      this.name = this.name.substring(0, this.name.length() - 4);
      // A TABException passes through unchanged. Any other failure, such as an IOException or a
      // NumberFormatException from the version line, is wrapped in a TABException that names the
      // path.
      try {
         readHeader();
      }
      catch (TABException e) {
         throw e;
      }
      catch (Throwable e) {
         throw new TABException("Error reading "+this.path, e);
      }
      // Set only after readHeader returns; any failure throws before this line.
      this.valid = true;
   }

   public String getFile() {
      return this.file;
   }

   public String getName() {
      return this.name;
   }

   public String getName1() {
      return this.name1;
   }

   public String getName2() {
      return this.name2;
   }

   public String getTabFilename() {
      return this.path;
   }

   /**
    * A fixed join column name. TabFileGroup skips every column with this name when it builds a
    * view's field list, which is why it reserves two fewer slots than the combined column count.
    */
   public String getJoinColumnName() {
      return "MI_RefNum";
   }

   public int getVersion() {
      return this.version;
   }

   public CharacterSet getCharSet() {
      return this.charSet;
   }

   public boolean IsValid() {
      return this.valid;
   }

   public ColumnInfo[] getColumnInfos() {
      return this.columnInfos;
   }

   /**
    * One of {@link #DB_TYPE_NATIVE}, {@link #DB_TYPE_DBF}.
    */
   public int getDBType() {
      return this.dbType;
   }

   /**
    * One of {@link #TAB_TYPE_SIMPLE}, {@link #TAB_TYPE_VIEW}, {@link #TAB_TYPE_SEAMED}, {@link #TAB_TYPE_RASTER}, {@link #TAB_TYPE_GRID}
    */
   public int getType() {
      return this.type;
   }

   public CoordSys getRasterCsys() {
      return this.rasterCsys;
   }

   public RasterRendition getRasterRendition() {
      return this.rasterRendition;
   }

   protected void readHeader()
      throws IOException, TABException, Exception {
      String line = null;

      // Get a FileInputStream at the begining of the file
      CharacterSet useCharSet = CharacterSet.windowsLatin1;
      // The first pass always decodes as Windows Latin-1, which is enough to read the directive
      // lines.
      FileInputStream tabStream = new FileInputStream(this.path);
      BufferedReader ibr = new BufferedReader(new InputStreamReader(tabStream, useCharSet.getEncoding()));

      line = ibr.readLine();
      if (line == null || !line.toLowerCase().startsWith("!table"))
         throw new TABException("Error reading "+this.path+": missing !table line");

      line = ibr.readLine();
      if (line == null || !line.toLowerCase().startsWith("!version"))
         throw new TABException("Error reading "+this.path+": missing !version line");

      // Everything after "!version" is parsed as an integer, so "!version 300" gives 300.
      this.version = Integer.parseInt(line.substring("!version".length()).trim());

      // Marks the position so that, when the third line is not a !charset line, reset() rewinds
      // and the Tokenizer sees that line again.
      ibr.mark(256);
      line = ibr.readLine();
      if (line != null && line.toLowerCase().startsWith("!charset")) {
         CharacterSet cs = new CharacterSet(line.substring("!charset".length()).trim());
         if (!cs.equals(CharacterSet.windowsLatin1)) {
            // The charset is not what we're using by default so close the stream and
            // restart reading the file using a new stream so that input from the file
            // will be converted correctly.
            ibr.close();
            tabStream = new FileInputStream(this.path);
            ibr = new BufferedReader(new InputStreamReader(tabStream, cs.getEncoding()));
         }
      }
      else {
         ibr.reset();
      }

      Tokenizer t = new Tokenizer(ibr);
      // looktok only peeks, so the "Open" token is still unread and parseOpenTable matches it
      // itself.
      if (t.looktok("Open")) {
         this.type = TAB_TYPE_VIEW;
         parseOpenTable(t);
      }
      else {
         if (t.looktok("Definition")) {
            t.gettok();
            t.matchtok("Table");
         }
         else if (this.version >= 300) {
         }

         // The description takes one of two forms: a colon followed by the rest of the line, or a
         // quoted string.
         if (t.looktok("description")) {
            t.gettok();
            if (t.looktok(Tokenizer.COLON)) {
               this.description = t.readLine();
               if (this.description == null)
                  throw new TABException("Error reading DESCRIPTION clause: Unexpected end of file.");
               this.description = this.description.trim();
               t.gettok();
            }
            else {
               this.description = t.matchstring();
            }
         }

         if (t.looktok("file")) {
            t.gettok();
            if (t.looktok(Tokenizer.COLON)) t.gettok();
            this.file = t.matchstring();
         }

         // Either keyword may introduce the clause, and the colon after it is optional.
         if (t.looktok("type") || t.looktok("format")) {
            t.gettok();
            if (t.looktok(Tokenizer.COLON)) t.gettok();
            String format_type = t.matchstring();
            if (format_type.equalsIgnoreCase("native") || format_type.equalsIgnoreCase("dbf")) {
               // handle "type" clause

               if (format_type.equalsIgnoreCase("dbf"))
                  this.dbType = DB_TYPE_DBF;
               else
                  this.dbType = DB_TYPE_NATIVE;

               // handle any "charset" clause
               if (t.looktok("charset")) {
                  t.gettok();
                  this.charSet = new CharacterSet(t.matchstring());
               }

               // An optional charset clause may come just before the field list; it replaces the
               // default charSet.
               parseFields(t);
            } else if (format_type.equalsIgnoreCase("raster")) {
               // handle raster clause
               this.type = TAB_TYPE_RASTER;
               parseRasterBounds(t);
            } else
               throw new TABException("Error reading "+this.path+": unsupported format: "+format_type);
         } else if (this.version < 300) {
            // Some files do not have a "type native" clause or a "definition table" clause
            parseFields(t);
         }
      }

      // close ibr to prevent reference leak
      try {
         // Skips lines up to the first one that starts with begin_metadata, ignoring case. ready()
         // going false at the end of the stream ends both loops.
         while (ibr.ready()) {
            line = ibr.readLine();
            if (line != null && line.regionMatches(true, 0, BEGIN_METADATA, 0, beginMetadataLength)) break;
         }

         String[] kv = new String[2];
         // A return of 0 from parseKeyValuePair is taken as a parsed pair. The first ISSEAMLESS
         // pair with the value TRUE sets the seamed type, overriding simple, raster or grid, and
         // ends the scan.
         while (ibr.ready()) {
            line = ibr.readLine();
            if (line != null) {
               if (KeyValueUtil.parseKeyValuePair("\"", line, kv) == 0) {
                  if (kv[0].equals("ISSEAMLESS") && kv[1].equalsIgnoreCase("TRUE")) {
                     this.type = TAB_TYPE_SEAMED;
                     break;
                  }
               }
            }
         }
      } finally {
         ibr.close();
      }
   }

   protected void parseOpenTable(Tokenizer t)
      throws TABException, IOException, Exception {
      // The expected order names the second base table first. For example, "Open Table "B" Hide
      // Open Table "A" Hide Create View "V"" gives name2 B, name1 A and name V, which replaces the
      // name taken from the path.
      t.matchtok("open"); t.matchtok("table"); this.name2 = t.matchstring(); t.matchtok("hide");
      t.matchtok("open"); t.matchtok("table"); this.name1 = t.matchstring(); t.matchtok("hide");
      t.matchtok("create"); t.matchtok("view"); this.name = t.matchstring();
   }

   protected void parseFields(Tokenizer t)
      throws TABException, IOException, Exception {
      // Expects "Fields n", then n definitions, each being a name, a type, an optional
      // (length[,decimals]), an optional "Index k" and an optional semicolon.
      t.matchtok("fields");
      if (t.looktok(Tokenizer.COLON)) t.gettok();
      int fcount = (int)t.matchnum();

      // The array is sized exactly to the declared count. If there are fewer definitions than
      // declared, the matching calls throw.
      this.columnInfos = new ColumnInfo[fcount];
      for (int i = 0; i < fcount; i++) {
         String fname = null;
         String ftype = null;
         int fkey = 0;
         int flength = 0;
         int dec = 0;
         int idxnum = 0;

         fname = t.matchstring();
         ftype = t.matchstring();
         // field type codes are the ASCII letters C, N, I, S, F, D and L
         if (ftype.equalsIgnoreCase("char") || ftype.equalsIgnoreCase("decimal")) {
            fkey = 67;
            t.matchtok(Tokenizer.LPAREN);
            flength = (int)t.matchnum();
            if (ftype.equalsIgnoreCase("decimal")) {
               fkey = 78;
               t.matchtok(Tokenizer.COMMA);
               dec = (int)t.matchnum();
            }
            t.matchtok(Tokenizer.RPAREN);
         } else if (ftype.equalsIgnoreCase("integer")) {
            // The remaining types get fixed byte widths and take no parenthesised length.
            flength = 4;
            fkey = 73;
         } else if (ftype.equalsIgnoreCase("smallint")) {
            flength = 2;
            fkey = 83;
         } else if (ftype.equalsIgnoreCase("float")) {
            flength = 8;
            fkey = 70;
         } else if (ftype.equalsIgnoreCase("date")) {
            flength = 4;
            fkey = 68;
         } else if (ftype.equalsIgnoreCase("logical")) {
            flength = 1;
            fkey = 76;
         }
         // idxnum stays 0 when a field has no Index clause. An unrecognised type name likewise
         // leaves both key and length at 0 instead of throwing.
         if (t.looktok("index")) {
            t.gettok();
            idxnum = (int)t.matchnum();
         }
         if (t.looktok(Tokenizer.SEMICOLON)) t.gettok();
         this.columnInfos[i] =
            new ColumnInfo(fname, fkey, flength, dec, idxnum);
      }
   }

   private static final String BEGIN_METADATA = "begin_metadata";

   private static final int beginMetadataLength = BEGIN_METADATA.length();

   private double[] mapRegistrationPoints;
   private double[] rasterRegistrationPoints;
   private int registrationPointCount = 0;

   protected void parseRasterBounds(Tokenizer t)
      throws TABException, IOException, Exception {

      // Room for 100 registration points, each taking two slots. A 101st point indexes past the
      // arrays and throws ArrayIndexOutOfBoundsException.
      this.mapRegistrationPoints = new double[200];
      this.rasterRegistrationPoints = new double[200];
      String[] labels = new String[100];

      // Each point is "(mapX, mapY) (rasterX, rasterY)" with an optional Label, and points are
      // separated by commas. Point k is stored at indices 2k and 2k+1, so the third point uses
      // indices 4 and 5.
      while (true) {
         t.matchtok(Tokenizer.LPAREN);
         this.mapRegistrationPoints[this.registrationPointCount*2] = t.matchnum();
         t.matchtok(Tokenizer.COMMA);
         this.mapRegistrationPoints[this.registrationPointCount*2 + 1] = t.matchnum();
         t.matchtok(Tokenizer.RPAREN);

         t.matchtok(Tokenizer.LPAREN);
         this.rasterRegistrationPoints[this.registrationPointCount*2] = t.matchnum();
         t.matchtok(Tokenizer.COMMA);
         this.rasterRegistrationPoints[this.registrationPointCount*2 + 1] = t.matchnum();
         t.matchtok(Tokenizer.RPAREN);

         if (t.looktok("label")) {
            t.gettok();
            labels[this.registrationPointCount] = t.matchstring();
         }
         else {
            // Unlabelled points are numbered from 1, so the first becomes "Pt 1".
            labels[this.registrationPointCount] = "Pt " + (this.registrationPointCount + 1);
         }

         ++this.registrationPointCount;

         if (!t.looktok(Tokenizer.COMMA)) break;
         t.gettok();
      }
      
      // The CoordSys clause must come directly after the last registration point.
      this.rasterCsys = CoordSys.createFromMapBasic(t);

      // With Units "degree" and a projected coordinate system, the map points are converted in
      // place from the projection's geographic system into projected coordinates. Only the first
      // registrationPointCount pairs are converted. In any other case the values stay as read.
      if (t.looktok("units")) {
        t.gettok();
        if (t.matchstring().equalsIgnoreCase("degree")) {
          if (this.rasterCsys.isProjected()) {
            // convert the map registration points from degrees into the raster's projection
            CoordSys degreeCsys = new CoordSys(this.rasterCsys.getGeographicCoordinateSystem());
            CoordTransform ct = new CoordTransform(degreeCsys, this.rasterCsys);

            ct.forward(this.mapRegistrationPoints, this.registrationPointCount);
          }
        }
      }

      // A raster whose file name ends in grc or grd is treated as a grid, whatever its RasterStyle
      // clauses say.
      String fileLowerCase = this.file.toLowerCase();
      if (fileLowerCase.endsWith("grc") || fileLowerCase.endsWith("grd"))
         this.type = TAB_TYPE_GRID;

      // Each RasterStyle clause is a key followed by a value. Boolean styles are true only when
      // the value is 1, the transparency index style is read but ignored, and unknown keys are
      // skipped without error.
      while (t.looktok("rasterstyle")) {
         t.gettok();
         int key = (int)t.matchnum();
         int val = (int)t.matchnum();
         if (key == RASTER_STYLE_BRIGHTNESS)
            this.rasterRendition.setValue(RasterRendition.BRIGHTNESS, val);
         else if (key == RASTER_STYLE_CONTRAST)
            this.rasterRendition.setValue(RasterRendition.CONTRAST, val);
         else if (key == RASTER_STYLE_GRAYSCALE)
            this.rasterRendition.setValue(RasterRendition.GRAYSCALE, val==1);
         else if (key == RASTER_STYLE_TRANSPARENCY_TOGGLE)
            this.rasterRendition.setValue(RasterRendition.TRANSPARENCY_TOGGLE, val==1);
         else if (key == RASTER_STYLE_TRANSPARENCY_INDEX)
            ;
         else if (key == RASTER_STYLE_GRID) {
            if (val == 1)
               this.type = TAB_TYPE_GRID;
         }
         else if (key == RASTER_STYLE_TRANSPARENCY_BGR)
            this.rasterRendition.setValue(RasterRendition.TRANSPARENCY, val);
         else if (key == RASTER_STYLE_TRANSLUCENCY)
            this.rasterRendition.setValue(RasterRendition.TRANSLUCENCY, val);
      }
   }

   /**
    * Null unless a raster header was parsed. The array always has 200 slots, but only the first 2
    * * getNumberOfRegistrationPoints() entries hold data.
    */
   public double[] getMapRegistrationPoints() {
      return this.mapRegistrationPoints;
   }

   public int getNumberOfRegistrationPoints() {
      return this.registrationPointCount;
   }

   public double[] getRasterRegistrationPoints() {
      return this.rasterRegistrationPoints;
   }

}
