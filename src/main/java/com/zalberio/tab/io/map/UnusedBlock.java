/*
 * Represents a free block in the map file. Its header is the offset of the next free block,
 * forming a chain that getNextUnusedBlock walks, and writing it zeroes the rest of the block.
 */
package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

import java.util.Arrays;

/**
 * A block that is un-used.
 */
class UnusedBlock extends MapBlock {
	
	private static final int UNUSED_TYPE = 4;
	/**
	 * The type (2 bytes) and the next offset (4 bytes) take six bytes, so this covers the
	 * remaining 506 and writeBody ends exactly at the block boundary.
	 */
	private static final byte[] ZERO_FILL = new byte[BLOCK_SIZE - 6];
	
	private int nextUnused = 0;
	
	static {
		Arrays.fill(ZERO_FILL, ZERO_BYTE);
	}
	
	UnusedBlock(MIByteBuffer buffer, MapFile mapFile, int offset) {
		super(buffer, mapFile, offset);
	}

	protected void readHeader() {
		if (getBlockType() != UNUSED_TYPE) {
			throw new TABRuntimeException("Invalid unused block encountered at position "+getBlockOffset()
				+" in "+getMAPFile().getFileName()+" (type="+getBlockType()+").");
		}
		nextUnused = getBuffer().getInt();
	}

	protected void writeHeader() {
		getBuffer().putInt(nextUnused);
	}

	protected int getHeaderSize() {
		return 4;
	}

	protected void readBody() {
	}

	protected void writeBody() {
		getBuffer().put(ZERO_FILL);
	}

	void setNextUnused(int nextUnused) {
		this.nextUnused = nextUnused;
	}

	UnusedBlock getNextUnusedBlock() {
		if (this.nextUnused > 0) {
			return new UnusedBlock(getBuffer(), getMAPFile(), nextUnused);
		}
		return null;
	}
}
