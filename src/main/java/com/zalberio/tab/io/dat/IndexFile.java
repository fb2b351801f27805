package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.TabCharSet;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.io.FileAccess;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * <code>IndexFile</code> encapsulates the details of the index file.  The
 * class only provides convenience support for reading headers and writing
 * headers, all the work is done by <code>BPlusIndex</code>.  For those that
 * are interested keep in mind that the query by attribute returns a list of
 * records ids.
 *
 * @see BPlusIndex
 * @see FileAccess
 * @see DatFile
 * @see com.zalberio.tab.FilteredRecordIterator
 */
public final class IndexFile extends FileAccess {
    private static final int MAGIC_NUMBER = 24242424;
    private static final short VERSION = 0x0064;
    final static byte RESERVED = 0x00;
    private static final int DEFAULT_CONVERSION_TABLE = 0x15E7;
    private static final int JAPANESE_CONVERSION_TABLE = 0xFFD8;
    private static final int ASCII_TABLE = 0x611D;
    private static final int LEGACY_FLAG = 0xAD7E;
    final static short BLOCK_SIZE = 0x0200;

    private int magicNumber = MAGIC_NUMBER;
    private short version = VERSION;
    short blockSize = BLOCK_SIZE;
    private int firstUnusedOffset = 0;
    private short indexCount = 0;
    private int conversionTable = DEFAULT_CONVERSION_TABLE;
    private int originalCharSet = 0x000A;
    private int asciiTable = ASCII_TABLE;
    private BPlusIndex[] blocks;

    /**
     * Create a new <code>IndexFile</code> object.
     *
     * @param indexFile The name of the index file.
     * @param mode The file access mode.
     * @param table The table object
     */
    public IndexFile( File indexFile, int mode, MapInfoTable table )
            throws IOException, FileNotFoundException {
        super(indexFile, mode, table);
        readHeader();
    }

    public IndexFile( IndexFile other, MapInfoTable table ) throws IOException {
        super(other, table);
        readHeader();
    }

    /**
     * For a new file nothing is read. The header fields keep their defaults and blocks stays null
     * until the first addIndex. The header is written at once, so its block is never handed out
     * as an index block.
     */
    public IndexFile( File indexFile, int mode, MapInfoTable table,
	    TableDescriptor desc ) throws IOException, FileNotFoundException {
        super(indexFile, mode, table);
        writeHeader();
    }

    private void readHeader() throws IOException {
        MIByteBuffer b = getBuffer();
        b.rewind();
        magicNumber = b.getInt();
        if ( magicNumber != MAGIC_NUMBER ) {
            throw new TABRuntimeException("Invalid index file header (" + 
                magicNumber + ") in " + getFileName() + 
                " (position: " + (b.position()-4) + ").");
        }
        version = b.getShort();
        blockSize = b.getShort();
        firstUnusedOffset = b.getInt();
        indexCount = b.getShort();
        // Header shorts are sign-extended into ints, so 0xFFD8 reads back negative; that is why
        // the value is masked before the comparison below.
        conversionTable = b.getShort();
        originalCharSet = b.getShort();
        asciiTable = b.getShort();
        // skip 28 bytes of 'reserved'
        b.position( b.position() + 28);

        TabLogger.getLog().debug("INDFile...");

        TabLogger.getLog().debug("MagicNumber:      " + magicNumber);
        TabLogger.getLog().debug("Version:          " + version);
        TabLogger.getLog().debug("BlockSize:        " + blockSize);
        TabLogger.getLog().debug("1st UnusedOffset: " + firstUnusedOffset);
        TabLogger.getLog().debug("Num Indexes:      " + indexCount);
        TabLogger.getLog().debug("ConversionTable:  " + conversionTable);
        TabLogger.getLog().debug("OriginalCharSet:  " + originalCharSet);
        TabLogger.getLog().debug("ASCII Table:      " + asciiTable);

        // Files that have a conversion table but zero charset and ASCII fields get a charset
        // inferred from the table value, so key decoding has a charset to use.
        if ( conversionTable != 0 && 
             originalCharSet == 0 && asciiTable == 0 ) {
          /*
              to bootstrap older ind files without the
              charSet information
           */
            if ((conversionTable & 0xFFFF) == JAPANESE_CONVERSION_TABLE) 
                originalCharSet = TabCharSet.WJAPANESE.getCode();
            else
                originalCharSet = TabCharSet.WLATIN1.getCode();
            asciiTable = ASCII_TABLE;
        }
        TabCharSet charSet = TabCharSet.getCharSet(originalCharSet);
        
        // Index descriptors follow the 48-byte header in order. Descriptor i serves index number
        // i+1.
        blocks = new BPlusIndex[indexCount];
        for ( int i = 0; i < indexCount; i ++ ) {
            blocks[i] = new BPlusIndex( b, this, charSet );
        }
    }

