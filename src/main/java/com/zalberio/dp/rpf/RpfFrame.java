package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;
import com.zalberio.dp.nitf.NitfHeader;
import com.zalberio.dp.nitf.NitfObject;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * One RPF frame: the headers, the location section and an optional coverage section are read at
 * construction; other sections are read later by seeking on the same stream.
 */
public class RpfFrame {
    protected NitfHeader nitfHeader;
    protected RpfHeader rpfHeader;
    protected RpfLocationSection locationSection;
    protected RpfCoverageSection coverageSection;

    ImageInputStream is;

    public RpfFrame(String nitfFileName)
        throws IOException, NitfFormatException
    {
        is = new FileImageInputStream(new File(nitfFileName));
        try {
            readHeaders();
        } catch (IOException | NitfFormatException | RuntimeException e) {
            is.close();
            throw e;
        }
    }
    public RpfFrame(ImageInputStream istream)
        throws IOException, NitfFormatException
    {
        is = istream;
        readHeaders();
    }

    public NitfHeader getNitfHeader() {
        return nitfHeader;
    }

    public RpfHeader getHeader() {
        return rpfHeader;
    }

    /**
     * Returns null when the location section has no record for type, and also when seeking or
     * parsing fails, after printing the message.
     */
    public RpfSection getSection(int type) {

        RpfLocationSection.RpfLocationRecord rec = locationSection.findLocation(type);
        if (rec==null) return null;

        try {
            // The stream is shared, so this seek moves the position for every other reader of is.
            is.seek(rec.componentLocation);
            return RpfSectionFactory.createSection(type, is);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on any failure, after printing the message.
     */
    public RpfColorGraySection getColorGraySection() {
            try {
                RpfColorGraySection cgs =
                       new RpfColorGraySection(
                           locationSection
                       );
                cgs.read(is);
                return cgs;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return null;
            }
    }

    /**
     * Tries NITF first; if the NITF header fails to parse, it rewinds and reads a bare RPF header
     * from offset 0, and nitfHeader stays null.
     */
    public void readHeaders()
        throws IOException, NitfFormatException
    {
        nitfHeader = new NitfHeader();

        try {
            nitfHeader.read(is);
            NitfObject data = nitfHeader.UDHD == null ? null : nitfHeader.UDHD.getDataField();
            if (data instanceof RpfHeader) {
                rpfHeader = (RpfHeader) data;
            }
        } catch (NitfFormatException e) {
            nitfHeader=null;
            System.out.println("WARNING: Not a NITF file");
            is.seek(0);
            rpfHeader = new RpfHeader();
            rpfHeader.read(is);
        }

        // Also reached when the NITF header parsed but its user data field held no RpfHeader.
        if (rpfHeader==null) {
            throw new RpfFormatException("RPF Header NOT found");
        }


        is.seek(rpfHeader.locationSectionLocation);

        locationSection = new RpfLocationSection(is);

        RpfLocationSection.RpfLocationRecord rec = locationSection.findLocation(RpfSection.ID_COVERAGE_SECTION);
        // The coverage section is optional, so coverageSection stays null when no record exists.
        if (rec!=null) {
            is.seek(rec.componentLocation);
            coverageSection = new RpfCoverageSection(is);
        }

    }

    /**
     * Closes the stream the frame reads from.
     */
    public void dispose() {
        try {
            is.close();
        } catch (IOException ioe) {
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("RPF Frame\n");
        if (nitfHeader!=null) {
            s.append(nitfHeader.toString());
        } else {
            // After readHeaders succeeds, rpfHeader is never null.
            s.append(rpfHeader.toString());
        }
        if (locationSection!=null) s.append(locationSection.toString());
        if (coverageSection!=null) s.append(coverageSection.toString());
        return s.toString();
    }

    /* Given a 6144 byte series of compressed tiles, return the decoded raw
    256x256 image data of the subframe.
    @param tcc128 a byte array of compressed data
    @param clut the colour look up table associated with this compressed data

   The byte array parameter contains the actual compressed indices and the
    return value, a byte array of the raw image data.
   */
    public static byte[] decompressSubframe(byte[] tcc128, byte[][][] clut){

        // The input needs at least 6144 bytes: 64 block rows x 32 block pairs x 3 bytes. A null
        // input gives a null result.
        byte[] rawData = null;

        if (tcc128 == null) return rawData; // Subframe contains NULL (missing) subframe

        int index = 0;

        rawData = new byte[256*256];
        int boffset = 0; // buffer offset - where to write to

        for (int j=0; j < 256; j+= 4)
        {
            for (int i=0; i < 256; i+=2*4)
            {
                // Get next three bytes (24 bits) holding two 12 bit indices
                int b1 = tcc128[index++] & 0xff,
                    b2 = tcc128[index++] & 0xff,
                    b3 = tcc128[index++] & 0xff;

                // Example: bytes 0xAB 0xCD 0xEF give index1 0xABC and index2 0xDEF, both in
                // 0..4095.
                int index1 = (b1 << 4) | (b2 >> 4);
                int index2 = ((b2 & 0x0f)<<8) | (b3);

                // k is the row and l the column within a 4x4 block
                for (int k=0; k<4; k++){
                for (int l=0; l<4; l++){
                    b1 = clut[k][index1][l] & 0xff;
                    b2 = clut[k][index2][l] & 0xff;

                    if (b1>=216) b1=215; // clamp to colour index 215
                    if (b2>=216) b2=215;
                    // Row j+k gets columns i..i+3 from index1 and i+4..i+7 from index2. boffset
                    // stays 0.
                    rawData[boffset+(j+k)*256+i+l]=(byte)b1;
                    rawData[boffset+(j+k)*256+i+4+l]=(byte)b2;
                }}
            }
        }

        return rawData;
    }

    // The same as above but where the images are not indexed using color
    // maps, but RGB values
    public static int[] decompressSubframe(byte[] tcc128, byte[][][] clut, int[] colorMap) {

        // colorMap needs at least 216 entries, because the looked-up values are clamped to 215.
        int[] rawData = null;

        if (tcc128 == null) return rawData; // Subframe contains NULL (missing) subframe

        int index = 0;

        rawData = new int[256*256];
        int boffset = 0; // buffer offset - where to write to

        for (int j=0; j < 256; j+= 4) {
            for (int i=0; i < 256; i+=2*4) {
                // Get next three bytes (24 bits) holding two 12 bit indices
                int b1 = tcc128[index++] & 0xff,
                    b2 = tcc128[index++] & 0xff,
                    b3 = tcc128[index++] & 0xff;

                int index1 = (b1 << 4) | (b2 >> 4);
                int index2 = ((b2 & 0x0f)<<8) | (b3);

                // k is the row and l the column within a 4x4 block
                for (int k=0; k<4; k++){
		    for (int l=0; l<4; l++) {
                        b1 = clut[k][index1][l] & 0xff;
                        b2 = clut[k][index2][l] & 0xff;

                        if (b1>=216) b1=215; // clamp to colour index 215
                        if (b2>=216) b2=215;
                        rawData[boffset+(j+k)*256+i+l]=colorMap[b1];
                        rawData[boffset+(j+k)*256+i+4+l]=colorMap[b2];
                    }
		}
            }
        }

        return rawData;
    }
}
