package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.TabLogger;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Leaf of the index tree that holds geometries inside one 512-byte block. Extra geometry data
 * lives in a chain of data blocks.
 */
public class GeometryBlock extends MapBlock implements GeometryNode {

	private static final String DELETE_PERMANENTLY_PROPERTY
		= "com.zalberio.tab.deletepermanently";

	/**
	 * Read once when the class loads. When true, deletes remove the geometry and zero its id file
	 * entry. Otherwise deleted geometries are only marked and are still written.
	 */
	private static final boolean DELETE_PERMANENTLY
		= SystemUtil.getSystemProperty(DELETE_PERMANENTLY_PROPERTY, false);
	
	/**
	 * The header after the two-byte type is a short dataSize plus four ints (base x, base y, first
	 * data block, data offset).
	 */
	public static final int HEADER_SIZE = 2 + 16;

	private short dataSize = 0;

	private int firstDataBlockOffset = 0;
	private int dataOffset = 0;
	private IntPoint basePoint = new IntPoint();

	private ArrayList geometries = new ArrayList();

	private IndexBranch parentBlock = null;
	private PagedBuffer dataBlock = null;

	GeometryBlock(MIByteBuffer buffer, MapFile mapFile, int blockOffset) {
		super(buffer, mapFile, blockOffset);
	}

	GeometryBlock(MIByteBuffer buffer, MapFile mapFile, int blockOffset, IndexBranch parentBlock) {
		super(buffer, mapFile, blockOffset);
		this.parentBlock = parentBlock;
	}

	int[] getRowIds() {
		int[] rowIds = new int[geometries.size()];
		for (int i=0; i< geometries.size(); ++i) {
			rowIds[i] = ((AbstractGeometry)geometries.get(i)).getRowId();
		}
		return rowIds;
	}

	AbstractGeometry getGeometryAt(int entry) {
		return (AbstractGeometry)geometries.get(entry);
	}

	public int getChildCount() {
		return geometries.size();
	}

	/** Read geometry block header fields 
	 * @see com.zalberio.tab.io.map.MapBlock#readHeader() */
	protected void readHeader() {
		dataSize = getBuffer().getShort();
		// X comes before y, the same order writeHeader uses.
		basePoint.set(getBuffer().getInt(), getBuffer().getInt());
		firstDataBlockOffset = getBuffer().getInt();
		dataOffset = getBuffer().getInt();
	}

	/** Write geometry block header fields 
	 * @see com.zalberio.tab.io.map.MapBlock#writeHeader() */
	protected void writeHeader() {
		MIByteBuffer buffer = getBuffer();
		buffer.putShort(dataSize);
		buffer.putInt(basePoint.x);
		buffer.putInt(basePoint.y);
		buffer.putInt(firstDataBlockOffset);
		buffer.putInt(dataOffset);
	}

	/** Read geometry block objects. */
	protected void readBody() {
		MIByteBuffer buffer = getBuffer();
		// Offset within the block, minus 20 header bytes (2 type + 18), is compared with dataSize.
		// Reading also stops at the next block boundary. Null results are skipped.
		while ((buffer.position() % BLOCK_SIZE - (HEADER_SIZE + SIZE_FIELD_OFFSET)) < dataSize
			&& buffer.position() % BLOCK_SIZE != 0) {
			AbstractGeometry geometry = AbstractGeometry.getAbstractGeometry(buffer, getMAPFile(), this);
			if (geometry != null) {
				geometries.add(geometry);
			}
		}
	}

