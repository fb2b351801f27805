package com.zalberio.dp.util;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Collection of utilities related to the ImageInputStream.
 */
public class IOUtil
{
  /**
   * Reads a fixed length string from the current position in the given ImageInputStream.
   * 
   * @param stream ImageInputStream
   * @param length long
   * @throws IOException
   * @return String the string.
   */
  public static String readFixedLengthString(ImageInputStream stream, long length)
    throws IOException
  {
    // Bounds the length so the int cast below cannot overflow.
    if (length < 0 || length > Integer.MAX_VALUE)
      throw new IOException("Invalid string length: " + length);
    long streamLength = stream.length();
    // length() returns -1 when the stream size is unknown, and the check is then skipped.
    if (streamLength >= 0 && length > streamLength - stream.getStreamPosition())
      throw new EOFException("String length exceeds remaining stream data: " + length);
  	byte[] buf = new byte[(int)length];
    stream.readFully(buf);
    // Decoded with the platform default charset.
    return new String(buf);
  }

  /**
   * Calculates the number of bytes used by the given number of bits.
   * 
   * @param bits int
   * @return int
   */
  public static int bytes(int bits)
  {
    // Rounds up to whole bytes, e.g. 12 bits give 1 + 1 = 2 bytes and 16 bits give exactly 2.
    int n = (bits >> 3);
    // if any bits more than a full byte
    if ((bits & 7) != 0)
      n++; // add a byte even if not all of the bits are used in it.

    return n;

  }
}
