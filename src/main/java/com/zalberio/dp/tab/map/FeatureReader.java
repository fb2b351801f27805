package com.zalberio.dp.tab.map;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Little-endian cursor over the 512-byte blocks of a .map file. Positions are file offsets: seek
 * takes one and getPosition returns one. Seeking to the start of a block places the cursor after
 * that block's header. In a chain of coordinate blocks (type 3) a value that does not fit in what
 * is left of the block is read from the start of the next block in the chain.
 */
class FeatureReader implements DataInput {

	private static final int BLOCK_SIZE = MapFile.BUFFER_SIZE;

	private MapFile mapFile;

	private byte[] block = new byte[BLOCK_SIZE];

	private int blockOffset = -1;

	private int blockType;

	/** Position inside the block. */
	private int pos;

	/** End of the used bytes inside the block. */
	private int dataEnd;

	private int nextOffset;

	private int originX;

	private int originY;

	FeatureReader(MapFile mapFile) {
		this.mapFile = mapFile;
	}

	/**
	 * The copy has its own buffer and position, so reading one leaves the other where it was.
	 */
	FeatureReader(FeatureReader reader) {
		mapFile = reader.mapFile;
		block = reader.block.clone();
		blockOffset = reader.blockOffset;
		blockType = reader.blockType;
		pos = reader.pos;
		dataEnd = reader.dataEnd;
		nextOffset = reader.nextOffset;
		originX = reader.originX;
		originY = reader.originY;
	}

	void seek(int fileOffset) throws IOException {
		int start = fileOffset - fileOffset % BLOCK_SIZE;
		if (start != blockOffset)
			loadBlock(start);
		pos = (fileOffset == start) ? headerSize() : fileOffset - start;
	}

	private void loadBlock(int start) throws IOException {
		RandomAccessFile file = mapFile.file;
		if (file == null)
			throw new MapFileException("Map file is closed");
		int n = 0;
		synchronized (file) {
			file.seek(start);
			while (n < BLOCK_SIZE) {
				int r = file.read(block, n, BLOCK_SIZE - n);
				if (r < 0)
					break;
				n += r;
			}
		}
		if (n < 2)
			throw new MapFileException("Block past end of file: " + start);
		for (int i = n; i < BLOCK_SIZE; i++)
			block[i] = 0;
		blockOffset = start;
		blockType = shortAt(0);
		nextOffset = 0;
		switch (blockType) {
			case 1: // index: entry count, then 20-byte entries
				dataEnd = 4 + shortAt(2) * RectIndexEntry.ENTRY_SIZE;
				break;
			case 2: // objects: used size, origin, first coordinate block, coordinate offset
				dataEnd = 20 + shortAt(2);
				originX = intAt(4);
				originY = intAt(8);
				break;
			case 3: // coordinates and styles: used size, next block
			case 5:
				dataEnd = 8 + shortAt(2);
				nextOffset = intAt(4);
				break;
			default:
				dataEnd = BLOCK_SIZE;
		}
		dataEnd = Math.min(dataEnd, BLOCK_SIZE);
	}

	private int headerSize() {
		switch (blockType) {
			case 1: return 4;
			case 2: return 20;
			case 3:
			case 5: return 8;
			default: return 2;
		}
	}

	private int shortAt(int i) {
		return (short) ((block[i] & 0xFF) | (block[i + 1] << 8));
	}

	private int intAt(int i) {
		return (block[i] & 0xFF) | ((block[i + 1] & 0xFF) << 8) | ((block[i + 2] & 0xFF) << 16)
				| (block[i + 3] << 24);
	}

	int getBlockType() {
		return blockType;
	}

	int getPosition() {
		return blockOffset + pos;
	}

	int getBlockEnd() {
		return blockOffset + dataEnd;
	}

	int getNextOffset() {
		return nextOffset;
	}

	int getOriginX() {
		return originX;
	}

	int getOriginY() {
		return originY;
	}

	/** Makes sure n bytes can be read here, moving on to the next coordinate block if needed. */
	private void need(int n) throws IOException {
		if (blockType == 3 && pos + n > dataEnd && nextOffset > 0)
			seek(nextOffset);
		if (pos + n > BLOCK_SIZE)
			throw new EOFException("Read past end of block " + blockOffset);
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		need(len);
		System.arraycopy(block, pos, b, off, len);
		pos += len;
	}

	public int skipBytes(int n) throws IOException {
		need(n);
		pos += n;
		return n;
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		need(1);
		return block[pos++] & 0xFF;
	}

	public short readShort() throws IOException {
		need(2);
		short s = (short) shortAt(pos);
		pos += 2;
		return s;
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	public int readInt() throws IOException {
		need(4);
		int i = intAt(pos);
		pos += 4;
		return i;
	}

	public long readLong() throws IOException {
		need(8);
		long lo = readInt() & 0xFFFFFFFFL;
		return lo | ((long) readInt() << 32);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}

	public String readUTF() throws IOException {
		throw new UnsupportedOperationException();
	}
}
