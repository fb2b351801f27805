/*
 * Parses and holds the image subheader of a NITF file part. read() fills the public String fields
 * from fixed-width text fields in stream order, plus a few binary mask fields at the end. Call
 * read() before the int getters or toString(): each getter parses a field that read() sets, and
 * several later fields are read or skipped according to earlier ones. Band descriptions are read
 * through NitfImageBandDescription, and user defined image data through NitfRegisteredExt.
 * length() returns the length given to the constructor, which the inherited skip() uses to pass
 * over the subheader without parsing it.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfImageSubheader extends NitfObjectImpl {
  /**
   * Values 0 to 3 match the idx range that getIGEOLO accepts; as non-static fields each instance
   * carries its own copy.
   */
  final public int IGEOLO_MINX = 0;
  final public int IGEOLO_MAXX = 1;
  final public int IGEOLO_MINY = 2;
  final public int IGEOLO_MAXY = 3;

  /**
   * read() does not use this value; only length(), and through it the inherited skip(), does.
   */
  protected long LISH;

  public String IM; // File Part Type
  public String IID1; // Image Identifier 1
  public String IDATIM; // Image Date and Time
  public String TGTID; // Target Identifier
  public String IID2; // Image Identifier 2

  public String ISCLAS; // Image Security Classification
  public String ISCLSY; // Image Classification Security System
  public String ISCODE; // Image Codewords
  public String ISCTLH; // Image Control and Handling
  public String ISREL; // Image Releasing Instructions
  public String ISDCTP; // Image Declassification Type
  public String ISDCDT; // Image Declassification Date
  public String ISDCXM; // Image Declassification Exemption
  public String ISDG; // Image Downgrade
  public String ISDGDT; // Image Downgrade Date
  public String ISCLTX; // Image Classification Text
  public String ISCLTP; // Image Classification Authority Type
  public String ISCAUT; // Image Classification Authority
  public String ISCRSN; // Image Classification Reason
  public String ISSRDT; // Image Security Source Date
  public String ISCTLN; // Image Security Control Number

  public String ENCRYP; // Encryption = (0, 1)
  public String ISORCE; // Image Source

  public String NROWS; // Number of Significant Rows in image
  public String NCOLS; // Number of Significant Columns in image
  public String PVTYPE; // Pixel Value Type = (INT, B, SI, R, C)
  public String IREP; // Image Representation(MONO, RGB, MULTI, NODISPLY, etc.)
  public String ICAT; // Image Category
  public String ABPP; // Actual Bits-Per-Pixel Per Band
  public String PJUST; // Pixel Justification Tag = (R, L)
  public String ICORDS; // Image Coordinate System Tag = (U, G, N, S, D)
  public String IGEOLO; // Image Geographic Location (four 15-character corner coordinates)
  public String NICOM; // Number of image comment sets
  /**
   * Holds one entry per comment read, so its length equals the parsed NICOM value, 0 to 9 since
   * NICOM is a single digit.
   */
  public String[] ICOM; // Image Comment
  public String IC; // Image Compression = (NC, NM, C1, C2, I1, M1, M2, M3, M4, M5, M8, CB)
  public String COMRAT; // Compression Rate Code

  public String NBANDS; // Number of Image Bands (0 means XBANDS is used)
  public String XBANDS; // Number of Multi-Spectral Bands = (1-99999)
  /**
   * Sized from NBANDS, or from XBANDS when NBANDS is 0.
   */
  public NitfImageBandDescription[] BANDS;

  public String ISYNC; // Image Sync Code

  public String IMODE; // Image Mode = (B, P, R, S)
  public String NBPR; // Number of Blocks per Row
  public String NBPC; // Number of Blocks per Column
  public String NPPBH; // Number of pixels Per Block Horizontal
  public String NPPBV; // Number of pixels Per Block Vertical
  public String NBPP; // Number of Bits per Pixel
  public String IDLVL; // Display Level
  public String IALVL; // Attachment Level
  public String ILOC; // Image Location
  public String IMAG; // Image magnification

  public String UDIDL; // User Defined Image Data Length (0 or 3-99999)
  public String UDOFL; // User Defined Overflow
  public NitfObject UDID; // User Defined Image Data

  public String IXSHDL; // Extended Subheader Data Length (0 or 3-99999)
  public String IXSOFL; // Extended Subheader Overflow
  public String IXSHD; // Extended Subheader Data

  /**
   * These five values and the two mask arrays are read only for the compression codes tested at
   * the end of read(); otherwise they keep their defaults of 0 and null.
   */
  public int IMDATOFF;
  public int BMRLNTH; // Block Mask Record Length
  public int TMRLNTH; // Pad Pixel Mask Record Length
  public int TPXCDLNTH; // Transparent Output Pixel Code Length
  public long TPXCD; // Pad Output Pixel Code

  /**
   * Read only when BMRLNTH is above zero; otherwise it stays null.
   */
  public int[][] BMRBND; // [NBPR][NBPC]
  public int[][] TMRBND; // [NBPR][NBPC]

  /**
   * Returns the idx-th 15-character corner of IGEOLO; for example, idx 2 gives characters 30 to
   * 44. Returns null when ICORDS was blank and IGEOLO was never read. On a 60-character IGEOLO, an
   * idx outside 0 to 3 throws StringIndexOutOfBoundsException.
   */
  public String getIGEOLO(int idx) {
    if(IGEOLO == null) {
      return null;
    }

    return IGEOLO.substring(15*idx, 15*(idx+1));
  }

  /**
   * Each int getter parses its field with Integer.parseInt, so it throws NumberFormatException if
   * the field is still null or is not a plain decimal. For example, getXBANDS fails whenever
   * NBANDS was nonzero, because XBANDS is then never read.
   */
  public int getNICOM() {
    return Integer.parseInt(NICOM);
  }

  public int getNBANDS() {
    return Integer.parseInt(NBANDS);
  }

  public int getXBANDS() {
    return Integer.parseInt(XBANDS);
  }

  public int getUDIDL() {
    return Integer.parseInt(UDIDL);
  }

  public int getIXSHDL() {
    return Integer.parseInt(IXSHDL);
  }

  public int getIXSOFL() {
    return Integer.parseInt(IXSOFL);
  }

  public int getNBPR() {
    return Integer.parseInt(NBPR);
  }

  public int getNBPC() {
    return Integer.parseInt(NBPC);
  }

  public int getNPPBH() {
    return Integer.parseInt(NPPBH);
  }

  public int getNPPBV() {
    return Integer.parseInt(NPPBV);
  }

  public int getNBPP() {
    return Integer.parseInt(NBPP);
  }

  public int getABPP() {
    return Integer.parseInt(ABPP);
  }

  /**
   * len is kept as given; a negative value makes the inherited skip() throw.
   */
  public NitfImageSubheader(long len) {
    LISH = len;
  }

  public long length() {
    return LISH;
  }

  /**
   * Fields are consumed strictly in stream order at the widths shown, so adding, removing or
   * resizing any read shifts every later field. The Properties argument is not used.
   */
  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    IM = IOUtil.readFixedLengthString(iis,2);
    // This check runs first, so a stream that is not at an image subheader fails after only two
    // characters are read.
    if(!IM.equals("IM")) {
      throw new NitfFormatException("IM Header not found");
    }
    IID1 = IOUtil.readFixedLengthString(iis, 10);
    IDATIM = IOUtil.readFixedLengthString(iis, 14);
    TGTID = IOUtil.readFixedLengthString(iis, 17);
    IID2 = IOUtil.readFixedLengthString(iis, 80);

    ISCLAS = IOUtil.readFixedLengthString(iis,1);
    ISCLSY = IOUtil.readFixedLengthString(iis,2);
    ISCODE = IOUtil.readFixedLengthString(iis,11);
    ISCTLH = IOUtil.readFixedLengthString(iis,2);
    ISREL = IOUtil.readFixedLengthString(iis,20);
    ISDCTP = IOUtil.readFixedLengthString(iis,2);
    ISDCDT = IOUtil.readFixedLengthString(iis,8);
    ISDCXM = IOUtil.readFixedLengthString(iis,4);
    ISDG = IOUtil.readFixedLengthString(iis,1);
    ISDGDT = IOUtil.readFixedLengthString(iis,8);
    ISCLTX = IOUtil.readFixedLengthString(iis,43);
    ISCLTP = IOUtil.readFixedLengthString(iis,1);
    ISCAUT = IOUtil.readFixedLengthString(iis,40);
    ISCRSN = IOUtil.readFixedLengthString(iis,1);
    ISSRDT = IOUtil.readFixedLengthString(iis,8);
    ISCTLN = IOUtil.readFixedLengthString(iis,15);

    ENCRYP = IOUtil.readFixedLengthString(iis,1);
    ISORCE = IOUtil.readFixedLengthString(iis,42);

    NROWS = IOUtil.readFixedLengthString(iis,8);
    NCOLS = IOUtil.readFixedLengthString(iis,8);
    PVTYPE = IOUtil.readFixedLengthString(iis,3);
    IREP = IOUtil.readFixedLengthString(iis,8);
    ICAT = IOUtil.readFixedLengthString(iis,8);
    ABPP = IOUtil.readFixedLengthString(iis,2);
    PJUST = IOUtil.readFixedLengthString(iis,1);
    ICORDS = IOUtil.readFixedLengthString(iis,1);
    // Only a single blank ICORDS means no coordinates; any other value reads all 60 characters of
    // IGEOLO.
    if(!" ".equals(ICORDS)) {
      IGEOLO = IOUtil.readFixedLengthString(iis,4*15);
    }
    NICOM = IOUtil.readFixedLengthString(iis,1);
    // NICOM is one digit, so there are 0 to 9 comments of 80 characters each; for example, "3"
    // reads 240 characters.
    int nicom = getNICOM();
    ICOM = new String[nicom];
    for(int i = 0; i < nicom; i++) {
      ICOM[i] = IOUtil.readFixedLengthString(iis,80);
    }
    IC = IOUtil.readFixedLengthString(iis,2);
    // COMRAT is read only for codes other than "NC" and "NM"; for those two it stays null and no
    // bytes are read for it.
    if(!("NC".equals(IC) || "NM".equals(IC))) {
      COMRAT = IOUtil.readFixedLengthString(iis,4);
    }

    NBANDS = IOUtil.readFixedLengthString(iis,1);
    int nbands = getNBANDS();
    // NBANDS "0" means the count is in the 5-digit XBANDS. For example, NBANDS "0" with XBANDS
    // "00012" gives 12 bands, while NBANDS "3" gives 3 bands and leaves XBANDS null.
    if(nbands == 0) {
      XBANDS = IOUtil.readFixedLengthString(iis,5);
      nbands = getXBANDS();
    }

    BANDS = new NitfImageBandDescription[nbands];
    // Each band description reads its own record from the stream, so all bands must be read in
    // order before ISYNC.
    for(int i = 0; i < nbands; i++) {
      NitfImageBandDescription band = new NitfImageBandDescription();
      band.read(iis);
      BANDS[i] = band;
    }

    ISYNC = IOUtil.readFixedLengthString(iis,1);
    // Any value other than "0" aborts with NitfFormatException, leaving every field from IMODE
    // onward unset.
    if(!"0".equals(ISYNC)) {
      throw new NitfFormatException("Image Sync Failed");
    }

    IMODE = IOUtil.readFixedLengthString(iis,1);
    NBPR = IOUtil.readFixedLengthString(iis,4);
    NBPC = IOUtil.readFixedLengthString(iis,4);
    NPPBH = IOUtil.readFixedLengthString(iis,4);
    NPPBV = IOUtil.readFixedLengthString(iis,4);
    NBPP = IOUtil.readFixedLengthString(iis,2);
    IDLVL = IOUtil.readFixedLengthString(iis,3);
    IALVL = IOUtil.readFixedLengthString(iis,3);
    ILOC = IOUtil.readFixedLengthString(iis,10);
    IMAG = IOUtil.readFixedLengthString(iis,4);

    UDIDL = IOUtil.readFixedLengthString(iis,5);
    // UDIDL counts the 3-character overflow field plus the extension data, so UDID gets UDIDL - 3
    // bytes. For example, UDIDL 100 reads 3 characters into UDOFL and hands 97 bytes to
    // NitfRegisteredExt, which seeks to the end of those bytes after reading its first extension.
    if(getUDIDL() > 0) {
      UDOFL = IOUtil.readFixedLengthString(iis,3);
      UDID = new NitfRegisteredExt(getUDIDL() - 3);
      UDID.read(iis);
    }

    IXSHDL = IOUtil.readFixedLengthString(iis,5);
    // Same layout as UDIDL, but the data is kept as a raw string: IXSHDL 50 reads 3 characters
    // into IXSOFL and 47 into IXSHD.
    if(getIXSHDL() > 0) {
      IXSOFL = IOUtil.readFixedLengthString(iis,3);
      IXSHD = IOUtil.readFixedLengthString(iis,getIXSHDL()-3);
    }

    // For these compression codes a binary mask table follows, read with ImageInputStream's int
    // and short methods in the stream's byte order rather than as text.
    if("NM".equals(IC) || "M1".equals(IC) || "M3".equals(IC) ||
      "M4".equals(IC) || "M5".equals(IC)) {
      IMDATOFF = iis.readInt();
      BMRLNTH = iis.readUnsignedShort();
      TMRLNTH = iis.readUnsignedShort();
      TPXCDLNTH = iis.readUnsignedShort();
      // readBits returns the next TPXCDLNTH bits as the low bits of a long; a zero length leaves
      // TPXCD at 0.
      if (TPXCDLNTH > 0){
        TPXCD = iis.readBits(TPXCDLNTH);
      }
      if(BMRLNTH > 0) {
        // These locals shadow the String fields NBPR and NBPC inside the block. BMRLNTH only
        // decides whether the table is present; the table always holds NBPR*NBPC 4-byte entries.
        // For example, 2 by 3 blocks read 6 ints (24 bytes) into [0][0], [0][1], [0][2], [1][0],
        // [1][1], [1][2].
        int NBPR = getNBPR();
        int NBPC = getNBPC();
        BMRBND = new int[NBPR][];

        for(int i = 0; i < NBPR; i ++) {
          BMRBND[i] = new int[NBPC];
          for(int b = 0; b < NBPC; b++) {
            BMRBND[i][b] = iis.readInt();
          }
        }
      }
      // Read after the block mask table, with the same row-by-row order and size.
      if(TMRLNTH > 0) {
        int NBPR = getNBPR();
        int NBPC = getNBPC();
        TMRBND = new int[NBPR][];
        for(int i = 0; i < NBPR; i ++) {
          TMRBND[i] = new int[NBPC];
          for(int b = 0; b < NBPC; b++) {
            TMRBND[i][b] = iis.readInt();
          }
        }
      }
    }
  }

  /**
   * Call only after read(): ICOM and BANDS are iterated directly and throw NullPointerException
   * while still null, whereas other unread String fields print as "null".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("File Part Type: " +  IM + "\n");
    buf.append("Image ID: " +  IID1 + "\n");
    buf.append("Image Date & Time: " +  IDATIM + "\n");
    buf.append("Target ID: " +  TGTID + "\n");
    buf.append("Image Title: " +  IID2 + "\n");
    buf.append("Image Security Classification: " +  ISCLAS + "\n");
    buf.append("Image Classification Security System: " +  ISCLSY + "\n");
    buf.append("Image Codewords: " +  ISCODE + "\n");
    buf.append("Image Control and Handling: " +  ISCTLH + "\n");
    buf.append("Image Releasing Instructions: " +  ISREL + "\n");
    buf.append("Image Declassification Type: " +  ISDCTP + "\n");
    buf.append("Image Declassification Date: " +  ISDCDT + "\n");
    buf.append("Image Declassification Exemption: " +  ISDCXM + "\n");
    buf.append("Image Downgrade: " +  ISDG + "\n");
    buf.append("Image Downgrade Date: " +  ISDGDT + "\n");
    buf.append("Image Classification Text: " +  ISCLTX + "\n");
    buf.append("Image Classification Authority Type: " +  ISCLTP + "\n");
    buf.append("Image Classification Authority: " +  ISCAUT + "\n");
    buf.append("Image Classification Reason: " +  ISCRSN + "\n");
    buf.append("Image Security Source Date: " +  ISSRDT + "\n");
    buf.append("Image Security Control Number: " +  ISCTLN + "\n");
    buf.append("Encryption: " +  ENCRYP + "\n");
    buf.append("Image Source: " +  ISORCE + "\n");
    buf.append("Number of Significant Rows in image: " +  NROWS + "\n");
    buf.append("Number of Significant Columns in image: " +  NCOLS + "\n");
    buf.append("Pixel Value Type: " +  PVTYPE + "\n");
    buf.append("Image Representation: " +  IREP + "\n");
    buf.append("Image Category: " +  ICAT + "\n");
    buf.append("Actual Bits-Per-Pixel Per Band: " +  ABPP + "\n");
    buf.append("Pixel Justification: " +  PJUST + "\n");
    buf.append("Image Coordinate System: " +  ICORDS + "\n");
    buf.append("Image Geographic Location: " +  IGEOLO + "\n");
    buf.append("Number of Image Comments: " +  NICOM + "\n");
    for(int i = 0; i < ICOM.length; i++) {
      buf.append("Image Comment " + i + ": " +  ICOM[i] + "\n");
    }
    buf.append("Image Compression: " +  IC + "\n");
    buf.append("Compression Rate Code: " +  COMRAT + "\n");
    buf.append("Number of Bands: " +  NBANDS + "\n");
    buf.append("Number of Multi-Spectral Bands: " +  XBANDS + "\n");
    for(int i = 0; i < BANDS.length; i++) {
      buf.append("Image Band " + i + ": " +  BANDS[i] + "\n");
    }
    buf.append("Image Sync Code: " +  ISYNC + "\n");
    buf.append("Image Mode: " +  IMODE + "\n");
    buf.append("Number of Blocks per Row: " +  NBPR + "\n");
    buf.append("Number of Blocks per Column: " +  NBPC + "\n");
    buf.append("Number of pixels Per Block Horizontal: " +  NPPBH + "\n");
    buf.append("Number of pixels Per Block Vertical: " +  NPPBV + "\n");
    buf.append("Number of Bits per Pixel: " +  NBPP + "\n");
    buf.append("Display Level: " +  IDLVL + "\n");
    buf.append("Attachment Level: " +  IALVL + "\n");
    buf.append("Image Location: " +  ILOC + "\n");
    buf.append("Image magnification: " +  IMAG + "\n");
    buf.append("User Defined Image Data Length: " +  UDIDL + "\n");
    buf.append("User Defined Overflow: " +  UDOFL + "\n");
    buf.append("User Defined Image Data: " +  UDID + "\n");
    buf.append("Extended Subheader Data Length: " +  IXSHDL + "\n");
    buf.append("Extended Subheader Overflow: " +  IXSOFL + "\n");
    buf.append("Extended Subheader Data: " +  IXSHD + "\n");
    buf.append("Blocked Image Data Offset: " +  IMDATOFF + "\n");
    buf.append("Block Mask Record Length: " +  BMRLNTH + "\n");
    buf.append("Pad Pixel Mask Record Length: " +  TMRLNTH + "\n");
    buf.append("Transparent Output Pixel Code Length: " +  TPXCDLNTH + "\n");
    // Printed in hex; shows 0 when no pad code was read.
    buf.append("Pad Output Pixel Code: " +  Long.toHexString(TPXCD) + "\n");

    buf.append("BMRBND:\n" + NitfUtil.printBitmask2D(BMRBND) + "\n");
    buf.append("TMRBND:\n" + NitfUtil.printBitmask2D(TMRBND) + "\n");

    return buf.toString();
  }
}