    private boolean isDoubleByteCharSet(int ID) {
        return (ID == TabCharSet.WJAPANESE.getCode())  ||
               (ID == TabCharSet.WTCHINESE.getCode())  ||
               (ID == TabCharSet.WSCHINESE.getCode())  ||
               (ID == TabCharSet.WKOREAN.getCode());
    }

    /**
     * Add a new index for the <code>ColumnMetaData</code>
     * It will also set the "reference" to the index in the column metadata.
     *
     * @param columnMetaData The column metadata for the column to be indexed.
     */
    public void addIndex( ColumnDescriptor columnMetaData )
            throws TABException, IOException {
        // add an index
        short charSetCode = (short) getMetaData().getCharSet().getCode();

        // Every double-byte charset is written with the same conversion table value.
        conversionTable = isDoubleByteCharSet(charSetCode) ? JAPANESE_CONVERSION_TABLE : DEFAULT_CONVERSION_TABLE;
        originalCharSet = charSetCode;
        asciiTable = ASCII_TABLE;

        short keyLength = 8;

        // TYPE_LOGICAL is rejected here, before allocateBlock, so a refused column leaves the file
        // untouched. Types not listed keep the 8-byte key.
        if ( columnMetaData.getType() == ColumnDescriptor.TYPE_CHAR ) {
            keyLength = (short)Math.min(columnMetaData.getPrecision()[0], 0x80);
        } else if (  columnMetaData.getType() == ColumnDescriptor.TYPE_DATE ) {
            keyLength = 4;
        } else if (  columnMetaData.getType() == ColumnDescriptor.TYPE_INT ) {
            keyLength = 4;
        } else if (  columnMetaData.getType() == ColumnDescriptor.TYPE_SMALLINT ) {
            keyLength = 2;
        } else if (  columnMetaData.getType() == ColumnDescriptor.TYPE_LOGICAL ) {
            throw new TABException("Cannot index columns of TYPE_LOGICAL.");
        }

        /*
          preallocate the key index block, so when we write
          out the newly added stuff later on, we can have everything
          fit in this block
        */
        int pos = allocateBlock();
        // Entries per index block: each key takes keyLength bytes plus a 4-byte reference, after a
        // 12-byte block header (the three ints zeroed in allocateBlock). With blockSize 512 and
        // keyLength 8: (512-12)/(8+4) = 41 keys.
        short maxKeyCount = (short)((blockSize-12) / (keyLength+4));
        BPlusIndex idx = new BPlusIndex( getBuffer(), this, pos, 
            maxKeyCount, keyLength, getMetaData().getCharSet());

        BPlusIndex[] indices = null;
        if ( blocks != null ) {
            indices = new BPlusIndex[blocks.length + 1];
            System.arraycopy( blocks, 0, indices, 0, blocks.length );
            indices[ indices.length-1 ] = idx;
            blocks = indices;
        } else {
            indices = new BPlusIndex[1];
            blocks = indices;
            indices[0] = idx;
        }
        indexCount ++;
        // The header layout is magic(4), version(2), blockSize(2), firstUnusedOffset(4), then
        // indexCount at byte 12. The rest of the 48 bytes are charset fields and 28 reserved
        // bytes.
        getBuffer().putShort(12,indexCount);

        // Index numbers are 1-based: the new index takes the new array length, and lookups use
        // blocks[n-1].
        columnMetaData.setIndex( blocks.length );
        // The header is rewritten and flushed at once, so the file on disk lists the new index and
        // its count.
        writeHeader(); 
        flush();
    }

