package com.zalberio.dp.rpf;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * The frame's colour/gray table as an 8-bit IndexColorModel. read seeks through the location
 * section to the colour/gray section subheader (134) and the colormap subsection (135), reads the
 * colour/gray offset records and takes the 216 (or 217) entry table, or the first one. Entries are
 * RGB(M) for an element length of 3 or more, gray for an element length of 1. The map always has
 * 256 entries; those past the table are transparent, so a missing subframe (index 255) shows
 * nothing.
 */
public class RpfColorGraySection extends RpfSection
{
    protected RpfLocationSection locationSection;
    protected RpfColorGraySectionSubheader subheader;
    protected RpfColormapSubsection colormap;

    // the offset record of the table used
    public long numberOfRecords;
    public int elementLength;
    public long tableOffset;

    protected IndexColorModel colorModel;

    public RpfColorGraySection(RpfLocationSection locationSection)
    {
        this.locationSection = locationSection;
    }

    public IndexColorModel getColorModel()
    {
        return colorModel;
    }

    public void read(ImageInputStream in, Properties p)
        throws IOException, RpfFormatException
    {
        RpfLocationSection.RpfLocationRecord subheaderRec =
            locationSection.findLocation(ID_COLORGRAY_SECTION_SUBHEADER);
        RpfLocationSection.RpfLocationRecord colormapRec =
            locationSection.findLocation(ID_COLORMAP_SUBSECTION);
        if (subheaderRec == null || colormapRec == null)
            throw new RpfFormatException("RPF color/gray section NOT found");

        in.seek(subheaderRec.componentLocation);
        subheader = new RpfColorGraySectionSubheader(in);
        in.seek(colormapRec.componentLocation);
        colormap = new RpfColormapSubsection(in);

        // offsets in the offset records count from the start of the colormap subsection
        long start = colormapRec.componentLocation;
        for (int i = 0; i < subheader.numColorOffsetRecs; i++)
        {
            in.seek(start + colormap.colormapOffsetTableOffset + (long) i * colormap.offsetRecordLength);
            in.readUnsignedShort(); // table id
            long records = in.readUnsignedInt();
            int length = in.readUnsignedByte();
            in.readUnsignedShort(); // histogram record length
            long offset = in.readUnsignedInt();
            if (i == 0 || records == 216 || records == 217)
            {
                numberOfRecords = records;
                elementLength = length;
                tableOffset = offset;
                if (records == 216 || records == 217) break;
            }
        }
        if (numberOfRecords == 0 || elementLength == 0)
            throw new RpfFormatException("RPF color/gray table NOT found");

        byte[] r = new byte[256], g = new byte[256], b = new byte[256], a = new byte[256];
        byte[] element = new byte[elementLength];
        in.seek(start + tableOffset);
        for (int j = 0; j < Math.min(numberOfRecords, 256); j++)
        {
            in.readFully(element);
            r[j] = element[0];
            g[j] = elementLength >= 3 ? element[1] : element[0];
            b[j] = elementLength >= 3 ? element[2] : element[0];
            a[j] = (byte) 0xff;
        }
        colorModel = new IndexColorModel(8, 256, r, g, b, a);
    }
}
