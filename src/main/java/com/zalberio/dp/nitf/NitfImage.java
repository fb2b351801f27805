package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfImage extends NitfItem
{

  // header fields cached for efficiency
  protected long dataStartPosition;
  protected long[] subframeOffsets; // offset from the start of an uncompressed band
                                    // if null, assume that all subframes are
                                    // uncompressed
  protected int subframeBandSize;    // length of one band in a single subframe in bytes
  protected long bandSize;
  
  
  
  public NitfImage(long headerLength, long dataLength)
  {
    super();
    header = new NitfImageSubheader(headerLength);
    dataField = new NitfDataRef(dataLength);
  }
  
  
  public void read(ImageInputStream stream, Properties props)
      throws IOException, NitfFormatException
  {

    long start = stream.getStreamPosition();
    header.read(stream);
    // the subheader reads on into a block mask table (IC NM, M1, M3-M5), which starts the data
    stream.seek(start + header.length());
    dataField.read(stream);
    updateImageInfo(stream);

  }

  /**
   * Caches the subframe band size, the band size and the data start position.
   */
  private void updateImageInfo(ImageInputStream stream)
      throws IOException, NitfFormatException {
        
    NitfImageSubheader subheader = (NitfImageSubheader) getHeader();
    NitfDataRef data = (NitfDataRef) getDataField();

    int nband = subheader.getNBANDS();
    if (nband < 1)
      throw new NitfFormatException("Invalid number of bands: " + nband);

    int nppbh = subheader.getNPPBH();
    int nppbv = subheader.getNPPBV();
    int nbpp = subheader.getNBPP();
    if (nppbh < 0 || nppbv < 0 || nbpp < 0)
      throw new NitfFormatException("Invalid image block dimensions");

    long pixels = (long) nppbh * nppbv;
    if (nbpp > 0 && pixels > (Integer.MAX_VALUE * 8L) / nbpp)
      throw new NitfFormatException("Image block size too large");

    long bitSize = pixels * nbpp;
    long byteSize = bitSize / 8;
    if ((bitSize % 8) != 0)
      byteSize++;

    long streamLength = stream.length();
    if (byteSize > Integer.MAX_VALUE
        || (streamLength >= 0 && byteSize * nband > streamLength))
      throw new NitfFormatException("Image block size exceeds file size");
    
    this.subframeBandSize = (int) byteSize;
    this.bandSize = (this.dataField.length() / nband);
    this.dataStartPosition = data.getPosition() + subheader.IMDATOFF;
    if (subheader.BMRBND != null) {
      // block offsets in row order; 0xFFFFFFFF (read as -1) marks a block not recorded
      int nbpc = subheader.getNBPC();
      this.subframeOffsets = new long[subheader.getNBPR() * nbpc];
      for (int i = 0; i < subframeOffsets.length; i++)
        this.subframeOffsets[i] = subheader.BMRBND[i / nbpc][i % nbpc];
    }

  }
  
  public void setSubframeOffsets(long[] offsets)
  {
    this.subframeOffsets = offsets;
  }
  
  
  /**
   * Returns the compressed data for the subimages starting from the upper left
   * subimage with subimage index 0. The index increases going left to 
   * right then top to bottom and finishes at the last subimage on the lower right.
   * The returned data is in band sequential order. This uses absolute locations
   * and relies on the image stream remaining constant. 
   * @param subframeIndex raster order index of the requested subimage
   * @param iis the stream to read from
   * @return data for all bands in subimage or null if subimage is missing
   * @throws IOException on read error
   */
  public byte[][] getCompressedSubframeData(int subframeIndex,
                                   ImageInputStream iis) 
           throws IOException
  {
    NitfImageSubheader subheader = (NitfImageSubheader) getHeader();

    // number of bands
    int nband = subheader.getNBANDS();
    long blockLoc;
      
    if (subframeOffsets != null) {
      blockLoc = subframeOffsets[subframeIndex];
    } else { // uncompressed image
      blockLoc = ((long) subframeIndex * subframeBandSize);
    }      
      
    byte[][] blockData = null;

    if (blockLoc >= 0) {
        
      blockData = new byte[nband][subframeBandSize];
          
      // band sequential order
      for (int i=0; i<nband; i++) {
        long filePos = this.dataStartPosition + (i * bandSize) + blockLoc;
        iis.seek(filePos);
        iis.readFully(blockData[i]);
      }
    } 

    return blockData;
    
  }

  /**
   * Returns an array of offsets of bands starting from
   * band index 0.
   * @return band data starting band index 0
   * @throws IOException on read error
   */
  public int[] getBandOffsets() throws IOException {
    NitfImageSubheader subheader = (NitfImageSubheader) getHeader();
    int nband = subheader.getNBANDS();
    int[] ret = new int[nband];
    for (int i=0; i<nband; i++) {
      int offset = i * (subframeBandSize);
      ret[i] = offset;
    }    
    
    return ret;
  }

}
