package com.zalberio.dp.rpf;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * One 14-byte compression lookup offset record: table id, number of records, values per record,
 * value bit length and the table's offset from the start of the lookup subsection.
 */
public class RpfCompressionLookupOffsetRec
{
    public int id;
    public long records;
    public int values;
    public int bitLength;
    public long offset;

    public RpfCompressionLookupOffsetRec(ImageInputStream in)
        throws IOException
    {
        id = in.readUnsignedShort();
        records = in.readUnsignedInt();
        values = in.readUnsignedShort();
        bitLength = in.readUnsignedShort();
        offset = in.readUnsignedInt();
    }

    public String toString()
    {
        return "RpfCompressionLookupOffsetRec: id: " + id + ", records: " + records
            + ", values: " + values + ", bitLength: " + bitLength + ", offset: " + offset;
    }
}
