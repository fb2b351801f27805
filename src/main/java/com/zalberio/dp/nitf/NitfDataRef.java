/*
 * Records where a field's bytes sit in the stream during a scan and fetches them later on demand:
 * read stores the current position and skips length bytes, and getBytes seeks back to that
 * position and loads exactly length bytes.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 *  A NitfDataRef just stores the position and length
 *  of a DataField, and does not actually contain
 *  the data itself. This allows quick scans of the
 *  file structure.
 */
public class NitfDataRef extends NitfObjectImpl
{
    long position = -1;
    long length = -1;

    public NitfDataRef(long length)
    {
        this.length = length;
    }

    public long length()
    {
        return length;
    }

    public long getPosition()
    {
        return position;
    }

    public void read(ImageInputStream iis, Properties p) throws IOException, NitfFormatException
    {
        if (length < 0)
            throw new NitfFormatException("DataField length unknown!");
        this.position = iis.getStreamPosition();
        iis.skipBytes(length);
    }

    /**
     * read must run first, because position stays -1 until then; afterwards the stream is left at
     * the end of the field, so a caller that continues a scan must seek back to its own place.
     */
    public byte[] getBytes(ImageInputStream iis) throws IOException, NitfFormatException
    {
        if (length < 0)
            throw new NitfFormatException("DataField length unknown!");
        long streamLength = iis.length();
        if (length > Integer.MAX_VALUE ||
            (streamLength >= 0 && length > streamLength - position))
            throw new NitfFormatException("DataField length exceeds file size!");
        byte val[] = new byte[(int)length];
        iis.seek(position);
        iis.readFully(val);
        return val;
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("NitfDataRef: ");
        sb.append("position=").append(position).append(", ");
        sb.append("length=").append(length);
        sb.append("\n");
        return sb.toString();
    }
}
