/*
 * Base for the table's styles: holds a use count that the style table raises and lowers as callers
 * share a style, and writes a color as three bytes.
 */
package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;

public abstract class AbstractStyle implements Style {
	private static final byte DEFAULT_FLAG = 0;
	/**
	 * Reference count kept by StyleTable; each shown subclass writes it as the first four bytes of
	 * its record.
	 */
	private int useCount = 0;

	public int getUseCount() {
		return useCount;
	}

	/* package */ void setUseCount(int cnt) {
		useCount = cnt;
	}

	/* package */
	void incrementUseCount() {
		useCount++;
	}
	/* package */
	void decrementUseCount() {
		useCount--;
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AbstractStyle)) return false;
		AbstractStyle as = (AbstractStyle) obj;
		return as.useCount == useCount;
	}

	public int hashCode() {
		return useCount;
	}

	/**
	 * A null color is written as three zero bytes, so it reads back as black.
	 */
	protected void writeColor(Color color, MIByteBuffer buffer) {
		if (color != null) {
			buffer.put((byte) color.getRed());
			buffer.put((byte) color.getGreen());
			buffer.put((byte) color.getBlue());
		} else {
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
		}
	}
}
