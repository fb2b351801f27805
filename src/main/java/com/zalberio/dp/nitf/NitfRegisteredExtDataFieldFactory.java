/*
 * Picks the data field class for a registered extension: a tag starting with "RPFHDR" gets an
 * RpfHeader, any other tag a NitfDataRef, both sized by the given length.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.rpf.RpfHeader;

public class NitfRegisteredExtDataFieldFactory {
  public static NitfObject createDataField(String retag, long rellen) throws NitfFormatException {
    if(retag.startsWith("RPFHDR")) {
      return new RpfHeader(rellen);
    }
    return new NitfDataRef(rellen);
  }
  public static NitfObject createDataField(String retag, String sRellen) throws NitfFormatException {
    return createDataField(retag, Long.parseLong(sRellen));
  }
}
