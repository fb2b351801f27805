/*
 * Models one block of a B+ tree index held in a shared byte buffer. Each block is a 12 byte header
 * (key count, previous and next sibling offsets) followed by fixed-length keys. The header is read
 * on demand, and the keys are cached in a list on first use. Inserts and removals change that list
 * and the count in memory only, and write stores both back at the block's offset. Sibling
 * navigation compares the parent's key record numbers with block offsets to give each sibling its
 * correct parent.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.tab.TabCharSet;
import com.zalberio.tab.TabLogger;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class INDBlock
{

    /**
     * These mirror the on-disk header. After loading, numKeys tracks the cached list's size as
     * keys are inserted or removed.
     */
    private int numKeys = 0;
    private int prevOffset = 0;
    private int nextOffset = 0;

    private List<IndexKey> keys;
    private MIByteBuffer buffer;
    private int offset;
    /**
     * A value of -1 means unset. The first constructor leaves these four at -1.
     */
    private short keyLength = -1;
    private short keysPerBlock = -1;
    private short treeDepth = -1;
    private short level = -1;
    private INDBlock parent = null;
    private BPlusIndex index = null;
    private TabCharSet encoding = null;


    INDBlock(MIByteBuffer buffer, int offset, TabCharSet encoding) {

        this.buffer = buffer;
        this.offset = offset;
        this.encoding = encoding;
    }

    INDBlock(MIByteBuffer buffer, int offset,
            short keyLength,
            short keysPerBlock,
            BPlusIndex index,
            INDBlock parent,
            short treeDepth,
            short level,
            TabCharSet encoding) {

        this.buffer = buffer;
        this.offset = offset;

        this.keyLength = keyLength;
        this.keysPerBlock = keysPerBlock;
        this.parent = parent;
        this.index = index;
        this.treeDepth = treeDepth;
        this.level = level;
        this.encoding = encoding;
    }

    /**
     * Leaves offset at 0, so setOffset must place the block before it is read or written.
     */
    INDBlock(MIByteBuffer buffer, short keyLength, short keysPerBlock, TabCharSet encoding) {

        this.buffer = buffer;
        this.keyLength = keyLength;
        this.keysPerBlock = keysPerBlock;
        this.encoding = encoding;
    }

    /**
     * Sets numKeys to the stored count, or to the cached list's size once keys are loaded, and
     * leaves the buffer at the first key. On a fresh block this must run before loadKeys, or
     * numKeys is 0 and no keys are read.
     */
    void readHeader() {

        buffer.position(offset);

        numKeys = buffer.getInt();
        prevOffset = buffer.getInt();
        nextOffset = buffer.getInt();
        if (keys != null) {

            numKeys = keys.size();
        }
    }

    void loadKeys() {

        if (keys == null) {

            // The list is created only once. Later calls keep the cache, including edits made
            // through insert or remove, until setOffset discards it.
            this.keys = new ArrayList(keysPerBlock);

            // Keys follow the 12 byte block header.
            buffer.position(offset + 12);

            IndexKey key;

            for (int i=0; i < numKeys; i++) {

                // Only the first keysPerBlock keys are parsed. Keys whose record number is 0 are
                // still read from the buffer but dropped. For example, with numKeys 5,
                // keysPerBlock 4 and one zero record, four keys are read, three are kept, and
                // numKeys becomes 3.
                if (i < keysPerBlock) {

                    key = new IndexKey(buffer, keyLength, encoding);

                    if (key.getRecordNum() != 0) {

                        keys.add(key);
                    }
                }
            }
            this.numKeys = keys.size();
        }
    }

    /**
     * Associates this INDBlock with a block on disk or
     * nullifies any association with an existing block by
     * setting the offset to 0.
     *
     */
    void setOffset(int offset) {

        this.offset = offset;
        // Dropping the cache makes the next loadKeys reread the keys from the new offset. Because
        // numKeys is reset to 0 here, readHeader must run first.
        keys = null;
        this.numKeys = 0;
        prevOffset = 0;
        nextOffset = 0;
    }

    int getOffset() {

        return this.offset;
    }

    int getNumKeys() {

        return numKeys;
    }

    /**
     * Keeps the list object rather than nulling it, so loadKeys will not reload the keys from
     * disk. A following write stores a header with zero keys.
     */
    void clearKeys() {

        this.numKeys = 0;
        if (keys != null) {

            keys.clear();
        }
    }

    int getPrevOffset() {

        return prevOffset;
    }

    int getNextOffset() {

        return nextOffset;
    }

    void setPrevOffset(int prevOffset) {

        this.prevOffset = prevOffset;
    }

    void setNextOffset(int nextOffset) {

        this.nextOffset = nextOffset;
    }

    List<IndexKey> getKeys() {

        loadKeys();
        return keys;
    }

    /**
     * Writes the header and then the first numKeys cached keys in order. The keys must be loaded
     * whenever numKeys is above 0. The buffer lock stops another writer from moving the shared
     * position in between. Any RuntimeException is logged with the block's details and rethrown.
     */
    void write() {

        IndexKey key = null;
        int i = 0;

        try {

            synchronized (buffer) {

                buffer.position(this.offset);

                buffer.putInt(numKeys);
                buffer.putInt(prevOffset);
                buffer.putInt(nextOffset);

                for (; i < numKeys; i++) {

                    key = keys.get(i);
                    key.writeTo(buffer);
                }
            }
        } catch (RuntimeException re) {

            TabLogger.getLog().fatal(re.getClass().toString() +
                    " occured writing INDBlock" +
                    "\n   Level: " + this.level + " of " + this.treeDepth +
                    "\n   Number of keys: " + this.numKeys +
                    "\n   Current key: " + (key != null ? new String(key.getKeyBytes()) : null) + " (" + i + ")" +
                    "\n   Offset: " + this.offset +
                    "\n   Keys per block: " + keysPerBlock +
                    "\n   Key length: " + keyLength);
            throw re;
        }
    }

    public INDBlock getPreviousBlock() {

        // An offset of 0 marks the first block in the chain.
        if (this.prevOffset == 0) {

            return null;
        }

        // The parent's keys hold child block offsets as record numbers. If none matches the
        // sibling's offset, the sibling hangs under the parent's own previous block, which is
        // found recursively. The returned block's header has not been read yet.
        parent.readHeader();
        parent.loadKeys();
        int numKeys = parent.numKeys;
        INDBlock parentBlock = null;

        for (int i=0; i < numKeys; i++) {

            if (parent.keys.get(i).getRecordNum() == this.prevOffset) {

                parentBlock = parent;
                break;
            }
        }

        if (parentBlock == null) {

            parentBlock = parent.getPreviousBlock();
        }

        return new INDBlock(
                buffer,
                this.prevOffset,
                this.keyLength,
                this.keysPerBlock,
                this.index,
                parentBlock,
                this.treeDepth,
                this.level,
                this.encoding);
    }

    /**
     * This mirrors getPreviousBlock but uses nextOffset and the parent's next block.
     */
    public INDBlock getNextBlock() {

        if (this.nextOffset == 0) {

            return null;
        }

        parent.readHeader();
        parent.loadKeys();
        int numKeys = parent.numKeys;
        INDBlock parentBlock = null;

        for (int i=0; i < numKeys; i++) {

            if (parent.keys.get(i).getRecordNum() == this.nextOffset) {

                parentBlock = parent;
                break;
            }
        }

        if (parentBlock == null) {

            parentBlock = parent.getNextBlock();
        }

        return new INDBlock(
                buffer,
                this.nextOffset,
                this.keyLength,
                this.keysPerBlock,
                this.index,
                parentBlock,
                this.treeDepth,
                this.level,
                this.encoding);
    }

    public INDBlock getParent() {

        return this.parent;
    }

    public int getLevel() {

        return this.level;
    }

    public void setNumKeys(int numKeys) {

        this.numKeys = numKeys;
    }

    public IndexKey getKeyByNum(int recordNum) {

        readHeader();
        loadKeys();

        IndexKey key = null;
        Iterator it = keys.iterator();

        while (it.hasNext()) {

            key = (IndexKey)it.next();

            if (key.getRecordNum() == recordNum) {

                break;
            }
            // Resetting the key on each miss means the method returns null when no key matches.
            key = null;
        }
        return key;
    }

    public void setParent(INDBlock parent) {

        this.parent = parent;
    }

    public void setLevel(int level) {

        this.level = (short)level;
    }

    public void insert(int pos, IndexKey key) {

        loadKeys();
        keys.add(pos, key);
        numKeys++;
    }

    /**
     * Unlike insert, this method and get, remove and removeRange do not call loadKeys. The keys
     * must already be loaded before they are used.
     */
    public int indexOf(IndexKey key) {

        return keys.indexOf(key);
    }

    public IndexKey get(int i) {

        return keys.get(i);
    }

    public void add(IndexKey key) {

        this.insert(getKeys().size(), key);
    }

    public void removeRange(int fromIndex, int toIndex) {

        // Removes from the highest index down so that the lower positions stay valid. fromIndex is
        // inclusive and toIndex is exclusive. For example, removeRange(1, 3) removes index 2 and
        // then index 1.
        while (toIndex > fromIndex) {

            remove(--toIndex);
        }
    }

    public void remove(int pos) {

        keys.remove(pos);
        numKeys--;
    }
}
