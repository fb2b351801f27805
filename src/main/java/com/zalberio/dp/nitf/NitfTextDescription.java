package com.zalberio.dp.nitf;

/**
 * Lengths of one text segment in the NITF file header: LTSH (4 digits) and LT (5 digits).
 */
public class NitfTextDescription extends NitfSegmentDescription {

  public NitfTextDescription() {
    super("LTSH", 4, "LT", 5);
  }

  public long getLTSH() {
    return getSubheaderLength();
  }

  public long getLT() {
    return getDataLength();
  }
}
