/*
 * Common contract for NITF parts: each reports its byte length, can be skipped by that length, and
 * can be read from an ImageInputStream.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public interface NitfObject {
  public long length();
  public void skip(ImageInputStream iis) throws IOException, NitfFormatException;
  /**
   * Read using a standardized implementation.
   */
  public void read(ImageInputStream iis) throws IOException, NitfFormatException;
  /**
   * Read using another implementation.
   */
  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException;
}
