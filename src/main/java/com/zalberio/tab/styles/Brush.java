/*
 * Fill style with a pattern code, foreground and background colors and a transparent-background
 * flag, stored as a fixed 12-byte record. Every constructor and copyFrom go through setValues,
 * which checks the pattern range and replaces null colors with black. equivalent compares only the
 * fill fields and is what the style table uses to find a matching entry, while equals also
 * requires equal use counts through the base class.
 */
package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

public final class Brush extends AbstractStyle implements Serializable {
	public static final short PATTERN_HOLLOW = 1;
	public static final short PATTERN_SOLID = 2;

	public static final Brush TRANSPARENT = new Brush(Color.BLACK, Color.WHITE, true, PATTERN_HOLLOW);
	public static final Brush BLACK = new Brush(Color.BLACK, Color.WHITE, false, PATTERN_SOLID);
	public static final Brush DEFAULT_BRUSH = TRANSPARENT;

	private short pattern;
	private boolean transparentBackground;
	private Color foregroundColor = Color.BLACK;
	private Color backgroundColor = Color.WHITE;

	/**
    * Creates a default brush (hollow pattern, black foreground,
    * white background, transparent background).
    */
	public Brush() {
		// Copies the fields of the shared TRANSPARENT constant into a new object.
		this(DEFAULT_BRUSH);
}

	public Brush(Brush base) {
		setValues(base.pattern, base.transparentBackground, base.foregroundColor, base.backgroundColor);		
	}

	/* Solid brush of a single color. */

	/* package */ Brush(Color solidColor) {
		this(PATTERN_SOLID, false, solidColor, solidColor);
	}

	/* package */ Brush(int pattern, boolean transparentBackground, Color foregroundColor, Color backgroundColor) {
		setValues(pattern, transparentBackground, foregroundColor, backgroundColor);
	}

	public Brush(Color foregroundColor, Color backgroundColor, boolean transparentBackground, short pattern) {
		setValues(pattern, transparentBackground, foregroundColor, backgroundColor);
	}

	public Object clone() {
		return new Brush(this);
	}

	void setValues(int pattern, boolean trans, Color fore, Color back) {
		// Pattern must fit in one unsigned byte because write stores it as a single byte; 0 and
		// 255 are accepted.
		if (pattern < 0 || pattern > 255) {
			throw new IllegalArgumentException("Invalid pattern specified. Must be between 0 and 255.");
		}

		this.pattern = (short) pattern;
		this.transparentBackground = trans;
		// Null colors fall back to black, so a brush built or read here never holds a null color.
		this.foregroundColor = fore != null ? fore : Color.BLACK;
		this.backgroundColor = back != null ? back : Color.BLACK;
	}

	void copyFrom(Brush src) {
		setValues(src.pattern, src.transparentBackground, src.foregroundColor, src.backgroundColor);
	}

	public boolean equals(Object obj) {
		// Two brushes with the same fields but different use counts are not equal here; equivalent
		// ignores the count.
		if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof Brush)) {
			return false;
		}
		return equivalent((Brush) obj);
	}

	public String toString() {
		return "com.zalberio.tab.styles.Brush [pattern=" + pattern + ", " +
		  "transparent=" + transparentBackground + ", " +
		  "boreground=" + foregroundColor + ", " +
		  "background=" + backgroundColor  + "]";
	}

	public int hashCode() {
		return super.hashCode() +
			   (pattern + (transparentBackground ? 100 : 200) +
				(foregroundColor != null ? foregroundColor.hashCode() : 0) * 1000 +
				(backgroundColor != null ? backgroundColor.hashCode() : 0) * 1000);
	}

	public final int getType() {
		return Style.TYPE_BRUSH;
	}

	public int getPattern() {
		return pattern;
	}

	public boolean isTransparentBackground() {
		return transparentBackground;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public final int getByteSize() {
		return 12;
	}

	/**
	 * Reads the 12-byte layout: four bytes of use count, a pattern byte, a transparency byte, then
	 * red, green and blue for the foreground and again for the background.
	 */
	public final void read(MIByteBuffer buf) {
		setUseCount(buf.getInt());
		pattern = (short) MIByteBuffer.unsignByte(buf.get());

		// Any nonzero byte counts as a transparent background; write stores 1.
		transparentBackground = buf.get() != 0;

		int r = MIByteBuffer.unsignByte(buf.get());
		int g = MIByteBuffer.unsignByte(buf.get());
		int b = MIByteBuffer.unsignByte(buf.get());
		foregroundColor = new Color(r, g, b);

		r = MIByteBuffer.unsignByte(buf.get());
		g = MIByteBuffer.unsignByte(buf.get());
		b = MIByteBuffer.unsignByte(buf.get());
		backgroundColor = new Color(r, g, b);


	}

	/**
	 * The order of puts must match read byte for byte, and getByteSize must stay equal to the
	 * bytes written.
	 */
	public final void write(MIByteBuffer buf) {
		buf.putInt(getUseCount());
		buf.put((byte) pattern);
		buf.put((byte) (transparentBackground ? 1 : 0));
		writeColor(foregroundColor, buf);
		writeColor(backgroundColor, buf);
	}
	/**
	 * Leaves out the use count, so a lookup finds a matching entry however often it is used; null
	 * returns false.
	 */
	public boolean equivalent(Brush b) {
		if (b == null) {
			return false;
		}

		return pattern == b.pattern && 
			   transparentBackground == b.transparentBackground &&
			   ObjectUtils.equals(foregroundColor, b.foregroundColor) &&
			   ObjectUtils.equals(backgroundColor, b.backgroundColor);
	}
}
