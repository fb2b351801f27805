/*
 * Abstract base for a file part made of a header and a data field, both NitfObject. length()
 * returns their sum, and read() parses the header and then skips the data field. The no-argument
 * constructor leaves both parts null, so subclasses must assign them.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public abstract class NitfItem extends NitfObjectImpl {
  protected NitfObject header;
  protected NitfObject dataField;

  protected NitfItem() {
  }

  protected NitfItem(long headerLength, long dataFieldLength) {
    header = new NitfDataField(headerLength);
    dataField = new NitfDataField(dataFieldLength);
  }

  protected NitfItem(String headerLength, String dataFieldLength) {
    // Lengths are decimal strings; for example, "000439" becomes 439, and a non-numeric string
    // throws NumberFormatException.
    this(Long.parseLong(headerLength), Long.parseLong(dataFieldLength));
  }

  public long length() {
    return header.length() + dataField.length();
  }

  public NitfObject getHeader() {
    return header;
  }

  public NitfObject getDataField() {
    return dataField;
  }
  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    header.read(iis);
    if(dataField != null) {
      dataField.skip(iis);
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(header + "\n");
    if(dataField != null) {
      buf.append(dataField + "\n");
    }
    return buf.toString();
  }
}
