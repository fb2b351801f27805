/*
 * A file part whose header is read as a NitfDataField and whose data field is held only as a
 * NitfDataRef and skipped.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfLabel extends NitfItem {
  public NitfLabel(long headerLength,
                   long dataFieldLength) {
    header = new NitfDataField(headerLength);
    dataField = new NitfDataRef(dataFieldLength);
  }

  public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException {
    header.read(iis);
    dataField.skip(iis);
  }
}
