package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Reserved extension; its header is read and its data field is skipped.
 */
public class NitfReservedExt extends NitfItem {
  public NitfReservedExt( long header_length, long data_length) {
    header = new NitfDataField(header_length);
    dataField = new NitfDataRef(data_length);
  }

  public void read( ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    header.read(iis);
    dataField.skip(iis);
  }
}
