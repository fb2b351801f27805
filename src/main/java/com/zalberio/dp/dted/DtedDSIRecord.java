/*
 * Parses the DSI record of a DTED file from an ImageInputStream into public fields. read checks
 * the three-byte sentinel, then reads fixed-width text fields strictly in file order. Editions,
 * amendments, angles, intervals and counts become numbers, and corner coordinates are converted
 * through DtedUtil. The remainder of the record is skipped so the stream ends up at the start of
 * whatever follows. length reports the fixed 648-byte size, and toString prints every field.
 */
package com.zalberio.dp.dted;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

// *****************************************************************************
/**
 * Data Set Identification Record.
 * <br>All the DSI fields appear as public attributes in this class.
 *
 */
public class DtedDSIRecord
    extends DtedObjectImpl
{
    // *************************************************************************
    // *** Public Constructors ***

    public DtedDSIRecord()
    {
        super();
    }

    public DtedDSIRecord(final ImageInputStream i_instream)
        throws java.io.IOException, DtedFormatException
    {
        super(i_instream);
    }

    // *************************************************************************

    /**
     * Length in bytes of the DSI record.
     * @return Always 648 bytes.
     */
    public long length()
    {
        // Must equal the bytes consumed by read plus its final skip, 291 + 357; changing any field
        // width in read breaks that balance.
        return 648L;
    }

    
    /**
     * The String fields hold what readFixedLengthString returns, unparsed; only the char, int and
     * float fields are converted.
     */
    public char sec_code;       //Security Classification Code
    public String sec_rel;      //Security Control and Release Markings
    public String sec_handling; //Security Handling Description
    public String sec_res;      //Security Reservation
    public String series;       //Series Designator
    public String ser_ref_num;  //Unique Reference Number
    public String ser_res;      //Series Reservation
    /**
     * Set to 0 when the two characters do not parse as a decimal number, so 0 also stands for an
     * unreadable value.
     */
    public int data_ed;         //Data Edition Number
    public char merge_version;  //Match/Merge Version
    public String maint_date;   //Maintenance Date
    public String merge_date;   //Match/Merge Date
    public String maint_desc;   //Maintenance Description Code
    public String prod_code;    //Producer Code
    public String prod_res;     //Production Code Reservation
    public String spec;         //Product Specification
    /**
     * Like data_ed, falls back to 0 on a parse error instead of failing the read.
     */
    public int spec_amen;       //Specification Amendment
    public String product_date; //Product Specification Date
    public String vert_datum;   //Vertical Datum
    public String horiz_datum;  //Horizontal Datum
    public String dc_system;    //Digitizing Collection System
    public String compilation_date; //Compilation Date
    public String date_res;     //Compilation Date Reservation

    /** Latitude origin of the SW corner of the lat-lon coordinate system. */
    public float lat_origin;
    /** Longitude origin of the SW corner of the lat-lon coordinate system. */
    public float lon_origin;
    /** SW corner latitude. */
    public float sw_lat;
    /** SW corner longitude. */
    public float sw_lon;
    /** NW corner latitude. */
    public float nw_lat;
    /** NW corner longitude. */
    public float nw_lon;
    /** NE corner latitude. */
    public float ne_lat;
    /** NE corner longitude. */
    public float ne_lon;
    /** SE corner latitude. */
    public float se_lat;
    /** SE corner longitude. */
    public float se_lon;
    /**
     * Falls back to 0.0 when the nine characters are not a number.
     */
    public float orient_ang;    //Orientation Angle
    /**
     * This and the next three counts have no fallback: a non-numeric value makes read throw
     * NumberFormatException, leaving the fields read so far set and the rest unchanged.
     */
    public int lat_post_interval;//Latitude interval
    public int lon_post_interval;//Longitude interval
    public int num_lat_lines;   //Number of latitude lines
    public int num_lon_points;  //Number of longitude points
    /**
     * Falls back to 0 when unparsable, like the other two-character numeric fields.
     */
    public int part_cell;       //Partial cell indicator
    
    

    // *************************************************************************
    /**
     * Reads the record fields, checking the sentinel first.
     */
    public void read(final ImageInputStream i_instream)
        throws java.io.IOException, DtedFormatException
    {
        // DSI Sentinel
        final String sentinel = IOUtil.readFixedLengthString(i_instream, 3L);
        // A mismatch stops reading after three bytes, before any field is assigned.
        if (!"DSI".equals(sentinel))
            { throw new DtedFormatException("Bad DSI Sentinel"); }
        // One byte, cast straight to char with no character-set decoding.
        sec_code = (char) i_instream.readByte();
        sec_rel = IOUtil.readFixedLengthString(i_instream, 2L);
        sec_handling = IOUtil.readFixedLengthString(i_instream, 27L);
        sec_res = IOUtil.readFixedLengthString(i_instream, 26L);
        series = IOUtil.readFixedLengthString(i_instream, 5L);
        ser_ref_num = IOUtil.readFixedLengthString(i_instream, 15L);
        ser_res = IOUtil.readFixedLengthString(i_instream, 8L);
        // Two-digit edition; a parse error gives 0 instead of stopping the read, and the stream
        // has already advanced past the two bytes.
        try
        {
            data_ed = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 2L), 10);
        }
        catch(NumberFormatException nfe)
        {
            data_ed = 0;
        }
        merge_version = (char) i_instream.readByte();
        maint_date = IOUtil.readFixedLengthString(i_instream, 4L);
        merge_date = IOUtil.readFixedLengthString(i_instream, 4L);
        maint_desc = IOUtil.readFixedLengthString(i_instream, 4L);
        prod_code  = IOUtil.readFixedLengthString(i_instream, 8L);
        prod_res = IOUtil.readFixedLengthString(i_instream, 16L);
        spec = IOUtil.readFixedLengthString(i_instream, 9L);
        try
        {
            spec_amen = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 2L), 10);
        }
        catch (NumberFormatException nfe)
        {
            spec_amen = 0;
        }
        product_date = IOUtil.readFixedLengthString(i_instream, 4L);
        vert_datum = IOUtil.readFixedLengthString(i_instream, 3L);
        horiz_datum = IOUtil.readFixedLengthString(i_instream, 5L);
        dc_system = IOUtil.readFixedLengthString(i_instream, 10L);
        compilation_date = IOUtil.readFixedLengthString(i_instream, 4L);
        date_res = IOUtil.readFixedLengthString(i_instream, 22L);

        // Origins are 9 and 10 characters wide, corners 7 and 8; DtedUtil turns each string into a
        // latitude or longitude value.
        lat_origin = DtedUtil.stringToLat(IOUtil.readFixedLengthString(i_instream, 9L));
        lon_origin = DtedUtil.stringToLon(IOUtil.readFixedLengthString(i_instream, 10L));
        // Corners are read SW, NW, NE, SE, the order they appear in the record; reordering these
        // reads would shift every later value into the wrong field.
        sw_lat = DtedUtil.stringToLat(IOUtil.readFixedLengthString(i_instream, 7L));
        sw_lon = DtedUtil.stringToLon(IOUtil.readFixedLengthString(i_instream, 8L));
        nw_lat = DtedUtil.stringToLat(IOUtil.readFixedLengthString(i_instream, 7L));
        nw_lon = DtedUtil.stringToLon(IOUtil.readFixedLengthString(i_instream, 8L));
        ne_lat = DtedUtil.stringToLat(IOUtil.readFixedLengthString(i_instream, 7L));
        ne_lon = DtedUtil.stringToLon(IOUtil.readFixedLengthString(i_instream, 8L));
        se_lat = DtedUtil.stringToLat(IOUtil.readFixedLengthString(i_instream, 7L));
        se_lon = DtedUtil.stringToLon(IOUtil.readFixedLengthString(i_instream, 8L));

        try
        {
            // Float.valueOf parses the nine characters; a NumberFormatException gives 0.0 instead.
            orient_ang = Float.valueOf(IOUtil.readFixedLengthString(i_instream, 9L)).floatValue();
        }
        catch (NumberFormatException nfe)
        {
            orient_ang = 0.0f;
        }
        // Four 4-character decimal fields read back to back; their total of 16 bytes is part of
        // the 291 consumed before the skip.
        lat_post_interval = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 4L), 10);
        lon_post_interval = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 4L), 10);
        num_lat_lines = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 4L), 10);
        num_lon_points = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 4L), 10);
        try
        {
            // Last parsed field; 0 when the two characters are not a number.
            part_cell = Integer.parseInt(IOUtil.readFixedLengthString(i_instream, 2L), 10);
        }
        catch (NumberFormatException nfe)
        {
            part_cell = 0;
        }

        // Skip rest of this Record (291 bytes read of 648).
        i_instream.skipBytes(357);

    }

    // *************************************************************************
    public String toString()
    {
        // One line per field under a ***DSI*** header, values printed as stored, in the same order
        // read fills them.
        StringBuffer buf = new StringBuffer();
        buf.append("***DSI***\n");
        buf.append("  sec_code: " + sec_code + "\n");
        buf.append("  sec_rel: " + sec_rel + "\n");
        buf.append("  sec_handling: " + sec_handling + "\n");
        buf.append("  sec_res: " + sec_res + "\n");
        buf.append("  series: " + series + "\n");
        buf.append("  ser_ref_num: " + ser_ref_num + "\n");
        buf.append("  ser_res: " + ser_res + "\n");
        buf.append("  data_ed: " + data_ed + "\n");
        buf.append("  merge_version: " + merge_version + "\n");
        buf.append("  maint_date: " + maint_date + "\n");
        buf.append("  merge_date: " + merge_date + "\n");
        buf.append("  maint_desc: " + maint_desc + "\n");
        buf.append("  prod_code: " + prod_code + "\n");
        buf.append("  prod_res: " + prod_res + "\n");
        buf.append("  spec: " + spec + "\n");
        buf.append("  spec_amen: " + spec_amen + "\n");
        buf.append("  product_date: " + product_date + "\n");
        buf.append("  vert_datum: " + vert_datum + "\n");
        buf.append("  horiz_datum: " + horiz_datum + "\n");
        buf.append("  dc_system: " + dc_system + "\n");
        buf.append("  compilation_date: " + compilation_date + "\n");
        buf.append("  date_res: " + date_res + "\n");
        buf.append("  lat_origin: " + lat_origin + "\n");
        buf.append("  lon_origin: " + lon_origin + "\n");
        buf.append("  sw_lat: " + sw_lat + "\n");
        buf.append("  sw_lon: " + sw_lon + "\n");
        buf.append("  nw_lat: " + nw_lat + "\n");
        buf.append("  nw_lon: " + nw_lon + "\n");
        buf.append("  ne_lat: " + ne_lat + "\n");
        buf.append("  ne_lon: " + ne_lon + "\n");
        buf.append("  se_lat: " + se_lat + "\n");
        buf.append("  se_lon: " + se_lon + "\n");
        buf.append("  orient_ang: " + orient_ang + "\n");
        buf.append("  lat_post_interval: " + lat_post_interval + "\n");
        buf.append("  lon_post_interval: " + lon_post_interval + "\n");
        buf.append("  num_lat_lines: " + num_lat_lines + "\n");
        buf.append("  num_lon_points: " + num_lon_points + "\n");
        buf.append("  part_cell: " + part_cell + "\n");
        return(buf.toString());
    }
}
