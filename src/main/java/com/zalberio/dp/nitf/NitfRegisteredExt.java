/*
 * Reads one registered extension, picking its data field type from the tag in its 11-character
 * subheader. It then leaves the stream at the end of the byte span given to the constructor.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfRegisteredExt extends NitfItem {
  private long length;

  public NitfRegisteredExt(long length) {
    this.length = length;
    header = new NitfRegisteredExtSubheader();
    dataField = null;
  }

  public long length() {
    return length;
  }

  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    long start = iis.getStreamPosition();
    header.read(iis);
    NitfRegisteredExtSubheader subheader = (NitfRegisteredExtSubheader)header;
    // DL is passed as a string, so the String overload parses it into the data field length.
    dataField = NitfRegisteredExtDataFieldFactory.createDataField(subheader.RETAG, subheader.DL);
    dataField.read(iis);
    iis.seek(start + length); // past any further extensions in the field
  }
}
