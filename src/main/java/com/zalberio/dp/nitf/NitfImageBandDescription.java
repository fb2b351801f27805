package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * One band entry of a NITF image subheader. It is read whole, look-up tables included, so that
 * the stream stays aligned for the next field.
 */
public class NitfImageBandDescription extends NitfObjectImpl {
  public String IREPBAND; // Band Representation (2)
  public String ISUBCAT; // Band Subcategory (6)
  public String IFC; // Band Image Filter Condition (1)
  public String IMFLT; // Band Standard Image Filter Code (3)
  public String NLUTS; // Number of LUTs for the band (1)
  public String NELUT; // Number of entries in each LUT (5), only if NLUTS > 0
  public byte[][] LUTD; // LUT data, NLUTS tables of NELUT bytes

  public int getNLUTS() {
    return Integer.parseInt(NLUTS);
  }

  public int getNELUT() {
    return NELUT == null ? 0 : Integer.parseInt(NELUT);
  }

  /**
   * The entry length; it is only known after read.
   */
  public long length() {
    if (NLUTS == null) {
      return -1;
    }
    int nluts = getNLUTS();
    return 13 + (nluts > 0 ? 5 + nluts * getNELUT() : 0);
  }

  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    IREPBAND = IOUtil.readFixedLengthString(iis, 2);
    ISUBCAT = IOUtil.readFixedLengthString(iis, 6);
    IFC = IOUtil.readFixedLengthString(iis, 1);
    IMFLT = IOUtil.readFixedLengthString(iis, 3);
    NLUTS = IOUtil.readFixedLengthString(iis, 1);
    int nluts = getNLUTS();
    LUTD = new byte[nluts][];
    if (nluts > 0) {
      NELUT = IOUtil.readFixedLengthString(iis, 5);
      for (int i = 0; i < nluts; i++) {
        LUTD[i] = new byte[getNELUT()];
        iis.readFully(LUTD[i]);
      }
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("NitfImageBandDescription {");
    sb.append(" IREPBAND=" + IREPBAND);
    sb.append(" ISUBCAT=" + ISUBCAT);
    sb.append(" IFC=" + IFC);
    sb.append(" IMFLT=" + IMFLT);
    sb.append(" NLUTS=" + NLUTS);
    if (NELUT != null) {
      sb.append(" NELUT=" + NELUT);
    }
    sb.append("}");
    return sb.toString();
  }
}
