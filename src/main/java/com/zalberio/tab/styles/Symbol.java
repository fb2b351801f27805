/*
 * Point symbol style: a character code from 0 to 255, a point size and a color, stored as a
 * 12-byte record. Constructors and copyFrom go through setValues, which checks the character and
 * size ranges but keeps a null color as given. equivalent compares the three fields for the style
 * table's lookups, and equals also requires equal use counts.
 */
package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

public final class Symbol extends AbstractStyle implements Serializable {
	public static final Symbol DEFAULT_SYMBOL = new Symbol();
	private static final int MIN_POINT_SIZE = 0;
	private static final int MAX_POINT_SIZE = 32768;

	private char character;
	private int pointSize;
	private Color color;

	/**
    * Creates a default symbol (character 0, size 8, black).
    */
	public Symbol() {
		setValues((char) 0, 8, Color.black);
	}

	public Object clone() {
		return new Symbol(this);
	}

	public Symbol(Symbol base) {
		copyFrom(base);
	}

	public Symbol(char character, int pointSize, Color color) {
		setValues(character, pointSize, color);
	}

	/* package */
	void copyFrom(Symbol src) {
		setValues(src.character, src.pointSize, src.color);
	}

	/* package */
	void setValues(char character, int pointSize, Color color) {
		// char is unsigned, so only the upper bound can fail; 256 and above are rejected.
		if (character < 0 || character > 255) {
			throw new IllegalArgumentException("Invalid character: " +
				character + ". Value must be within range 0x00 and 0xFF");
		}
		// Sizes from 1 to 32768 pass; 0 is rejected.
		if (pointSize <= 0 || pointSize > MAX_POINT_SIZE) {
			throw new IllegalArgumentException("Invalid point size: " + pointSize +
				". Value must be within range " + MIN_POINT_SIZE +
				" and " + MAX_POINT_SIZE + ".");
		}
		this.character = character;
		this.pointSize = pointSize;
		// Unlike Pen and Brush, a null color is stored as null; write then emits three zero bytes.
		this.color = color;
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		} else if (!(obj instanceof Symbol)) {
			return false;
		}
		return equivalent((Symbol) obj);
	}

	public int hashCode() {
		return  super.hashCode() +
				(character + pointSize * 100 +
				(color != null ? color.hashCode() : 0) * 10000);
	}

	public String toString() {
		return "com.zalberio.tab.styles.Symbol [Character=" + (int) character + ", " +
		  "Point size=" + pointSize + ", " +
		  "Color=" + color + "]";
	}

	public char getChar() {
		return character;
	}

	public int getPointSize() {
		return pointSize;
	}

	public Color getColor() {
		return color;
	}

	public final int getType() {
		return Style.TYPE_SYMBOL;
	}

	public int getByteSize() {
		return 12;
	}

	/**
	 * Layout: four bytes of use count, two of character, two of point size, one byte skipped, then
	 * red, green and blue.
	 */
	public final void read(MIByteBuffer buf) {
		setUseCount(buf.getInt());
		character = (char) buf.getShort();
		pointSize = buf.getShort();
		buf.position(buf.position() + 1);
		int r = buf.get() & 0xFF;
		int g = buf.get() & 0xFF;
		int b = buf.get() & 0xFF;
		color = new Color(r, g, b);
	}

	public final void write(MIByteBuffer buf) {
		buf.putInt(getUseCount());
		buf.putShort((short) character);
		buf.putShort((short) pointSize);
		buf.put((byte) 0);
		writeColor(color, buf);
	}
	public boolean equivalent(Symbol s) {
		if (s == null) {
			return false;
		}

		// Returns false when only the other symbol's color is null, before ObjectUtils.equals is
		// reached.
		if (s.color == null && color != null) {
			return false;
		}

		return character == s.character &&
			   pointSize == s.pointSize &&
			   ObjectUtils.equals(color, s.color);
	}
}
