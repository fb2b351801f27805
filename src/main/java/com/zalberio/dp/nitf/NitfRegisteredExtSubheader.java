/*
 * Reads the fixed 11-character registered extension subheader, a 6-character tag followed by a
 * 5-character data length, and keeps both as strings.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfRegisteredExtSubheader extends NitfObjectImpl {
  public String RETAG;
  public String DL;

  /**
   * Throws NumberFormatException if read() has not yet set DL or DL is not decimal.
   */
  public int getDL() {
    return Integer.parseInt(DL);
  }

  public NitfRegisteredExtSubheader() {
  }

  public long length() {
    // Equals the 6 + 5 characters that read() consumes.
    return 11;
  }

  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    RETAG = IOUtil.readFixedLengthString(iis,6);
    DL = IOUtil.readFixedLengthString(iis,5);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("NitfRegisteredExtSubheader {");
    sb.append(" RETAG" + "=" + RETAG);
    sb.append(" DL" + "=" + DL);
    sb.append("}");
    return sb.toString();
  }
}
