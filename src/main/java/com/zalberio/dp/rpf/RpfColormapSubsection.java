/*
 * Reads an RPF colormap subsection from an ImageInputStream: a 4-byte offset followed by a 2-byte
 * record length. toString lists both values.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfColormapSubsection extends RpfSection {

  long colormapOffsetTableOffset;
  int offsetRecordLength;

  public RpfColormapSubsection() {
  }

  public RpfColormapSubsection(ImageInputStream iis) throws IOException, RpfFormatException {
    super(iis);
  }

  public void read(ImageInputStream iis, Properties prop) throws IOException, RpfFormatException {
    // readInt is signed 32-bit in the stream's byte order, so offsets above 2^31-1 sign-extend
    // into a negative long.
    colormapOffsetTableOffset = iis.readInt();
    // readShort is signed, so lengths above 32767 come out negative.
    offsetRecordLength = iis.readShort();
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("RpfColormapSubsection:\n");
    b.append(" colormapOffsetTableOffset = " + colormapOffsetTableOffset + "\n");
    b.append(" offsetRecordLength= " + offsetRecordLength + "\n");
    return b.toString();
  }

}
