package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * The NITF file header. Header fields are public and named after the
 * field names in the NITF specifications.
 */
public class NitfHeader extends NitfObjectImpl 
{
	
  /** 
   * File type and version. 
   * length: 9
   */
  public String FHDR;
  
  /** 
   * Compliance level 
   * length: 2
   */
  public String CLEVEL;
  
  /** 
   * System type identifier 
   * length: 4
   */
  public String STYPE;
  
  /** 
   * Originating station id 
   * length: 10
   */
  public String OSTAID;
  
  /** 
   * File date and time 
   * length: 14
   */
  public String FDT;
  
  /** 
   * File title 
   * length: 80
   */
  public String FTITLE;
  
  /** 
   * File security classification 
   * length: 1
   */
  public String FSCLAS;
  
  /** 
   * File codewords 
   * length: 40
   */
  public String FSCODE;
  
  /** 
   * File control and handling 
   * length: 40
   */
  public String FSCTLH;
    
  /** 
   * File releasing instructions 
   * length: 40
   */
  public String FSREL;
  
  /** 
   * File classification authority 
   * length: 20
   */
  public String FSCAUT;
  
  /** 
   * File security control number 
   * length: 20
   */
  public String FSCTLN;
  
  /** 
   * File security downgrade 
   * length: 6
   */
  public String FSDWNG;
  
  /** 
   * File downgrading event 
   * length: 40 if FSDWNG is 999998
   */
  public String FSDEVT;
  
  /** 
   * Message copy number 
   * length: 5
   */
  public String FSCOP;
  
  /** 
   * Message number of copies 
   * length: 5
   */
  public String FSCPYS;
  
  /** 
   * Encryption
   * length: 1
   */
  public String ENCRYP;  
  
  /** 
   * Originator's name
   * length: 27
   */
  public String ONAME;
  
  /** 
   * Originator's phone number
   * length: 18
   */
  public String OPHONE;
  
  /** 
   * File length
   * length: 12
   */
  public String FL; 
  
  /** 
   * NITF file header length
   * length: 6
   */
  public String HL;
  
  /** 
   * Number of image segments
   * length: 3
   */
  public String NUMI;
  
  /** 
   * Image descriptions
   */
  public NitfImageDescription[] 
                                                          IDESC;
  
  /** 
   * Number of graphic segments
   * length: 3
   */
  public String NUMS;
  
  /** 
   * Symbol descriptions
   */
  public NitfSymbolDescription[] SDESC;
  
  /** 
   * Number of label segments
   * length: 3
   */
  public String NUML;
  
  /** 
   * Label descriptions
   */
  public NitfLabelDescription[] LDESC;
  
  /** 
   * Number of text segments
   * length: 3
   */
  public String NUMT; 
  
  /** 
   * Text descriptions
   */
  public NitfTextDescription[] TDESC;
  
  /** 
   * Number of DES segments
   * length: 3
   */
  public String NUMDES;
  
  /** 
   * Data extensions descriptions
   */
  public NitfDataExtDescription[] DESDESC;
  
  /** 
   * Number of RES segments
   * length: 3
   */
  public String NUMRES;
  
  /** 
   * Reserved extensions descriptions
   */
  public NitfResExtDescription[] RESDESC;
  
  /** 
   * User defined header data length
   * length: 5 
   */
  public String UDHDL;
  
  /** 
   * User defined header data overflow
   * length: 3 if UDHDL > 0 
   */
  public String UDHOFL;
  
  /** 
   * User defined header data 
   * length: w = UDHDL - 3 
   */
  public NitfRegisteredExt UDHD;
  
  /** 
   * Extended header data header length
   * length: 5 
   */
  public String XHDL;
  
  /** 
   * Extended Header Data Header Overflow
   * length: 3 if XHDL > 0 
   */
  public String XHDOFL;
  
  /** 
   * Extended Header data header 
   * length: w = XHDL - 3  
   */
  public NitfObject XHD;
  
  
  public int getNUMI()
  {
    return Integer.parseInt(NUMI);
  }
  
  
  public int getNUMS()
  {
    return Integer.parseInt(NUMS);
  }
  
  public int getNUML()
  {
    return Integer.parseInt(NUML);
  }
  
  public int getNUMT()
  {
    return Integer.parseInt(NUMT);
  }
  
  public int getNUMDES()
  {
    return Integer.parseInt(NUMDES);
  }
  
  public int getNUMRES()
  {
    return Integer.parseInt(NUMRES);
  }
  
