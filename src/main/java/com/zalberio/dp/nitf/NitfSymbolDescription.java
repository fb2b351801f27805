package com.zalberio.dp.nitf;

/**
 * Lengths of one symbol (graphic) segment in the NITF file header: LSSH (4 digits) and LS (6 digits).
 */
public class NitfSymbolDescription extends NitfSegmentDescription {

  public NitfSymbolDescription() {
    super("LSSH", 4, "LS", 6);
  }

  public long getLSSH() {
    return getSubheaderLength();
  }

  public long getLS() {
    return getDataLength();
  }
}
