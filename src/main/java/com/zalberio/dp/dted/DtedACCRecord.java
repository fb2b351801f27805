package com.zalberio.dp.dted;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

// *****************************************************************************
/**
 * Accuracy Description Record.
 * <br>There are no public attributes in this class.
 *
 */
public class DtedACCRecord
    extends DtedObjectImpl
{
    // *************************************************************************
    // *** Public Constructors ***

    public DtedACCRecord()
    {
        super();
    }

    /**
     * An ACC record always spans 2700 bytes, of which only the 3-byte sentinel is kept.
     */
    public DtedACCRecord(final ImageInputStream i_instream)
        throws java.io.IOException, DtedFormatException
    {
        super(i_instream);
    }

    // *************************************************************************
    /**
     * Length of Accuracy Description Record.
     *
     * @return 2700L (ie Length is always 2700 bytes)
     */
    public long length()
    {
        return 2700L;
    }


    // *************************************************************************
    /**
     * Reads the record, checking its sentinel and skipping its contents.
     */
    public void read(final ImageInputStream i_instream)
        throws java.io.IOException, DtedFormatException
    {
        // ACC Sentinel
        final String sentinel = IOUtil.readFixedLengthString(i_instream, 3L);
        // A wrong sentinel means the stream is not at an ACC record. That fails the read before
        // any bytes are skipped.
        if (!"ACC".equals(sentinel))
            { throw new DtedFormatException("Bad ACC Sentinel"); }

        // Skip the rest of this record.
        i_instream.skipBytes(this.length()-3L);

    }

    // *************************************************************************
    public String toString()
    {
        // No ACC fields are kept, so only the heading is printed.
        StringBuffer buf = new StringBuffer();
        buf.append("***ACC***\n");

        // No fields are displayed.

        return buf.toString();
    }


}
