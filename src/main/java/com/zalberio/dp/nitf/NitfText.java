package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 *
 * Class NitfText has been created to represent Text data segment in NITF
 */
public class NitfText extends NitfItem {

  /**
   * The header length goes to a fixed-size field and the data length to a reference.
   */
  public NitfText(long lh, long ld) {
    header = new NitfDataField(lh);
    dataField = new NitfDataRef(ld);
  }

  public void read(ImageInputStream iis, Properties prop) throws IOException, NitfFormatException {
    header.read(iis);
    // The text data is skipped rather than read, so the stream ends up positioned just past this
    // segment.
    dataField.skip(iis);
  }
}