	/** Write geometry block objects. */
	protected void writeBody() {
		MIByteBuffer buffer = getBuffer();
		// dataSize is rebuilt from what is actually written below.
		dataSize = 0;
		// delete old data, if it exists
		if (firstDataBlockOffset != 0) {
			// The old data chain is freed before rewriting. Geometries that need data again get a
			// new one through createDataBlock.
			getMAPFile().deleteBlock(firstDataBlockOffset);
			firstDataBlockOffset = 0;
			dataOffset = 0;
		}
		// createDataBlock throws if a data block is still set, so it must be cleared before
		// geometries are written.
		dataBlock = null;
		
		// write geometries
		int offset = getBlockOffset() + HEADER_SIZE + SIZE_FIELD_OFFSET;
		// set filepointer
		buffer.position(offset);
		// for each geometry
		for (int i=0; i < geometries.size(); ++i) {
			AbstractGeometry geo = (AbstractGeometry)geometries.get(i);
			
			// deleted geometries are only dropped when deleting permanently
			if (!(geo.isDeleted() && DELETE_PERMANENTLY)) {
				dataSize += geo.getByteSize();
				geo.write(buffer);
				offset += geo.getByteSize();
				buffer.position(offset);
				// Only live geometries get their id file entry updated. An IOException is rethrown
				// unchecked.
				if (!geo.isDeleted()) {
					// update offsets in id file
					try {
						getMAPFile().getIDFile().setOffset(geo.getRowId(), geo.getOffset());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}

		// fill out 512 byte block
		int pos = buffer.position();
		// Pads with zero bytes up to the next 512 boundary.
		while (buffer.position()%BLOCK_SIZE != 0) {
			buffer.put(ZERO_BYTE);
		}

		// write data block
		if (dataBlock != null) {
			// Rounds down to the block start, so an offset of 1300 gives 1024.
			dataOffset = ((dataBlock.offset()/BLOCK_SIZE) * BLOCK_SIZE);
			dataBlock.writeBlock();
		}

		// update header
		buffer.position(getBlockOffset() + SIZE_FIELD_OFFSET);
		// The header goes last, because dataSize and the data offsets are only known after the
		// body is written.
		writeHeader();

		// return to the end of the written geometries
		buffer.position(pos);
		
		if (dataBlock != null) {
			// The data block is disposed only after its offset is stored and it has been written.
			dataBlock.dispose();
		}
	}

	protected int getHeaderSize() {
		return HEADER_SIZE;
	}

	void setDataOffset(int offset) {
		dataOffset = offset;
	}

	public PagedBuffer getDataBlock() {
		return dataBlock;
	}

	public int getFirstDataBlockOffset() {
		return firstDataBlockOffset;
	}

	public IntPoint getBasePoint() {
		return basePoint;
	}

	public AbstractGeometry getGeometry(int offset) {
		AbstractGeometry geometry = null;
		MIByteBuffer buffer = this.getBuffer();
		// Only offsets strictly inside this block count. The block start itself holds the header.
		if (this.getBlockOffset() < offset && offset < (this.getBlockOffset() + BLOCK_SIZE)) {
			// check if header read
			if (dataSize == 0) {
				// Jumps to the header of the block that contains the offset: 1300 gives 1024 + 2 =
				// 1026.
				int headerOffset = offset - (offset % BLOCK_SIZE) + SIZE_FIELD_OFFSET;
				buffer.position(headerOffset);
				this.readHeader();
			}
			buffer.position(offset);
			geometry = AbstractGeometry.getAbstractGeometry(buffer, getMAPFile(), this);
		}
		return geometry;
	}

	public int getGeometryCount() {
		return geometries.size();
	}

	public void search(IntRect internalFilter, SpatialFilter filter, List results) {
		for (int i=0; i < geometries.size(); ++i){
			AbstractGeometry geo = (AbstractGeometry)geometries.get(i);
			if (!geo.isDeleted()) {
				if (filter.test(internalFilter, geo)) {
					results.add(geo);
				}
			}
		}
	}
	
	public void getLeafGeometries(List results) {
		for (int i=0; i < geometries.size(); ++i){
			AbstractGeometry geo = (AbstractGeometry)geometries.get(i);
			if (!geo.isDeleted()) {
				results.add(geo);
			}
		}
	}

	public boolean delete(int startOffset, AbstractGeometry geometry) {
		// Returns false, changing nothing, when the offset lies outside this block.
		if (this.getBlockOffset() < startOffset && startOffset < (this.getBlockOffset() + BLOCK_SIZE)) {
			// blow away pagedbuffers
			for (int i=0; i < geometries.size(); ++i) {
				((AbstractGeometry)geometries.get(i)).notifyBlockWrite();
			}
			// find and delete the geometry at the given offset
			for (int i=0; i < geometries.size(); ++i) {
				AbstractGeometry geo = (AbstractGeometry)geometries.get(i);
				// Geometries are matched by file offset. Only the first match is handled.
				if (geo.getOffset() == startOffset) {
					if (DELETE_PERMANENTLY) {
						geometries.remove(i);
						try {
							getMAPFile().getIDFile().setOffset(geometry.getRowId(), 0);
						} catch (IOException e) {
							TabLogger.getLog().error("IOException occured deleting offset from id file",e);
						}
					} else {
						geo.delete();
					}
					break;
				}
			}

			// check if we need to do a recursive check upwards
			if ( geometries.size() == 0 ) {
				// empty block, delete and remove
				if (parentBlock != null) {
					// An empty block asks its parent to condense.
					parentBlock.condense(null);
				} else {
					// if this block is empty and it's parent null it must be the head of the tree
					MapFile file = this.getMAPFile();
					// With no parent this is the root. The tree is emptied, its block freed and
					// one level dropped.
					file.setFirstBlockOffset(0);
					file.deleteBlock(this.getBlockOffset());
					file.decrementLevels();
				}
			} else {
				// A block that still holds geometries is rewritten straight away.
				writeBlock();
			}

			return true;
		}
		return false;
	}

	public void add(AbstractGeometry geometry) {
		// set parent
		geometry.setGeometryBlock(this);

		// blow away pagedbuffers
		for (int i=0; i < geometries.size(); ++i) {
			((AbstractGeometry)geometries.get(i)).notifyBlockWrite();
		}

		// add the new geometry
		geometries.add(geometry);

		dataSize += geometry.getByteSize();
		
		// check if we need to split
		if (dataSize > 492) {
			// Splits once the data exceeds 492 bytes, which is 512 minus the 20 header bytes. The
			// size is then rebuilt from the geometries that stay.
			split();
			dataSize = 0;
			// get size of geometry array
			for (int i=0; i < geometries.size(); ++i) {
				dataSize += ((AbstractGeometry)geometries.get(i)).getByteSize();
			}
		}
		writeBlock();
	}

	/**
	 * Moves the second half of the geometries to a new block taken from the unused list. The new
	 * block's base point is the center of their bounds.
	 */
	public void split() {
		IntRect mbr = new IntRect();
		mbr.initBounds();
		// the second half of the geometries moves to the new block
		for (int i=geometries.size()/2;i<geometries.size(); ++i) {
				mbr.merge(((AbstractGeometry)geometries.get(i)).getInternalBounds());
		}
	
		// split by new MBR
		int newBlockOffset = getMAPFile().getUnusedOffset();
		GeometryBlock newGeomBlock = new GeometryBlock(getBuffer(), getMAPFile(), newBlockOffset, parentBlock);
	
		newGeomBlock.basePoint = mbr.center();
		// move data to newGeomBlock
		int i = geometries.size()/2;
		// The index does not advance, because each remove shifts the next geometry into position
		// i.
		while (i < geometries.size()) {
			newGeomBlock.add((AbstractGeometry)geometries.get(i));
			geometries.remove(i);
		}
	
		// write
		newGeomBlock.writeBlock();
		this.writeBlock();
	
		if (parentBlock != null) {
			// The parent gets an entry for the new block.
			parentBlock.addEntry(newGeomBlock.getMBR(), newBlockOffset);
		} else {

			TabLogger.getLog().debug("Splitting root node from geometry block...");
			// split root block
			getMAPFile().incrementLevels();
			
			int newRootBlockOffset = getMAPFile().getUnusedOffset();
			IndexBranch newRootIndexBranch = new IndexBranch(getBuffer(), getMAPFile(), newRootBlockOffset);
			newRootIndexBranch.entries = new ArrayList();
		
			// add this as a child
			newRootIndexBranch.addEntry(this.getMBR(), this.getBlockOffset());
			// add new geomBlock as a child
			newRootIndexBranch.addEntry(mbr, newGeomBlock.getBlockOffset());

			// set new root
			getMAPFile().setFirstBlockOffset(newRootBlockOffset);
		
			// write to file
			newRootIndexBranch.writeBlock();
		}
	}

	public IntRect getMBR() {
		IntRect mbr = new IntRect();
		// Starts from the initial bounds, which are what an empty block returns.
		mbr.initBounds();
		for (int i=0;i<geometries.size(); ++i) {
			mbr.merge(((AbstractGeometry)geometries.get(i)).getInternalBounds());
		}
		return mbr;
	}
	
	// reads the int following the type byte at the given offset, without its two high bits;
	// the buffer position is restored afterwards
	static int readDataOffset(MIByteBuffer buffer, int blockOffset) {
		int currPosition = buffer.position();
		buffer.position(blockOffset+1);
		int dataOffset = buffer.getInt();
		buffer.position(currPosition);
		return dataOffset & 0x3fffffff;
	}

	public PagedBuffer createDataBlock() {
		if (dataBlock != null) {
			throw new TABRuntimeException("Datablock already exists for geometry block.");
		}
		// The buffer position is restored, so a geometry write in progress carries on where it
		// was.
		int currPos = getBuffer().position();
		firstDataBlockOffset = getMAPFile().getUnusedOffset();
		dataBlock = new PagedBuffer(getBuffer(), getMAPFile(), firstDataBlockOffset);
		dataBlock.rewind();
		getBuffer().position(currPos);
		return dataBlock;
	}
}