  public int getUDHDL()
  {
    return Integer.parseInt(UDHDL);
  }
  
  public int getXHDL()
  {
    return Integer.parseInt(XHDL);
  }
  
  public long length()
  {
    try {
      return Long.parseLong(HL);
    } catch (Exception e) {
      throw new RuntimeException("NITF Header Length is unknown"); 
    }
        
  }
  
  /**
   * Reads the NITF header from the specified stream.
   * @param stream the stream positioned at the header start 
   * @param props the properties (unused)
   * @throws IOException
   * @throws NitfFormatException if the stream does not start with a NITF header
   */
  public void read(ImageInputStream stream, Properties props) throws IOException, NitfFormatException 
  {
    
    FHDR = IOUtil.readFixedLengthString(stream, 9L);
    if (!FHDR.startsWith("NITF"))
      throw new NitfFormatException("NITF Header not found");

    CLEVEL = IOUtil.readFixedLengthString(stream, 2L);
    
    STYPE = IOUtil.readFixedLengthString(stream, 4L);
    
    OSTAID = IOUtil.readFixedLengthString(stream, 10L);
    
    FDT = IOUtil.readFixedLengthString(stream, 14L);
    
    FTITLE = IOUtil.readFixedLengthString(stream, 80L);
    
    FSCLAS = IOUtil.readFixedLengthString(stream, 1L);
    
    FSCODE = IOUtil.readFixedLengthString(stream, 40L);
    
    FSCTLH = IOUtil.readFixedLengthString(stream, 40L);
    
    FSREL = IOUtil.readFixedLengthString(stream, 40L);
    
    FSCAUT = IOUtil.readFixedLengthString(stream, 20L);
    
    FSCTLN = IOUtil.readFixedLengthString(stream, 20L);
    
    FSDWNG = IOUtil.readFixedLengthString(stream, 6L);
    
    if (FSDWNG.startsWith("999998")){
      FSDEVT = IOUtil.readFixedLengthString(stream, 40L);
    }
    
    FSCOP = IOUtil.readFixedLengthString(stream, 5L);
    
    FSCPYS = IOUtil.readFixedLengthString(stream, 5L);
    
    ENCRYP = IOUtil.readFixedLengthString(stream, 1L);
    
    ONAME = IOUtil.readFixedLengthString(stream, 27L);
    
    OPHONE = IOUtil.readFixedLengthString(stream, 18L);
    
    FL = IOUtil.readFixedLengthString(stream, 12L);
    
    HL = IOUtil.readFixedLengthString(stream, 6L);
    
    NUMI = IOUtil.readFixedLengthString(stream, 3L);
  
    // image descriptions
    int n = getNUMI();
    IDESC = new NitfImageDescription[n];
    
    for (int i = 0; i < n; i++) {
      NitfImageDescription imgDesc = new NitfImageDescription();
      imgDesc.read(stream);
      IDESC[i] = imgDesc;
    }
    
    NUMS = IOUtil.readFixedLengthString(stream, 3L);
    
    // symbol descriptions
    n = getNUMS();
    SDESC = new NitfSymbolDescription[n];
    for (int i = 0; i < n; i++) {
      NitfSymbolDescription symDesc = new NitfSymbolDescription();
      symDesc.read(stream);
      SDESC[i] = symDesc;
    }
    
    
    NUML = IOUtil.readFixedLengthString(stream, 3L);
    
    // label descriptions
    n = getNUML();
    LDESC = new NitfLabelDescription[n];
    for (int i = 0; i < n; i++) {
      NitfLabelDescription labelDesc = new NitfLabelDescription();
      labelDesc.read(stream);
      LDESC[i] = labelDesc;
    }
    
    
    NUMT = IOUtil.readFixedLengthString(stream, 3L);
     
    // text field descriptions
    n = getNUMT();
    TDESC = new NitfTextDescription[n];
    for (int i = 0; i < n; i++) {
      NitfTextDescription textDesc = new NitfTextDescription();
      textDesc.read(stream);
      TDESC[i] = textDesc;
    }
      
    NUMDES = IOUtil.readFixedLengthString(stream, 3L);
    
    // data extensions descriptions
    n = getNUMDES();
    DESDESC = new NitfDataExtDescription[n];
    for (int i = 0; i < n; i++) {
      NitfDataExtDescription desDesc = new NitfDataExtDescription();
      desDesc.read(stream);
      DESDESC[i] = desDesc;
    }
    
    NUMRES = IOUtil.readFixedLengthString(stream, 3L);

    // reserved extension segment descriptions
    n = getNUMRES();
    RESDESC = new NitfResExtDescription[n];
    for (int i = 0; i < n; i++) {
      NitfResExtDescription desDesc = new NitfResExtDescription();
      desDesc.read(stream);
      RESDESC[i] = desDesc;
    }
  
    UDHDL = IOUtil.readFixedLengthString(stream, 5L);
      
    n = getUDHDL();
    if (n > 0) {
      UDHOFL = IOUtil.readFixedLengthString(stream, 3L);
      UDHD = new NitfRegisteredExt(n-3);
      UDHD.read(stream);
    }
    
    XHDL = IOUtil.readFixedLengthString(stream, 5L);
    
    n = getXHDL();
    if (n > 0) {
      XHDOFL = IOUtil.readFixedLengthString(stream, 3L);
      XHD = new NitfRegisteredExt(n-3);    
      XHD.read(stream);
    }
    
  }
  
