/*
 * Parses a compression section as three consecutive 16-bit fields, read from the stream's current
 * position in the stream's current byte order; toString reports them one per line.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfCompressionSection extends RpfSection {

    public int algorithm;
    public int numOffsetRecs;
    public int numParmOffRecs;

    public RpfCompressionSection() {}
    public RpfCompressionSection(ImageInputStream istream)
            throws IOException, RpfFormatException
    {
        super(istream);
    }

    /**
     * Reads 6 bytes in all; readShort sign-extends, so a stored 0xFFFF ends up as -1 in these int
     * fields.
     */
    public void read(ImageInputStream in, Properties p)
            throws IOException, RpfFormatException
    {
        algorithm = in.readShort();
        numOffsetRecs = in.readShort();
        numParmOffRecs = in.readShort();
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("RpfCompressionSection:\n");
        s.append("Compression.algorithm: "+algorithm+"\n");
        s.append("Compression.numOffsetRecs: "+numOffsetRecs+"\n");
        s.append("Compression.numParmOffRecs: "+numParmOffRecs+"\n");
        return s.toString();
    }
}
