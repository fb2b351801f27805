package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads the compression lookup subsection: the offset records, then the colour lookup tables they
 * point to.
 */
public class RpfCompressionLookupSubsection extends RpfSection {

    public long lookupOffsetTableOffset;
    public int lookupTableOffsetRecLen;

    /**
     * Fixed at four tables, because decompressSubframe reads clut[k] for k from 0 to 3, one table
     * per row of a 4x4 block.
     */
    public int nLookupTables = 4;

    public RpfCompressionLookupOffsetRec[] offsetRecs;
    public byte[][][] clut;			// The Color Lookup Table (CLUT)

    public RpfCompressionLookupSubsection() {}
    public RpfCompressionLookupSubsection(ImageInputStream istream)
        throws IOException, RpfFormatException
    {
        super(istream);
    }

    public void read(ImageInputStream in, Properties p)
        throws IOException, RpfFormatException
    {

		// record the current input stream position for the subection
		long secStart = in.getStreamPosition();

		// The table offsets in the offset records count from secStart, the stream position when
		// read begins.
		lookupOffsetTableOffset = in.readInt();
		lookupTableOffsetRecLen = in.readShort();

		// Only worry about offset records if there are any
		if (nLookupTables > 0)
		{
		offsetRecs = new RpfCompressionLookupOffsetRec[nLookupTables];
		for (int i = 0; i < nLookupTables; i++)
		{
		     offsetRecs[i] = new RpfCompressionLookupOffsetRec(in);
		}


		// Only supports tables of 4096 records, each holding 4 values of 8 bits;
		// this check insures this
		for (int i=0; i<nLookupTables; i++){
		// Any other table shape throws before clut is allocated, so clut is always 4 tables of
		// 4096 entries of 4 bytes.
		if (offsetRecs[i].records!=4*1024 || offsetRecs[i].values!=4 || offsetRecs[i].bitLength!=8)
		     throw new RpfFormatException("Unsupported RPF compression type");
		}

		// Read the colour table look up
		clut= new byte[nLookupTables][4*1024][4];
		for (int i=0; i<nLookupTables; i++)
		{
		     // Move to section start and skip to the start of the lookup table
		     in.seek(secStart + offsetRecs[i].offset);
		     // Each record fills one 4-byte clut[i][j] entry, and a 12-bit index can reach all
		     // 4096 entries.
		     for (int j=0; j<offsetRecs[i].records; j++)
		     {
		        in.readFully(clut[i][j], 0, offsetRecs[i].values);
		     }
		}
		}
    }

    public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("RpfCompressionLookupSubsection:");
		s.append(" lookupOffsetTableOffset: "+lookupOffsetTableOffset+",");
		s.append(" lookupTableOffsetRecLen: "+lookupTableOffsetRecLen+";\n");
		if (offsetRecs!=null)
		for (int i=0; i<offsetRecs.length; i++) {
                    s.append(offsetRecs[i].toString()+"\n");
		}
		return s.toString();
    }
}