  /**
   * @return a String representation of the header
   */
  public String toString() 
  {
    
    final String IndentStr = "\t";
    final String NewLineStr = "\n";
    
    StringBuffer buff = new StringBuffer();
 
    buff.append("File type and Version: " + FHDR + NewLineStr);
    buff.append("Compliance Level: " + CLEVEL + NewLineStr);
    buff.append("System Type: " + STYPE + NewLineStr);
    buff.append("Originating Station ID: " + OSTAID + NewLineStr);
    buff.append("File Date and Time: " + FDT + NewLineStr);
    buff.append("File Title: " + FTITLE + NewLineStr);
    buff.append("File Security Classification: " + FSCLAS + NewLineStr);
    buff.append("File Codewords: " + FSCODE + NewLineStr);
    buff.append("File Control and Handling: " + FSCTLH + NewLineStr);
    buff.append("File Releasing Instructions: " + FSREL + NewLineStr);
    buff.append("File Classification Authority: " + FSCAUT + NewLineStr);
    buff.append("File Security Control Number: " + FSCTLN + NewLineStr);
    buff.append("File Security Downgrade: " + FSDWNG + NewLineStr);
    buff.append("File Downgrading Event: " + FSDEVT + NewLineStr);
    buff.append("Message Copy Number: " + FSCOP + NewLineStr);
    buff.append("Message Number of Copies: " + FSCPYS + NewLineStr);
    buff.append("Encryption: " + ENCRYP + NewLineStr);
    buff.append("Originator's Name: " + ONAME + NewLineStr); 
    buff.append("Originator's Phone Number: " + OPHONE + NewLineStr);
    buff.append("File Length: "+ FL + NewLineStr);
    buff.append("NITF File Header Length: " + HL + NewLineStr);
    buff.append("Headers {");
      buff.append("NUMI=" + NUMI + " ");
      buff.append("NUMS=" + NUMS + " ");
      buff.append("NUML=" + NUML + " ");
      buff.append("NUMT=" + NUMT + " ");
      buff.append("NUMDES=" + NUMDES + " ");
      buff.append("NUMRES=" + NUMRES);
      buff.append("}" + NewLineStr);
    for (int i = 0; i < IDESC.length; i++)
      buff.append(IndentStr + IDESC[i].toString() + NewLineStr);
    
    for (int i = 0; i < SDESC.length; i++)
      buff.append(IndentStr + SDESC[i].toString() + NewLineStr);
      
    for (int i = 0; i < LDESC.length; i++)
      buff.append(IndentStr + LDESC[i].toString() + NewLineStr);
      
    for (int i = 0; i < TDESC.length; i++)
      buff.append(IndentStr + TDESC[i].toString() + NewLineStr);
      
    for (int i = 0; i < DESDESC.length; i++)
      buff.append(IndentStr + DESDESC[i].toString() + NewLineStr);
      
    for (int i = 0; i < RESDESC.length; i++)
      buff.append(IndentStr + RESDESC[i].toString() + NewLineStr);
  
    buff.append("User Defined Header Data Length: " + UDHDL + NewLineStr);
    buff.append("User Defined Header Data Overflow: " + UDHOFL + NewLineStr);
    buff.append("User Defined Header Data: " + UDHD + NewLineStr);
    buff.append("Extended Header Data Header Length: " + XHDL + NewLineStr);
    buff.append("Extended Header Data Header Overflow: " + XHDOFL + NewLineStr);
    buff.append("Extended Header Data Header: " + XHD + NewLineStr);
    
    return buff.toString();
  }

    
}
