package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * From the MIL-PRF-89038 RPF specification (Spatial Data):
 * <pre>
 * "The Spatial Data Subsection consists of sequential data blocks which 
 * contain the spatial data forming the subframe images of the RPF frame.
 * These subframe images are divided into square blocks or tiles. The
 * number of tiles in the frame depends on the resolution. The image tile
 * blocks contain data which is coded as defined by the RPF Compression 
 * Lookup (CLUT) and Compression Parameter Tables. This subsection begins
 * on the first bit boundary after the Mask/Transparency subsection and is
 * preceded by an optional Unused Space element of variable length used to
 * satisfy the file block boundary requirements."
 * </pre>
 * See 1.2.1.8 in MIL-PRF-89038.
 */
public class RpfSpatialDataSubsection extends RpfSection
{
  protected long sectionStartPosition;
  protected long[] subframeOffsets;
 
  public RpfSpatialDataSubsection ()
  {
  }

  public RpfSpatialDataSubsection (ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    super(stream);
  }

  /**
   * Notes the position in the stream.
   */
  public void read(ImageInputStream stream, Properties header) throws IOException, RpfFormatException
  {
    // Nothing is consumed; the stream must sit at the subsection start, since subframe offsets are
    // taken relative to this position.
    sectionStartPosition = stream.getStreamPosition();
  }

  public void setSubframeOffsets(long[] subframeOffsets)
  {
    // The array is kept by reference, not copied.
    this.subframeOffsets = subframeOffsets;
  }

  /**
   * Returns the 6144 bytes of the given subframe, or null if the subframe is masked.
   */
  public byte[] getCompressedSubframeData(int subFrameNumber, ImageInputStream stream)
    throws IOException
  {
	  long dataOffset;
	  // Without an offset table, subframes are taken as contiguous 6144-byte blocks, e.g. subframe
	  // 3 starts at 3 * 6144 = 18432.
	  if (subframeOffsets != null)
		  dataOffset = subframeOffsets[subFrameNumber];
	  else
		  dataOffset = subFrameNumber * 6144;

	  byte[] buf = null;
    // A negative offset marks a masked subframe, which yields null.
    if (dataOffset >= 0)
    {
      buf = new byte[6144];
      // This moves the shared stream, so a caller reading sequentially loses its position.
      // readFully throws EOFException if fewer than 6144 bytes remain.
      stream.seek(sectionStartPosition+dataOffset);
      stream.readFully(buf);
    }
    return buf;    
  }
  
  public String toString ()
  {
	  StringBuffer buf = new StringBuffer();
	  buf.append("RpfSpatialDataSubsection");
	  buf.append(" sectionStartPosition: " + sectionStartPosition + "\n");
	  if (subframeOffsets != null) {
		  buf.append(" subframeOffsets: ");
		  for (int i = 0; i < subframeOffsets.length; i++)
			  buf.append(" " + subframeOffsets[i]);
		  buf.append("\n");
	  }
	  return buf.toString();
  }
}
