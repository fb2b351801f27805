package com.zalberio.dp.nitf;

/**
 * Lengths of one label segment in the NITF file header: LLSH (4 digits) and LL (3 digits).
 */
public class NitfLabelDescription extends NitfSegmentDescription {

  public NitfLabelDescription() {
    super("LLSH", 4, "LL", 3);
  }

  public long getLLSH() {
    return getSubheaderLength();
  }

  public long getLL() {
    return getDataLength();
  }
}
