package com.zalberio.dp.dted;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

public class DtedUHLRecord extends DtedObjectImpl {

    /**
     * The Longitude of the origin of the frame.
     */
    public float lon_origin;
    /**
     * The Latitude of the origin of the frame.
     */
    public float lat_origin;
    /**
     * The longitudinal interval between data points.
     */
    public int lon_post_interval;
    /**
     * The latitudinal interval between data points.
     */
    public int lat_post_interval;
    /**
     * The absolute vertical accuracy.
     */
    public int abs_vert_acc;
    /**
     * The security classification code.
     */
    public String sec_code;
    /**
     * The unique reference.
     */
    public String u_ref;
    /**
     * The actual Longitudinal lines (data cols) in this frame.
     */
    public int num_lon_lines;
    /**
     * The actual Latitudinal points (records) in this frame.
     */
    public int num_lat_points;
    /**
     * Further accuracy level.
     */
    public int multiple_accuracy;

    public DtedUHLRecord() {
    }

    public DtedUHLRecord(ImageInputStream is) throws IOException, DtedFormatException {
		super(is);
    }

    /**
     * Length of this record.
     * This is actually a constant
     * 3 (sentinel) + 1 + 8 + 8 + 4 + 4 + 4 + 3 + 12 + 4 + 4 + 1 + 24 = 80 bytes
     */
    public long length () {
	    return 80L;
    }

    /**
     * Read this record from the given ImageInputStream.
     */
    public void read(ImageInputStream is) throws IOException, DtedFormatException {

		if(!"UHL".equals(IOUtil.readFixedLengthString(is, 3L))) {
			throw new DtedFormatException("Bad UHL Sentinel");
		}

		is.skipBytes(1);

		lon_origin = DtedUtil.stringToLon(IOUtil.readFixedLengthString(is, 8L));

		lat_origin = DtedUtil.stringToLat(IOUtil.readFixedLengthString(is, 8L));

		// Unparseable numeric fields default to 0
		try {
			lon_post_interval = Integer.parseInt(IOUtil.readFixedLengthString(is, 4L), 10);
		} catch (NumberFormatException nfe) {
            lon_post_interval = 0;
		}

		try {
			lat_post_interval = Integer.parseInt(IOUtil.readFixedLengthString(is, 4L), 10);
		} catch (NumberFormatException nfe) {
			lat_post_interval = 0;
		}

		try {
			abs_vert_acc = Integer.parseInt(IOUtil.readFixedLengthString(is, 4L), 10);
		} catch (NumberFormatException nfe) {
			abs_vert_acc = 0;
		}

		sec_code = IOUtil.readFixedLengthString(is, 3L);

		u_ref = IOUtil.readFixedLengthString(is, 12L);

		try {
			num_lon_lines = Integer.parseInt(IOUtil.readFixedLengthString(is, 4L), 10);
		} catch (NumberFormatException nfe) {
			num_lon_lines = 0;
		}

		try {
			num_lat_points = Integer.parseInt(IOUtil.readFixedLengthString(is, 4L), 10);
		} catch (NumberFormatException nfe) {
			num_lat_points = 0;
		}

		if (num_lon_lines < 0 || num_lat_points < 0) {
			throw new DtedFormatException("Bad UHL dimensions: " + num_lon_lines + " x " + num_lat_points);
		}

		try {
			multiple_accuracy = Integer.parseInt(IOUtil.readFixedLengthString(is, 1L), 10);
		} catch (NumberFormatException nfe) {
			multiple_accuracy = 0;
		}

		is.skipBytes(24);

    }

    public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("***UHL***\n");
		sb.append("  lon_origin: "+lon_origin+"\n");
		sb.append("  lat_origin: "+lat_origin+"\n");
		sb.append("  lon_post_interval: "+lon_post_interval+"\n");
		sb.append("  lat_post_interval: "+lat_post_interval+"\n");
		sb.append("  abs_vert_acc: "+abs_vert_acc+"\n");
		sb.append("  sec_code: "+sec_code+"\n");
		sb.append("  u_ref: "+u_ref+"\n");
		sb.append("  num_lon_lines: "+num_lon_lines+"\n");
		sb.append("  num_lat_points: "+num_lat_points+"\n");
		sb.append("  multiple_accuracy: "+multiple_accuracy+"\n");
		
		return sb.toString();

    }

}
