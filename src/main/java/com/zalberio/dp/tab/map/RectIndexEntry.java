/*
 * One index-block entry: an IntRect of bounds plus the int offset of a child block, read and
 * written in that same order. SearchFeatureSet reuses one instance, reading each entry into it and
 * seeking to the offset of the first one whose bounds meet its filter.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class RectIndexEntry {
	private IntRect bounds;

	private int offset;

	RectIndexEntry() {
		bounds = new IntRect();
		offset = 0;
	}

	public RectIndexEntry(RectIndexEntry entry) {
		this.bounds = new IntRect();
		// A source with null bounds leaves this copy with a fresh empty rectangle.
		if (entry.bounds != null)
			bounds = new IntRect(entry.bounds);
		this.offset = entry.offset;
	}

	RectIndexEntry(IntRect rect, int offset) {
		// bounds must exist before set runs, because set writes into it through IntRect.set.
		this.bounds = new IntRect();
		set(rect, offset);
	}

	void read(DataInput input) throws IOException {
		bounds.read(input);
		offset = input.readInt();
	}

	void write(DataOutput output) throws IOException {
		bounds.write(output);
		output.writeInt(offset);
	}

	void set(IntRect rect, int offset) {
		bounds.set(rect);
		this.offset = offset;
	}

	IntRect getBounds() {
		// This is the entry's own rectangle, so changes made by a caller change the entry.
		return bounds;
	}

	void setBounds(IntRect ir) {
		bounds.set(ir);
	}

	void extendBounds(IntRect ir) {
		bounds.merge(ir);
	}

	int getOffset() {
		return offset;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Must match the bytes read by read(), because FeatureReader finds the end of an index block
	 * as record count times this size.
	 */
	static final int ENTRY_SIZE = 20;
}