    /**
     * Drop an index for the <code>ColumnMetaData</code>
     *
     * @param columnMetaData The column metadata for the column to be unindexed.
     * The method removes the ColumnMetaData.index
     */
    public void dropIndex( ColumnDescriptor columnMetaData )
            throws TABException, IOException {
        // Only the column's index reference is cleared. AttributeDataAccess deletes the whole file
        // once no column remains indexed.
        columnMetaData.removeIndex();
    }


    /**
     * Allocate a block from the file free list.
     */
    synchronized int allocateBlock() {
        try {
            MIByteBuffer b = getBuffer();

            // Offset 0 holds the header, so a head below blockSize means the free list is empty.
            // In that case the file grows by EXPAND_SIZE blocks, and each new block is pushed onto
            // the free list, last to first, so the lowest new block ends up at the head.
            if ( firstUnusedOffset < blockSize ) {
                int newPos = b.limit();
                this.expandFile(EXPAND_SIZE*blockSize, (byte)0);
                // now expand the freeBlock list, in
                for ( int i = b.limit()-blockSize; i >= newPos; i -= blockSize )
                    freeBlock(i);
                    // This runs once after the loop, not once per block. The last freeBlock call
                    // has already put newPos at the head.
                    firstUnusedOffset = newPos;
            }
            
            int block = firstUnusedOffset;
            // In a free block, the int at +8 links to the next free block and the int at +4 to the
            // previous one. Popping the head updates the header copy at offset 8, clears the new
            // head's back link, and zeroes the three header ints of the returned block.
            firstUnusedOffset = b.getInt(block+8);
            b.putInt(8, firstUnusedOffset);
            if ( firstUnusedOffset > blockSize )
                b.putInt(firstUnusedOffset+4, 0);
            b.putInt(block, 0);
            b.putInt(block+4, 0);
            b.putInt(block+8, 0);

            return block;
        } catch ( IOException ioe ) { throw new RuntimeException(ioe); }
    }

    /**
     * Free a block for reuse in the file lst.
     * @param offset block position to free
     */
    void freeBlock( int offset )
        throws IOException {
        // This pushes the block onto the head of the free list: zeroes, then a link to the old
        // head. The old head's back link and header offset 8 are pointed at this block.
        MIByteBuffer b = getBuffer();
        b.position(offset);
        
        b.putInt(0);
        b.putInt(0);
        b.putInt(firstUnusedOffset);
        if ( firstUnusedOffset > blockSize )
            b.putInt(firstUnusedOffset+4, offset);
        firstUnusedOffset = offset;
        b.putInt(8, firstUnusedOffset);
    }

    /**
     * Write the header for this table.
     */
    public synchronized void writeHeader() throws IOException {
        // The file must hold at least one block so the header and index descriptors fit.
        if ( getFileSize() < blockSize ) super.expandFile(blockSize, (byte)0);
        MIByteBuffer b = getBuffer();
        b.position(0);
        b.putInt(magicNumber);
        b.putShort(version);
        b.putShort(blockSize);
        b.putInt(firstUnusedOffset );
        b.putShort(indexCount);
        b.putShort((short)conversionTable);
        b.putShort((short)originalCharSet);
        b.putShort((short)asciiTable);
        b.position( b.position() + 28);

        for ( int i = 0; i < indexCount; i++ ) {
            blocks[i].writeTo(b);
        }
        // The remainder of the first block after the descriptors is padded with RESERVED.
        for ( int e = b.position(); e < BLOCK_SIZE; e++ ) {
            b.put( RESERVED );
        }
        b.force();
    }

    /**
     * Query the index for the given criteria.
     *
     * @param index The index number to be used.
     * @param value The criteria to be used.
     * @param keyDesc The <code>ColumnDescriptor</code> for this column of
     * data.
     */
    public List queryByAttribute(
            int index, Attribute value, ColumnDescriptor keyDesc ) {
        return blocks[index-1].findRecordOffsets(value, keyDesc );
    }

    /**
     * Add an attribute value to an existing index.
     *
     * @param indexID The index number to be used.
     * @param key The unique key value that originated the to be added.
     */
    public void addAttribute( int indexID, IndexKey key ) throws IOException {
        blocks[indexID-1].insertKey(key);
    }

    /**
     * Remove an attribute value to an existing index.
     *
     * @param i index number to be used.
     * @param ik The unique key value that originated the record.
     */
    public void removeAttribute( int i, IndexKey ik ) throws IOException {
        blocks[i-1].removeKey( ik );
    }

}
