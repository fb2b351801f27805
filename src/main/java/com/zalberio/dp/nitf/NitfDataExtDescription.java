package com.zalberio.dp.nitf;

/**
 * Lengths of one data extension segment in the NITF file header: LDSH (4 digits) and LD (9 digits).
 */
public class NitfDataExtDescription extends NitfSegmentDescription {

  public NitfDataExtDescription() {
    super("LDSH", 4, "LD", 9);
  }

  public long getLDSH() {
    return getSubheaderLength();
  }

  public long getLD() {
    return getDataLength();
  }
}
