/*
 * Reads an RPF color/gray section subheader from an ImageInputStream. The fields are two one-byte
 * record counts, then a 12-character external file name, read in that order. toString lists the
 * values.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfColorGraySectionSubheader extends RpfSection {

  int numColorOffsetRecs;
  int numColorConvOffsetRecs;
  String externalColorGrayFileName;

  public RpfColorGraySectionSubheader() {
  }

  public RpfColorGraySectionSubheader(ImageInputStream iis) throws IOException, RpfFormatException {
    super(iis);
  }

  public void read(ImageInputStream iis, Properties prop) throws IOException, RpfFormatException {
    // read() returns one unsigned byte, from 0 to 255, or -1 at end of stream.
    numColorOffsetRecs = iis.read();
    numColorConvOffsetRecs = iis.read();
    // Reads a fixed 12-byte field for the external color/gray file name.
    externalColorGrayFileName = IOUtil.readFixedLengthString(iis, 12L);
  }

  public String toString() {
     StringBuffer b = new StringBuffer();
    b.append("RpfColorGraySectionSubheader:\n");
    b.append(" numColorOffsetRecs = " + numColorOffsetRecs + "\n");
    b.append(" numColorConvOffsetRecs = " + numColorConvOffsetRecs + "\n");
    b.append(" externalColorGrayFileName = " + externalColorGrayFileName + "\n");
    return b.toString();
  }
}
