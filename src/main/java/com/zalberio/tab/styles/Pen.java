/*
 * Line style with a width, pattern code and color, where the width is either whole pixels or
 * points with one decimal place. Constructors taking an int width make a pixel pen and those
 * taking a float make a point pen; both go through setValues, which checks the pattern and width
 * ranges. read and write pack the width into two bytes of a 10-byte record, and equivalent
 * compares the drawing fields for the style table's lookups.
 */
package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

public final class Pen extends AbstractStyle implements Serializable {
	public static final short PATTERN_HOLLOW = 1;
	public static final short PATTERN_SOLID = 2;

	private static final float MAX_POINT_WIDTH = (float) 203.7;
	private static final int MAX_PIXEL_WIDTH = 7;

	public static final Pen BLACK = new Pen(1.0F, Color.black);
	/**
	 * Width 0 passes only because the pattern is hollow; the int argument makes this a pixel pen.
	 */
	public static final Pen HOLLOW = new Pen(0, PATTERN_HOLLOW, Color.black);
	public static final Pen DEFAULT_PEN = BLACK;

	private float width;
	private short pattern;
	private Color color;
	private boolean pixel;

	/**
    * Creates a default pen (1 pixel, solid, black).
    */
	public Pen() {
		this(1, PATTERN_SOLID, Color.black);
	}

	public Pen(Pen pen) {
		copyFrom(pen);
}

	public Pen(int width, int pattern, Color color) {
		setValues(width, true, pattern, color);
	}

	public Pen(float width, int pattern, Color color) {
		setValues(width, false, pattern, color);
	}

	public Pen(float width, Color color) {
		this(width, PATTERN_SOLID, color);
	}

	private void setValues(float width, boolean pixel, int pattern, Color color) {
	    if (pattern > 255 || pattern < 0) {
			throw new IllegalArgumentException("Pattern must be greater than or equal to 0 and less than or equal to 255: " + pattern);
		}

		// A hollow pen may have width 0; any other pattern needs a width above 0.
		boolean error = pattern == PATTERN_HOLLOW ? width < 0 : width <= 0;

		// Pixel widths above 7 and point widths above 203.7 are rejected; 203.7 points is 2037
		// tenths, whose high byte 7 keeps the stored width byte at 15 or less.
		if (error || (width > (pixel ? MAX_PIXEL_WIDTH : MAX_POINT_WIDTH))) {
			throw new IllegalArgumentException(
				"Width must be greater than " + (pattern == PATTERN_HOLLOW ? "or equal to " : "") +
				"0 and less than " + (pixel ? "7" : "203.7") + ": " + width);
		}

		this.width = width;
		this.pattern = (short) Math.min(pattern, 255);
		this.color = color != null ? color : Color.BLACK;
		this.pixel = pixel;

	}

	public Object clone() {
		return new Pen(this);
	}

	/**
	 * Copies fields directly without the range checks and leaves the use count at 0.
	 */
	private void copyFrom(Pen src) {
		this.width = src.width;
		this.pattern = src.pattern;
		this.color = src.color;
		this.pixel = src.pixel;
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof Pen)) {
			return false;
		}
		return equivalent((Pen) obj);
	}

	public boolean equivalent(Pen p) {
		if (p == null) {
			return false;
		}

		return width == p.width &&
			   pixel == p.pixel &&
			   pattern == p.pattern &&
			   ObjectUtils.equals(color, p.color);
	}

	public int hashCode() {
		return super.hashCode() +
			   (int) (width * 10 + pattern * 100 +
			   ((color != null ? color.hashCode() : 0) * 1000)); 
	}

	public final int getType() {
		return Style.TYPE_PEN;
	}

	public int getPattern() {
		return pattern;
	}

	public float getWidth() {
		return width;
	}

	public boolean isPixel() {
		return pixel;
	}

	public Color getColor() {
		return color;
	}

	public final int getByteSize() {
		return 10;
	}

	public final void read(MIByteBuffer buf) {
		setUseCount(buf.getInt());
		byte width = buf.get();
		pattern = (short) MIByteBuffer.unsignByte(buf.get());
		byte lowByte = buf.get();
		// A width byte of 0 to 7 with a zero low byte is a pixel width. Otherwise the width is in
		// tenths of a point: the width byte minus 8 is the high byte and lowByte the low byte.
		// Example: 12.5 points is 125, stored as width byte 8 and lowByte 125.
		if (lowByte != 0 || width > MAX_PIXEL_WIDTH) {
			// With a width byte under 8 only the low byte counts: width byte 0 and low byte 5 read
			// as 0.5 points.
			short w = (short) (lowByte & 0xFF);
			if (width >= 8) {
				w = (short) (((lowByte & 0xFF) << 0) + (((byte) (width - 8) & 0xFF) << 8));
			}
			this.width = (w / (float) 10.0);
			this.pixel = false;
		} else {
			this.width = (width & 0xFF);
			this.pixel = true;
		}
		int red = MIByteBuffer.unsignByte(buf.get());
		int green = MIByteBuffer.unsignByte(buf.get());
		int blue = MIByteBuffer.unsignByte(buf.get());
		color = new Color(red, green, blue);
	}

	public final void write(MIByteBuffer buf) {
		buf.putInt(getUseCount());
		byte width = 0, lowByte = 0;
		if (pixel) {
			// A pixel width is at most 7, so it fits the width byte, and the zero low byte marks
			// it as pixels on read.
			width = (byte) this.width;
		} else {
			// Point widths are truncated to tenths: 30 points gives w = 300, width byte 8 + 1 = 9
			// and low byte 44, which read turns back into 256 + 44 = 300 tenths.
			int w = (int) (this.width * 10);
			width = (byte) (8 + (w >>> 8));
			lowByte = (byte) (w >>> 0);
		}
		buf.put(width);
		buf.put((byte) pattern);
		buf.put(lowByte);
		writeColor(color, buf);
	}
}
