package com.zalberio.dp.nitf;

/**
 * Lengths of one image segment in the NITF file header: LISH (6 digits) and LI (10 digits).
 */
public class NitfImageDescription extends NitfSegmentDescription {

  public NitfImageDescription() {
    super("LISH", 6, "LI", 10);
  }

  public long getLISH() {
    return getSubheaderLength();
  }

  public long getLI() {
    return getDataLength();
  }
}
