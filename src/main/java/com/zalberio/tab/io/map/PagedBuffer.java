package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;

/**
 * A class that manages efficient I/O across the boundaries of 512 byte data blocks
 * in a .MAP file.  Each .MAP file is divided into unallocated areas and blocks of 512
 * bytes.  Each block can have one of four types:
 *
 * <ol>
 * <li> INDBlock<br>
 * 		One or more pointers to subtree geometries
 * <li> GeometryBlock<br>
 * 		Contains up to three geometries, including full MBRs and pointer to .DAT file
 * <li> UnusedBlock<br>
 * 		Part of a freelist of available space.
 * <li> DataBlock<br>
 * 		Variable length data
 * </ol>
 */
public class PagedBuffer extends MapBlock
{

	/**
	 * Each 512-byte block has an 8-byte prefix before its payload, leaving 512 - 8 = 504 payload
	 * bytes. The 6-byte header holds the byte count (short) and the next block offset (int).
	 */
	private final static int headerSize = 6;
	private final static int prefixSize = 8;
	private final static int payloadSize = 504;

	short numBytes = 0;
	int nextOffset = 0;

	MIByteBuffer view = null;

	int pageOffset = 0;
	int baseOffset = 0;

	/**
	 * Constructs a paged buffer starting at given offset in .MAP file.
	 * Note: no I/O is done at this point.
	 *
	 * @param buffer the byte buffer used for I/O
	 * @param offset the offset in the .MAP (will align to nearest page offset)
	 */
	protected PagedBuffer(MIByteBuffer buffer, MapFile owner, int offset, int numSoFar) {
		super(buffer, owner, offset);
		initBlock(offset, numSoFar);
	}

	private void initBlock(int offset, int numSoFar){
		// Splits a file offset into a 512-aligned block start and a payload position: offset 1034
		// gives block 1024 and pageOffset 10 - 8 = 2. An aligned offset means the start of the
		// payload. numSoFar counts the bytes in earlier blocks of the chain.
		pageOffset = (offset % BLOCK_SIZE);

		if (pageOffset != 0)
			pageOffset -= prefixSize;

		setBlockOffset(offset - (offset % BLOCK_SIZE));

		baseOffset = numSoFar;
	}

	public PagedBuffer(MIByteBuffer buffer, MapFile owner, int offset) {
		this(buffer, owner, offset, 0);
	}

	public final void dispose(){
		try{
			releaseView();
        }
        catch(IOException ex){
            throw new RuntimeException(ex);
        }
	}

	private final void releaseView()throws IOException{
		if (view != null){
			view.dispose();
			view = null;
		}

	}

