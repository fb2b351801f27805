/*
 * Parses an image description section as six 16-bit fields followed by three 32-bit fields, 24
 * bytes in all, read in order from the stream's current position in its current byte order. The
 * fields have package access, so outside this package only toString exposes them.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfImageSection extends RpfSection {

    int spectralGroups;
    int subframeTables;
    int spectralTables;
    int spectralLines;
    int horizSubframes;
    int vertSubframes;
    long outputColumns;
    long outputRows;
    long subframeMaskTableOffset;

    public RpfImageSection() {}
    public RpfImageSection(ImageInputStream istream)
        throws IOException, RpfFormatException
    {
        super(istream);
    }

    /**
     * The read order must match the stored layout. Each readShort is sign-extended into its int
     * field and each readInt into its long field, so a stored 0xFFFFFFFF becomes -1, not
     * 4294967295.
     */
    public void read(ImageInputStream in, Properties p)
        throws IOException, RpfFormatException
    {
                spectralGroups = in.readShort();
                subframeTables = in.readShort();
                spectralTables = in.readShort();
                spectralLines = in.readShort();
                horizSubframes = in.readShort();
                vertSubframes = in.readShort();
                outputColumns = in.readInt();
                outputRows = in.readInt();
                subframeMaskTableOffset = in.readInt();
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("RpfImageSection:\n");
        s.append(" spectralGroups: "+spectralGroups+"\n");
        s.append(" subframeTables: "+subframeTables+"\n");
        s.append(" spectralTables: "+spectralTables+"\n");
        s.append(" spectralLines: "+spectralLines+"\n");
        s.append(" horizSubframes: "+horizSubframes+"\n");
        s.append(" vertSubframes: "+vertSubframes+"\n");
        s.append(" outputColumns: "+outputColumns+"\n");
        s.append(" outputRows: "+outputRows+"\n");
        s.append(" subframeMaskTableOffset: "+subframeMaskTableOffset+"\n");
        return s.toString();
    }
}
