package com.zalberio.dp.nitf;

/**
 * Lengths of one reserved extension segment in the NITF file header: LRSH (4 digits) and LR (7 digits).
 */
public class NitfResExtDescription extends NitfSegmentDescription {

  public NitfResExtDescription() {
    super("LRSH", 4, "LR", 7);
  }

  public long getLRSH() {
    return getSubheaderLength();
  }

  public long getLR() {
    return getDataLength();
  }
}
