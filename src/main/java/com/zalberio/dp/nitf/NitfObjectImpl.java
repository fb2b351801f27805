/*
 * Base implementation: skip() advances the stream by length() bytes, and the one-argument read()
 * passes null Properties to the two-argument read().
 */
package com.zalberio.dp.nitf;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

public abstract class NitfObjectImpl implements NitfObject {
  public abstract long length();

  public void skip(ImageInputStream iis) throws IOException, NitfFormatException {
    long len = length();
    // A negative length() marks a part that cannot be skipped.
    if(len < 0) {
      throw new NitfFormatException("Operation skip is NOT supported.");
    }
    iis.skipBytes(len);
  }

  /**
   * Read using a standardized implementation.
   */
  public void read(ImageInputStream iis) throws IOException, NitfFormatException {
    read(iis, null);
  }
}
