/*
 * Holds the raw bytes of a field whose length is fixed at construction: read loads exactly that
 * many bytes into memory after bounds checks, and toString renders them as text, shortened for
 * large fields.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfDataField extends NitfObjectImpl
{

    long length = -1;
    byte[] val;
    public static final int TRUNCATE_LENGTH = 4096;

    public NitfDataField(long length)
    {
        this.length = length;
    }

    public long length()
    {
        return length;
    }

    public void read(ImageInputStream iis, Properties p) throws IOException, NitfFormatException
    {
        if (length < 0)
            throw new NitfFormatException("DataField length unknown!");
        long streamLength = iis.length();
        // ImageInputStream.length returns -1 when the size is unknown, so the remaining-bytes
        // check applies only to streams of known size; the Integer.MAX_VALUE limit keeps the int
        // cast and the array allocation valid.
        if (length > Integer.MAX_VALUE ||
            (streamLength >= 0 && length > streamLength - iis.getStreamPosition()))
            throw new NitfFormatException("DataField length exceeds file size!");
        val=new byte[(int)length];
        iis.readFully(val);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DataField: ");
        if (val != null)
        {
            // Example: a 5000-byte field prints its first 4096 bytes, decoded with the default
            // charset, followed by a truncation marker.
            if (length < TRUNCATE_LENGTH)
                sb.append(new String(val));
            else
            {
                sb.append(new String(val,0,TRUNCATE_LENGTH));
                sb.append("\n").append("... truncated");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
