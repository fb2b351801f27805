package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 *
 * Class NitfSymbol has been created to represents Symbol data segment in NITF
 */

public class NitfSymbol extends NitfItem {

  /**
   * The header length goes to a fixed-size field and the data length to a reference, so the data
   * bytes are not loaded here.
   */
  public NitfSymbol(long lh, long ld) {
    header = new NitfDataField(lh);
    dataField = new NitfDataRef(ld);
  }

  public void read(ImageInputStream iis, Properties prop) throws IOException, NitfFormatException {
    // The header must be read before the data, because both come from the same sequential stream.
    header.read(iis);
    dataField.read(iis);
  }
}
