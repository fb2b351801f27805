package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * From the MIL-PRF-89038 RPF specification (Mask):
 * <pre>
 * This subsection contains the information required to delineate
 * inactive/invalid regions within the image frame. This subsection
 * consists of two parts. Part one contains a table of subframe offsets
 * which may be used to determine the relative position of an array of
 * encoded subframes comprising part two and which identify active/invalid 
 * subframes. Following this element is a series of contiguous blocks
 * describing subframes containing valid data.
 * </pre>
 * See MIL-PRF-89038, Section 1.2.1.7
 */
public class RpfMaskSubsection extends RpfSection
{
  protected short subframeSequenceRecordLength;
  protected short transparencySequenceRecordLength;
  protected short transparentOutputPixelCodeLength;
  protected byte transparentOutputPixelCodeBits;
  public long[] subframeOffsets;

  public RpfMaskSubsection ()
  {
  }

  public RpfMaskSubsection (ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    super(stream);
  }

  public boolean isMasked(int subFrameNumber)
  {
    // Valid indexes are 0 to 35.
    return (subframeOffsets[subFrameNumber] < 0 ? true : false);
  }


  public long[] getSubframeOffsets()
  {
    return subframeOffsets;
  }
  

  public void read(ImageInputStream stream, Properties header)
    throws IOException, RpfFormatException
  {
    // A frame holds 6 by 6 subframes, so the table has 36 four-byte offsets, 144 bytes in all.
    int numberOfSubframes = 6*6;
    subframeSequenceRecordLength = stream.readShort();
    transparencySequenceRecordLength = stream.readShort();
    transparentOutputPixelCodeLength = stream.readShort();
    // The pixel code byte is present only when its length is positive; otherwise nothing is
    // consumed and the bits are set to 0.
    if (transparentOutputPixelCodeLength > 0)
      transparentOutputPixelCodeBits = stream.readByte();
    else
    	transparentOutputPixelCodeBits = 0;

    // With no sequence records, subframeOffsets is not assigned, and isMasked must not be called.
    if (subframeSequenceRecordLength > 0)
    {
      this.subframeOffsets = new long[numberOfSubframes];
      for (int i = 0; i < this.subframeOffsets.length; i++)
    	  subframeOffsets[i] = stream.readInt();
    }
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("RpfMaskSubsection:\n");
    buf.append("subframeSequenceRecordLength = " + subframeSequenceRecordLength + "\n");
    buf.append("transparencySequenceRecordLength = " + transparencySequenceRecordLength + "\n");
    buf.append("transparentOutputPixelCodeLength = " + transparentOutputPixelCodeLength + "\n");
    buf.append("transparentOutputPixelCodeBits = " + Integer.toHexString(transparentOutputPixelCodeBits) + "\n");
    if (subframeOffsets != null)
    {
      buf.append("subframeOffset: ");
      for (int i = 0; i < subframeOffsets.length; i++)
        buf.append(Long.toHexString(subframeOffsets[i]) + " ");
      buf.append("\n");
    }
    return buf.toString();
  }
}
