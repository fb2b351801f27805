/*
 * Parses the 48-byte RPF header, whose first byte chooses the byte order of the remaining fields;
 * the stream's own byte order is restored afterwards. RpfFrame reads it either from the NITF
 * user-defined header field or, for a bare file, from offset 0, and then seeks to
 * locationSectionLocation to find the other sections.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;
import com.zalberio.dp.nitf.NitfObjectImpl;
import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfHeader extends NitfObjectImpl {

    /**
     * Holds only a default until read replaces it from the first byte of the header.
     */
    public ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    public short headerSectionLength;
    public String filename;
    public byte neww;

    public String govSpecNumber;
    public String govSpecDate;
    public String classification;
    public String country;
    public String release;

    public int locationSectionLocation;

    public RpfHeader() {}
    /**
     * Only warns when the declared field length differs from 48; construction still succeeds.
     */
    public RpfHeader(long dataFieldLength) {
        this();
        if (dataFieldLength!=length()) {
            System.out.println("WARNING: Incorrect RpfHeader length detected ");
        }
    }

    /**
     * This is the sum of the field sizes read below: 1 + 2 + 12 + 1 + 15 + 8 + 1 + 2 + 2 + 4 = 48
     * bytes.
     */
    public long length() {
        return 48;
    }

    public void read(ImageInputStream in, Properties p)
        throws IOException, NitfFormatException
    {
            // A nonzero first byte means little-endian and a zero byte means big-endian.
            byteOrder = in.readBoolean() ?
            ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

            ByteOrder oldByteOrder = in.getByteOrder();
            
            in.setByteOrder(byteOrder);

            try {
                headerSectionLength = in.readShort();
                filename = IOUtil.readFixedLengthString(in,12);
                neww = in.readByte();
                govSpecNumber = IOUtil.readFixedLengthString(in,15);
                govSpecDate = IOUtil.readFixedLengthString(in,8);
                classification = IOUtil.readFixedLengthString(in,1);
                country = IOUtil.readFixedLengthString(in,2);
                release = IOUtil.readFixedLengthString(in,2);
                locationSectionLocation = in.readInt();
            } finally {
                // Runs even when a read fails, so other users of the shared stream keep their byte
                // order.
                in.setByteOrder(oldByteOrder);
    		}


    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("RpfHeader:\n");
        s.append(" byte order = "+byteOrder+"\n");
        s.append(" header section length = "+headerSectionLength+"\n");
        s.append(" filename = "+filename+"\n");
        s.append(" neww = "+neww+"\n");
        s.append(" standard number = "+govSpecNumber+"\n");
        s.append(" standard date = "+govSpecDate+"\n");
        s.append(" classification = "+classification+"\n");
        s.append(" country = "+country+"\n");
        s.append(" release = "+release+"\n");
        s.append(" location section location = "+locationSectionLocation+"\n");
        return s.toString();
    }
}