	/* (non-Javadoc)
	 * @see com.zalberio.tab.io.map.MapBlock#readHeader()
	 */
	protected void readHeader() {
		// block type 3 is a data block
		if (getBlockType() != TYPE_DATA)
			throw new TABRuntimeException("Invalid data block encountered ("+getBlockOffset()+")");

		MIByteBuffer mb = getBuffer();
		numBytes = mb.getShort();
		nextOffset = mb.getInt();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.tab.io.map.MapBlock#writeHeader()
	 */
	protected void writeHeader() {

		MIByteBuffer mb = getBuffer();

		// The stored count comes from the view position, not from the running numBytes.
		numBytes = (short)this.position();
		mb.putShort(numBytes);
		mb.putInt(nextOffset);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.tab.io.map.MapBlock#getHeaderSize()
	 */
	protected int getHeaderSize() {

		return headerSize;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.tab.io.map.MapBlock#readBody()
	 */
	protected void readBody() {

		// The view starts at the buffer's current position and is little-endian. It exposes only
		// the numBytes recorded for this block.
		view = getBuffer().slice();
		view.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		view.limit(numBytes);
		view.position(pageOffset);

	}

	/**
	 * This object uses direct I/O to the buffer - there is no body
	 * data to write at this time.  All I/O calls ensure the buffer is up to date.
	 */
	protected void writeBody() {

		return;
	}

	int getNextOffset() {

		return nextOffset;
	}

	/**
	 * Return the mutable buffer index position within the data block.
	 */
	public int position() {
		return (view != null ? view.position() : 0);
	}


	/**
	 * Gets the offset within the .MAP of the current file pointer
	 * (for I/O to buffer).
	 *
	 * @return the offset in bytes
	 */
	public int offset(){
		// If the position lands exactly on a block boundary and there is no following block, one
		// is allocated so that the returned offset lies in a real payload: block 1024 with
		// position 504 gives 1536.
		int offset = getBlockOffset() + prefixSize + position();

		if(offset%BLOCK_SIZE == 0 && nextOffset <= 0) {
			allocateBlock();
			offset = getBlockOffset() + prefixSize + position();
		}
		return offset;
	}

	/**
	 * Get the number of bytes written to disk up to
	 * the current position (cumulative writes).
	 */
	public int getNumBytesToCurrent(){

		return baseOffset + position();
	}

	/**
	 * Prepares the first block for writing from the start of its payload, with the full 504 bytes
	 * available.
	 */
	public void rewind(){
		MIByteBuffer buff = getBuffer();

		buff.position(getBlockOffset() + prefixSize);

		try{
			releaseView();
        }
        catch(IOException ex){
            throw new RuntimeException(ex);
        }
        view = buff.slice();

		view.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		view.limit(payloadSize);
		view.position(0);

		numBytes = 0;
	}

	/**
	 * Handles I/O across 512 byte block boundaries.
	 */
	private MIByteBuffer prepareRead(int size) {
		// A value is never split across blocks. If it would run past numBytes and a next block
		// exists, the whole value is read from the next block's payload and the remaining bytes
		// are skipped. The shared buffer position is restored afterwards.
		if (view.position() + size > numBytes
				&& nextOffset > 0) {
			MIByteBuffer buff = getBuffer();

			int base = buff.position();

			initBlock(nextOffset, getNumBytesToCurrent());

			try{
				releaseView();
	        }
	        catch(IOException ex){
	            throw new RuntimeException(ex);
	        }

			readBlock();

			buff.position(base);
		}

		return view;
	}

	/**
	 * Handles allocation of more .MAP file while writing
	 */
	private MIByteBuffer prepareWrite(int size) {
		// Writes follow the same rule: a value that doesn't fit in what is left of the 504-byte
		// payload goes wholly into a new block.
		if (view.position() + size > view.limit()) {
			allocateBlock();
		}
		return view;
	}


	/**
	 * Order matters. The current block is written with its byte count and the new block's offset
	 * before the view moves. The new block is then written empty, with no next block and 0 bytes,
	 * so the chain on disk stays consistent. initBlock must read nextOffset before it is cleared,
	 * and the old view's position before the view is released.
	 */
	private void allocateBlock(){
		MIByteBuffer buff = getBuffer();

		int base = buff.position();

		numBytes = (short)view.position();

		nextOffset = getMAPFile().getUnusedOffset();

		writeBlock();

		initBlock(nextOffset, getNumBytesToCurrent());
		try{
			releaseView();
	    }
	    catch(IOException ex){
	        throw new RuntimeException(ex);
	    }

		buff.position(nextOffset + prefixSize);

		view = buff.slice();

		view.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		view.limit(payloadSize);

		nextOffset = 0;
		numBytes = 0;

		writeBlock();

		buff.position(base);
	}

	public byte get(){
		return prepareRead(1).get();
	}

	public short getShort(){
		return prepareRead(2).getShort();
	}

	public char getChar(){
		return prepareRead(2).getChar();
	}

	public int getInt(){
		return prepareRead(4).getInt();
	}

	public double getDouble(){
		return prepareRead(8).getDouble();
	}

	public float getFloat(){
		return prepareRead(4).getFloat();
	}

	public long getLong() {
		return prepareRead(8).getLong();
	}

	public void put(byte val) {
		numBytes++;
		prepareWrite(1).put(val);
	}

	public void putShort(short val) {
		numBytes+=2;
		prepareWrite(2).putShort(val);
	}

	public void putChar(char val) {
		numBytes+=2;
		prepareWrite(2).putChar(val);
	}

	public void putInt(int val) {
		numBytes+=4;
		prepareWrite(4).putInt(val);
	}

	public void putDouble(double val) {
		numBytes+=8;
		prepareWrite(8).putDouble(val);
	}

	public void putFloat(float val) {
		numBytes+=4;
		prepareWrite(4).putFloat(val);
	}

	public void putLong(long val) {
		numBytes+=8;
		prepareWrite(8).putLong(val);
	}

	/**
	 * Number of bytes written to the current block.
	 */
	public short getNumOfBytes(){
		return numBytes;
	}

}
