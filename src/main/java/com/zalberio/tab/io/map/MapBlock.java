package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

/**
 * This is a block within an *.map file.
 */
public abstract class MapBlock
{
	/**
	 * The first short of every block. createBlock picks the subclass from it.
	 */
	protected static final short TYPE_NONE = 0;
	protected static final short TYPE_INDEX = 1;
	protected static final short TYPE_GEOMETRY = 2;
	protected static final short TYPE_DATA = 3;
	protected static final short TYPE_UNUSED = 4;
	protected static final short TYPE_STYLE = 5;

	protected static final byte ZERO_BYTE = 0;
	/** where the size field starts */
	protected static final int SIZE_FIELD_OFFSET = 2;
	// size of a block in bytes
	protected static final int BLOCK_SIZE = 512;

	private static final String NOT_ALIGNED_MESSAGE= "Unexpected error: buffer is not positioned at the beginning of a block.";

	/** Position of this block within the file. */
	private int blockOffset = 0;
	private MapFile mapFile = null;
	private MIByteBuffer buffer = null;
	private short blockType = TYPE_NONE;

	protected MapBlock(MIByteBuffer buffer, MapFile mapFile, int blockOffset) {
		this.buffer = buffer;
		this.mapFile = mapFile;
		this.blockOffset = blockOffset;
	}

	/** Read the header fields from the buffer positioned at the first field. */
	protected abstract void readHeader();
	
	/** Write the header fields to the buffer positioned at the first field. */
	protected abstract void writeHeader();

	protected abstract int getHeaderSize();
	
	/** Read the fields after the header, positioned at the first post-header field. */
	protected abstract void readBody();
	
	/** Write the fields after the header, positioned at the first post-header field. */
	protected abstract void writeBody();
	
	/**
	 * Blocks start at multiples of 512. The type is read, then the position steps back two bytes,
	 * so nothing is consumed.
	 */
	static final short peekBlockType(MIByteBuffer buffer) {
		if (buffer.position()%BLOCK_SIZE != 0) {
			throw new IllegalArgumentException(NOT_ALIGNED_MESSAGE+" ("+ buffer.position() + ")");
		}
		short blockType = buffer.getShort();
		buffer.position(buffer.position()-2);
		return blockType;
	}

	/**
	 * Builds the subclass for the block at the current position without reading it. Unknown types
	 * throw.
	 */
	static final MapBlock createBlock(MIByteBuffer buffer, MapFile mapFile) {
		MapBlock block = null;
		int offset = buffer.position();
		int blockType = peekBlockType(buffer);
		switch (blockType) {
			case TYPE_INDEX:
				block = new IndexBranch(buffer, mapFile, offset);
				break;
			case TYPE_GEOMETRY:
				block = new GeometryBlock(buffer, mapFile, offset);
				break;
			case TYPE_DATA:
				block =  new PagedBuffer(buffer, mapFile, offset);
				break;
			case TYPE_STYLE:
				block = new StyleBlock(buffer, mapFile, offset);
				break;
			case TYPE_UNUSED:
				block = new UnusedBlock(buffer, mapFile, offset);
				break;
			default:
				throw new TABRuntimeException("Unknown block type ("+blockType+").");
		}
		return block;
	}

	protected final MIByteBuffer getBuffer() {
		return buffer;
	}
	
	public final MapFile getMAPFile() {
		return mapFile;
	}

	protected final int getBlockOffset() {
		return this.blockOffset;
	}

	protected final void setBlockOffset(int blockOffset) {
		this.blockOffset = blockOffset;
	}

	/**
	 * Read a block.
	 */
	public final void readBlock() {
		// Reading from an offset not aligned to 512 would misread every field.
		if (this.blockOffset%BLOCK_SIZE != 0) {
			throw new IllegalArgumentException(NOT_ALIGNED_MESSAGE+" ("+blockOffset+")");
		}

		// read block type
		this.buffer.position(this.blockOffset);
		// The type is read before readHeader runs, so readHeader starts at offset + 2. UnusedBlock
		// checks this type value there.
		this.blockType = this.buffer.getShort();

		// read header
		this.readHeader();

		// read according to type of block
		this.readBody();
	}

	/**
	 * Write a block.
	 */
	public final void writeBlock() {
		// A new block has TYPE_NONE until its first write, when the type comes from the subclass.
		// Blocks that were read keep the type from the file.
		if( this.blockType == TYPE_NONE) {
			determineBlockType();
		}
		// set position of buffer
		this.buffer.position( this.blockOffset);

		buffer.putShort(this.blockType);
		
		// write header fields
		writeHeader();

		// write according to type of block
		writeBody();
		
		// Every block write is forced to the buffer's backing store.
		buffer.force();
	}

	final short getBlockType() {
		return this.blockType;
	}
	
	private final void determineBlockType() {
		if (this instanceof IndexBranch) {
			this.blockType = TYPE_INDEX;
		} else if (this instanceof GeometryBlock) {
			this.blockType = TYPE_GEOMETRY;
		} else if (this instanceof PagedBuffer) {
			this.blockType = TYPE_DATA;
		} else if (this instanceof UnusedBlock) {
			this.blockType = TYPE_UNUSED;
		} else if (this instanceof StyleBlock) {
			this.blockType = TYPE_STYLE;
		} else {
			throw new TABRuntimeException("Unknown MAPBlock subclass.");
		}
	}
}
