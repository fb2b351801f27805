package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.TabCharSet;
import com.zalberio.tab.TabLogger;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A B+Tree index
 */
class BPlusIndex {

    private MIByteBuffer buffer;
    private IndexFile indexFile;
    /**
     * Zero means the index has no tree; hasRootBlock and insertKey both test for it.
     */
    private int rootOffset;
    /**
     * Levels are numbered from the root at 1 down to the leaves at numLevels; zero only after the
     * last key has been removed.
     */
    private short numLevels;
    private short keysPerBlock;
    private short keyLength;
    /**
     * Cached by getRootBlock; set back to null when the root moves or is freed, so the next call
     * rereads it.
     */
    private INDBlock rootBlock = null;
    private final static Comparator keyComparator = new KeyComparator();
    private TabCharSet encoding;

    /**
     * Create a BPlusIndex using an existing buffer
     * @param buffer the Buffer for this index
     */
    BPlusIndex(MIByteBuffer buffer, IndexFile indexFile, TabCharSet encoding) {
        this.buffer = buffer;
        this.indexFile = indexFile;
        this.encoding = encoding;

        //Read Header Info block
        rootOffset = buffer.getInt();
        keysPerBlock = buffer.getShort();
        // Stored as unsigned bytes, so both levels and key length range from 0 to 255.
        numLevels = (short) MIByteBuffer.unsignByte(buffer.get());
        keyLength = (short) MIByteBuffer.unsignByte(buffer.get());
        // The header is 16 bytes: root offset (4), keys per block (2), levels (1), key length (1)
        // and 8 reserved bytes. writeTo must write the same layout in the same order.
        buffer.position(buffer.position() + 8); //Skip over Reserved

        TabLogger.getLog().trace("INDIndex...");
        TabLogger.getLog().trace("FirstBlockOffset: " + rootOffset);
        TabLogger.getLog().trace("NumKeysPerBlock:  " + keysPerBlock);
        TabLogger.getLog().trace("NumLevels:        " + numLevels);
        TabLogger.getLog().trace("KeyLength:        " + keyLength);
    }

    /**
     * Create a new B+Tree index
     * @param buffer the buffer
     * @param rootOffset the rootOffset into the buffer
     * @param keysPerBlock block size
     * @param keyLength the length of the key
     */
    BPlusIndex(MIByteBuffer buffer, IndexFile indexFile, 
    					 int rootOffset, short keysPerBlock, short keyLength, TabCharSet encoding) {
        this.buffer = buffer;
        this.indexFile = indexFile;
        this.encoding = encoding;
        this.rootOffset = rootOffset;
        this.keysPerBlock = keysPerBlock;
        // A new index starts as a single empty root, which is also its only leaf.
        this.numLevels = 1;
        this.keyLength = keyLength;

        //Create a new root node for the index
        INDBlock block = new INDBlock(this.buffer, this.rootOffset, 
        		this.keyLength, this.keysPerBlock, this, null, this.numLevels, (short)1, this.encoding);
        // Written at once so the block at rootOffset holds a valid header before any key is
        // inserted.
        block.write();
    }

    /**
     * Are there any nodes in this index?
     * @return true if there are any nodes in this index
     */
    boolean hasRootBlock() {
        return rootOffset != 0;
    }

    /**
     * Allocate more levels for the index
     * @throws IOException
     */
    void addLevel() throws IOException {
        // The header is rewritten at once so the stored level count matches the tree.
        this.numLevels++;
        this.indexFile.writeHeader();
    }

    /**
     * Get the keyLength
     * @return the keyLength
     */
    int getKeyLength() {
        return this.keyLength;
    }

    /**
     * Set a new root for this index 
     * @param newRoot the block the new root will point at
     * @throws IOException
     */
    void replaceRoot(int newRoot) throws IOException {
        this.numLevels--;
        this.rootOffset = newRoot;
        this.indexFile.writeHeader();
        // Drops the cached root so getRootBlock reads the block at the new offset.
        rootBlock = null;
    }

    /**
     * Get a new block offset
     * @return an offset in the buffer
     */
    int newBlockOffset() {
        return this.indexFile.allocateBlock();
    }

    /**
     * Free block {@code blockOffset}
     * @param blockOffset the block offset
     * @throws IOException
     */
    void freeBlock(int blockOffset) throws IOException {
        this.indexFile.freeBlock(blockOffset);
    }

    /**
     * Write the header info for the index
     * @param buffer the buffer to write to
     */
    void writeTo(MIByteBuffer buffer) {
        // The (byte) casts keep only the low 8 bits of numLevels and keyLength.
        buffer.putInt(rootOffset);
        buffer.putShort(keysPerBlock);
        buffer.put((byte) numLevels);
        buffer.put((byte)     keyLength);
        buffer.position(buffer.position() + 8);
    }

    /**
     * Find the offsets in the DAT file that match the desired key
     * @param attr the Attribute to search for
     * @param cd the ColumnDescriptor corresponding to {@code attr}
     * @return an ArrayList that contains the offsets in the .DAT file
     */
    ArrayList findRecordOffsets(Attribute attr, ColumnDescriptor cd) {
        // The search key is encoded the same way as stored keys, so they compare consistently.
        IndexKey searchKey = new IndexKey(attr, cd, encoding);

        ArrayList recordOffsets = new ArrayList();
        int currentOffset = this.rootOffset;
        int currentLevel = 0;
        // One block and one key object are reused for every block visited; each record number is
        // copied out before the next read.
        INDBlock tempBlock = 
        			new INDBlock(this.buffer, this.keyLength, this.keysPerBlock, this.encoding);

        IndexKey tempKey = new IndexKey(this.keyLength, this.encoding);

        while (currentOffset != 0){
            tempBlock.setOffset(currentOffset);
            tempBlock.readHeader();
            // An empty block ends the search with whatever was found so far.
            if (tempBlock.getNumKeys() < 1){
                // empty block
                break;
            }
            for (int i=0;i<tempBlock.getNumKeys();i++){
                // Keys are read in sequence from the buffer, so readHeader must leave the position
                // at the block's first key.
                tempKey.readFrom(this.buffer);
                int compareValue = KeyComparator.compareTo(tempKey, searchKey);
                // Above the leaf level a key's record number is a child block's offset; at the
                // leaf level it is the value returned to the caller.
                if (currentLevel < this.numLevels - 1){

                    // Follows the child of the last key smaller than the search key, or the first
                    // child if none is smaller. Equal keys can end the previous child's subtree,
                    // so descending through the smaller key reaches the leftmost match.
                    if (compareValue < 0 || i==0){
                        currentOffset = tempKey.getRecordNum();
                    }
                    // The first key not smaller, or the end of the block, fixes the choice and
                    // moves down one level.
                    if (compareValue >= 0 || i == tempBlock.getNumKeys() - 1){
                        currentLevel++;
                        break;
                    }
                }
                else{
                    if (compareValue == 0){
                        Integer recordOffset = new Integer(tempKey.getRecordNum());
                        // The same record number can turn up more than once while following the
                        // leaf chain; it is returned only once.
                        if(!recordOffsets.contains(recordOffset)){
                            recordOffsets.add(recordOffset);
                        }
                    }
                    else if (compareValue > 0){
                        // Leaf keys are sorted, so the first greater key ends the search.
                        currentOffset = 0;
                        break;
                    }
                    if (i == tempBlock.getNumKeys() - 1){
                        // Matches may continue in the next leaf; a next offset of 0 ends the loop.
                        currentOffset = tempBlock.getNextOffset();
                    }
                }
            }
        }
        return recordOffsets;
    }

    /**
     * Get the root block for this index.  The blockis cached so 
     * repeat calls will not re-read the root block
     * @return the root block the INDBlock root block for this index
     */
    INDBlock getRootBlock() {
        // The root is read once and reused until replaceRoot, a root split or removeKey drops it.
        if (rootBlock == null){
            rootBlock = new INDBlock(this.buffer, this.rootOffset, 
            											   this.keyLength, this.keysPerBlock, this, 
            											   null, this.numLevels, (short)1, this.encoding);

            rootBlock.readHeader();
            rootBlock.loadKeys();
        }
        return rootBlock;
    }

    /**
     * Find the leaf of the B+Tree containing {@code attr}
     * @param attr the Attribute
     * @return the block containing {@code attr}
     */
    private INDBlock findLeafBlock(IndexKey attr) {
        // Equal key values can span several leaves, so the leaf holding this exact entry is found
        // by walking right along the chain and matching the record number.
        INDBlock block = locateBlock(attr);
        while (block != null){
            for (int i=0;i<block.getNumKeys();i++){
                if (block.getKeys().get(i).getRecordNum() == attr.getRecordNum()){
                    return block;
                }
            }
            block = block.getNextBlock();
            block.readHeader();
            block.loadKeys();
        }
        return block;
    }

    /**
     * Remove the key from the index
     * @param key the key
     */
    void removeKey(IndexKey key) throws IOException{
        // Removes the entry from its leaf, then moves up one level per pass: empty nodes are
        // unlinked and freed, underfull nodes merge with a sibling when the keys fit, and a
        // changed first key is copied into the parent entries above. The root is shrunk at the
        // end.
        INDBlock keyBlock = findLeafBlock(key);

        int firstFoundKeyIndex;
        // equals compares the record number as well as the key bytes, so this finds this exact
        // entry, not just an equal value.
        firstFoundKeyIndex = keyBlock.getKeys().indexOf(key);

        if (firstFoundKeyIndex == -1){
            throw new IOException("Cannot find key: " + key);
        }

        INDBlock activeNode;
        INDBlock parentNode = null;
        // Position in parentNode of the entry whose key is replaced by deletedFirstKeyBytes on the
        // next pass.
        int indexForLastBlockInChain = -1;
        byte[] deletedFirstKeyBytes = null;
        
        activeNode = keyBlock;
        // currentLevel is the level of activeNode; it counts down from the leaves to the root at
        // 1.
        int currentLevel = this.numLevels;

        // The loop also stops early once nothing is left to remove or fix; the root is then not
        // checked for shrinking.
        while (currentLevel > 0 && (parentNode != null || activeNode != null)){

            while (parentNode != null){//fixPrevParent
                // Parent entries carry the first key of the block they point at, so they follow a
                // removed first key.
                parentNode.getKeys().get(indexForLastBlockInChain).setBytes(deletedFirstKeyBytes);
                parentNode.write();

                // If the fixed entry is itself first in its block, the grandparent entry above
                // carries the same key and is fixed at once, before this pass can queue the fix
                // for another block.
                if (indexForLastBlockInChain == 0 && parentNode.getLevel() > 1){
                    INDBlock grandparentNode;
                    grandparentNode = parentNode.getParent();
                    grandparentNode.readHeader();
                    grandparentNode.loadKeys();

                    IndexKey parentNodeEntry;
                    parentNodeEntry = grandparentNode.getKeyByNum(parentNode.getOffset());
                    indexForLastBlockInChain = grandparentNode.getKeys().indexOf(parentNodeEntry);
                    parentNode = grandparentNode;
                }
                else{
                    parentNode = null;
                    indexForLastBlockInChain = -1;

                    deletedFirstKeyBytes = null;
                }
            }

            if (activeNode != null){
                // firstFoundKeyIndex is the entry to drop at this level: the key itself at the
                // leaf, or the entry for a freed child higher up. The stored key count is then
                // lowered by hand to match the list.
                activeNode.getKeys().remove(firstFoundKeyIndex);

                // set the numkeys field
                activeNode.setNumKeys(activeNode.getNumKeys() - 1);
                // The root is never merged or freed here; an emptied or single-entry root is
                // handled after the loop.
                if (currentLevel == 1){
                    activeNode.write();

                    currentLevel--;
                    continue;
                }
                else{
                    //Test for empty Node
                    if (activeNode.getNumKeys() == 0){
                        // The empty node is unlinked from both siblings before it is freed so the
                        // level's chain skips it.
                        INDBlock prevNode = activeNode.getPreviousBlock();
                        if (prevNode != null){
                            prevNode.readHeader();
                            prevNode.loadKeys();
                            // set next from deleted node
                            prevNode.setNextOffset(activeNode.getNextOffset());
                            prevNode.write();

                        }
                        INDBlock nextNode = activeNode.getNextBlock();
                        if (nextNode != null){
                            nextNode.readHeader();
                            nextNode.loadKeys();
                            // set previous from deleted node
                            nextNode.setPrevOffset(activeNode.getPrevOffset());
                            nextNode.write();

                        }

                        //fixparent for deleted empty node
                        INDBlock grandparentNode;
                        // The parent's entry for this node is the one dropped on the next pass.
                        grandparentNode = activeNode.getParent();
                        grandparentNode.readHeader();
                        grandparentNode.loadKeys();
                        IndexKey parentNodeEntry;
                        // get parent node key that references the current(soon to be deleted) node
                        parentNodeEntry = grandparentNode.getKeyByNum(activeNode.getOffset());
                        // find its index in the parent node
                        firstFoundKeyIndex = grandparentNode.getKeys().indexOf(parentNodeEntry);

                        //free the block
                        freeBlock(activeNode.getOffset());

                        // Continue one level up, removing the entry for the freed node.
                        activeNode = grandparentNode;
                        currentLevel--; // move up to parent level
                        continue;

                    }//end empty Node test

                    //Fix parent keys
                    if (firstFoundKeyIndex == 0 && activeNode.getNumKeys() > 0){

                        // The array is shared with the new first key, not copied.
                        deletedFirstKeyBytes = activeNode.getKeys().get(0).getKeyBytes();

                        parentNode = activeNode.getParent();

                        parentNode.readHeader();
                        parentNode.loadKeys();
                        /* search for the node entry who references activenode and then
                        find its index in the parent node
                        */
                        IndexKey parentNodeEntry;
                        parentNodeEntry = parentNode.getKeyByNum(activeNode.getOffset());
                        indexForLastBlockInChain = parentNode.getKeys().indexOf(parentNodeEntry);
                    }


                    // Minimum fill is half a block, rounded up; with 7 keys per block a node needs
                    // 4.
                    int minKeys = (this.keysPerBlock + 1) / 2;
                    if (activeNode.getNumKeys() >= minKeys) {
                        activeNode.write();
                        activeNode = null;
                        firstFoundKeyIndex = -1;
                        currentLevel--;

                        continue;
                    }
                    //if we are here the node is in need of a redistribution
                    INDBlock nodeToConsolidate; // next node
                    // Merges with the right sibling when there is one, otherwise with the left.
                    nodeToConsolidate = activeNode.getNextBlock();
                    if (nodeToConsolidate == null) {
                        nodeToConsolidate = activeNode.getPreviousBlock(); // previous node
                        nodeToConsolidate.readHeader();
                        nodeToConsolidate.loadKeys();


                        int spaceAvailable = this.keysPerBlock - activeNode.getNumKeys();
                        // Merges only when all keys fit in one block; e.g. 7 per block, 3 here and
                        // 5 in the sibling: 5 > 4, so the node is written underfull and the pass
                        // ends.
                        if (nodeToConsolidate.getNumKeys() > spaceAvailable) {

                            activeNode.write();
                            activeNode = null;
                            firstFoundKeyIndex = -1;
                            currentLevel--;
                            continue;

                        }

                        // make one list w/ all the keys from the previous node & this node
                        nodeToConsolidate.getKeys().addAll(activeNode.getKeys());
                        // This node has no right sibling, so the merged left sibling becomes the
                        // last in the chain.
                        nodeToConsolidate.setNumKeys(nodeToConsolidate.getNumKeys() + activeNode.getNumKeys());
                        nodeToConsolidate.setNextOffset(0);

                        nodeToConsolidate.write();


                        //fix parent node here
                        INDBlock parent = activeNode.getParent();
                        parent.readHeader();
                        parent.loadKeys();
                        IndexKey parentNodeEntry =  parent.getKeyByNum(activeNode.getOffset());
                        firstFoundKeyIndex = parent.getKeys().indexOf(parentNodeEntry);
                        //free the node
                        freeBlock(activeNode.getOffset());
                        // The parent's entry for the freed node is removed on the next pass.
                        activeNode = parent;

                    }
                    else {
                        nodeToConsolidate.readHeader();
                        nodeToConsolidate.loadKeys();
                        int spaceAvailable = this.keysPerBlock - activeNode.getNumKeys();

                        if (nodeToConsolidate.getNumKeys() > spaceAvailable) {
                            activeNode.write();
                            activeNode = null;
                            firstFoundKeyIndex = -1;
                            currentLevel--;
                            continue;
                        }
                        // The right sibling's keys are appended and this node takes over its right
                        // link.
                        activeNode.getKeys().addAll(nodeToConsolidate.getKeys());
                        activeNode.setNumKeys(activeNode.getNumKeys() + nodeToConsolidate.getNumKeys());
                        activeNode.setNextOffset(nodeToConsolidate.getNextOffset());

                        //fix previous for next node from deleted node
                        INDBlock nextNextNode; // next next node
                        nextNextNode = nodeToConsolidate.getNextBlock();
                        // The node after the freed sibling must point back at this node.
                        if (nextNextNode != null){
                            nextNextNode.readHeader();
                            nextNextNode.loadKeys();
                            nextNextNode.setPrevOffset(activeNode.getOffset());
                            nextNextNode.write();
                        }

                        freeBlock(nodeToConsolidate.getOffset());
                        activeNode.write();

                        //fix parent node
                        INDBlock parent = nodeToConsolidate.getParent();
                        parent.readHeader();
                        parent.loadKeys();

                        // The parent entry for the freed right sibling is the one removed next.
                        IndexKey parentNodeEntry =  parent.getKeyByNum(nodeToConsolidate.getOffset());
                        firstFoundKeyIndex = parent.getKeys().indexOf(parentNodeEntry);
                        activeNode = parent;

                    }
                }
            }
            // Both merge branches fall through here to move one level up, as does a pass that only
            // fixed a parent key.
            currentLevel--;

        }

        // root node shrinking code here:
        if (currentLevel == 0) {
            INDBlock rootNode = getRootBlock();

            // A single-level tree with an empty root becomes an empty index: offset 0 and zero
            // levels, so insertKey allocates a new root.
            if (this.numLevels == 1){
                if (rootNode.getNumKeys() == 0){
                    freeBlock(rootNode.getOffset());
                    this.rootOffset = 0;
                    this.numLevels = 0;
                    this.indexFile.writeHeader();
                    this.rootBlock = null;

                }
            }

            else if (rootNode.getNumKeys() == 1){
                // A root left with one entry is freed and its only child becomes the root, one
                // level less.
                freeBlock(this.rootOffset);

                replaceRoot(rootNode.getKeys().get(0).getRecordNum());
            }
        }
    }

    /**
     * Insert a key into the index
     * @param key the new key
     * @throws IOException
     */
    void insertKey(IndexKey key) throws IOException {

        // An index emptied by removeKey has zero levels; a root block is allocated if none is set
        // and the level count goes back to 1.
        if (this.numLevels  == 0){
            if (this.rootOffset <= 0){
                this.rootOffset =this.indexFile.allocateBlock();
            }

            addLevel();
        }

        int insertPos = -1;
        INDBlock insertBlock = locateBlock(key);

        while (true){
            for (int i=0;i<insertBlock.getNumKeys();i++){
                IndexKey indkey = insertBlock.getKeys().get(i);
                // insertPos ends at the last key smaller than the new key, so the new key goes
                // ahead of any equal keys.
                if (KeyComparator.compareTo(indkey,key) < 0){
                    insertPos = i;
                }
                else{
                    break;
                }
            }
            // A key not smaller was found in this block, so insert here. Example: keys B, D, F and
            // new key E give insertPos 1 and insertion at 2.
            if (insertPos < insertBlock.getNumKeys() -1){
                break;
            }
            else{
                // When every key is smaller, the key may belong in the next leaf, so the scan
                // moves right and restarts at -1; at the last leaf it is appended.
                if ( insertBlock.getNextOffset() != 0){
                    insertBlock = insertBlock.getNextBlock();
                    insertBlock.readHeader();
                    insertBlock.loadKeys();
                    insertPos = -1;
                }
                else{
                    break;
                }
            }
        }

        // One past the last smaller key; -1 becomes 0.
        insertPos++;
        insertIntoBlock(insertBlock,key,insertPos);
    }

    /**
     * Insert an IndexKey {@code key} into an INDBlock
     * @param block the INDBlock into which the key is to be inserted
     * @param key the IndexKey to insert
     * @param pos the position at which {@code key} is to be inserted
     * @throws IOException
     */
    private void insertIntoBlock(INDBlock block, IndexKey key, int pos)
    					throws IOException{
        block.insert(pos, key);
        // A new first key in a non-root block must be copied into the parent entry pointing at it.
        if (block.getLevel() > 1 && pos == 0){

            INDBlock parent;
            INDBlock currentNode = block;
            // Parent entries are found by the child's block offset, stored as their record number.
            int recordNum = block.getOffset();
            while (true){
                parent = currentNode.getParent();
                parent.readHeader();
                parent.loadKeys();
                IndexKey parentKey;
                parentKey = parent.getKeyByNum(recordNum);
                int parentPos = parent.indexOf(parentKey);

                parentKey.setBytes(key.getKeyBytes());
                parent.write();
                recordNum = parent.getOffset();
                currentNode =  parent;
                // Propagation stops at the root or when the updated entry is not first in its
                // parent.
                if (currentNode.getLevel() <= 1 || parentPos != 0){
                    break;
                }
            }
        }
        // A block may hold keysPerBlock + 1 keys until it is split here.
        if (block.getNumKeys() > this.keysPerBlock){
            INDBlock newBlock;
            newBlock = newBlock(block.getParent(), block.getLevel());
            // Keys from index (keysPerBlock + 1) / 2 on move to a new right sibling; with 4 per
            // block the 5 keys split 2 and 3, with 7 per block 8 keys split 4 and 4.
            for (int i=(this.keysPerBlock + 1) /2;i<this.keysPerBlock + 1 ;i++){
                newBlock.add(block.get(i));
            }
            block.removeRange((this.keysPerBlock + 1) / 2, this.keysPerBlock + 1);
            // The new block is linked between this block and its old right sibling.
            newBlock.setNextOffset(block.getNextOffset());
            newBlock.setPrevOffset(block.getOffset());

            newBlock.write();

            if (block.getNextOffset() != 0){
                INDBlock tempBlock = block.getNextBlock();
                tempBlock.readHeader();
                tempBlock.loadKeys();
                tempBlock.setPrevOffset(newBlock.getOffset());
                tempBlock.write();
            }
            block.setNextOffset(newBlock.getOffset());
            IndexKey entry = new IndexKey(newBlock.get(0).getKeyBytes(), newBlock.getOffset(), this.encoding);
            // Splitting the root adds a new root with one entry per half and one more level.
            if (block.getLevel() == 1){
                INDBlock newRoot = this.newBlock(null,1);
                newRoot.add(new IndexKey(block.get(0).getKeyBytes(), block.getOffset(), this.encoding));

                newRoot.add(new IndexKey(newBlock.get(0).getKeyBytes(), newBlock.getOffset(), this.encoding));
                newBlock.write();
                newRoot.write();

                this.rootOffset = newRoot.getOffset();
                this.numLevels++;
                this.indexFile.writeHeader();
                rootBlock = null;
            }
            else{
                IndexKey currentParentKey = block.getParent().getKeyByNum(block.getOffset());
                int pos2 = block.getParent().indexOf(currentParentKey);
                // The entry for the new block goes right after this block's entry in the parent;
                // inserting it can split the parent in turn.
                insertIntoBlock(newBlock.getParent(), entry, pos2 + 1);

            }
        }

        // Written last, after its keys and links are final.
        block.write();
    }

    /**
     * Every new block takes a freshly allocated offset from the index file.
     */
    private INDBlock newBlock(INDBlock parent, int level){
        return new INDBlock(this.buffer, newBlockOffset(), this.keyLength, this.keysPerBlock,
        	    this, parent, this.numLevels, (short)level, this.encoding);
    }

    /**
     * Find the block that would contain {@code attr}
     * @param attr the Attribute to find
     * @return a INDBlock that could contain {@code attr}
     */
    INDBlock locateBlock(IndexKey attr) {
        INDBlock block = getRootBlock();

        // With one level the root is the leaf.
        if (this.numLevels <= 1) {
            // only 1 level
            return block;
        }

        // i is the level of block; the loop ends once block is at the leaf level.
        int i = 1;
        INDBlock prevBlock = block;
        while (i != this.numLevels){

            int prevKeyPos = -1;
            int j;
            // prevKeyPos ends at the last key smaller than attr.
            for (j = 0; j < block.getNumKeys(); j++){
                if (KeyComparator.compareTo(
                		block.get(j), attr) < 0){
                    prevKeyPos = j;
                }
                else{
                    break;
                }
            }

            // If every key is smaller, the search moves to the right sibling at the same level; i
            // is not advanced. The last block of a level has none, so its last entry is followed.
            if (j == block.getNumKeys()){
                INDBlock nextBlock = block.getNextBlock();
                if (nextBlock == null){
                    int recNum = block.get(block.getNumKeys() - 1).getRecordNum();
                    INDBlock newBlock = new INDBlock(this.buffer, recNum, this.keyLength, 
                    								 				this.keysPerBlock, this, block, 
                    								 				this.numLevels, (short)++i, this.encoding);
                    block = prevBlock = newBlock;
                }
                else{
                    block = nextBlock;
                }

            }
            else{
                // If no key is smaller, the previous sibling's last entry is followed, since equal
                // keys can end its subtree; the leftmost block uses its first entry.
                if (prevKeyPos == -1){
                    // if the attr key is smaller than the first block
                    // choose first block
                    if (block.getPrevOffset() == 0){
                        prevKeyPos = 0;
                    }
                    else{
                        // get last block
                        block = block.getPreviousBlock();
                        block.readHeader();
                        block.loadKeys();
                        // get record number offset
                        prevKeyPos = block.getNumKeys() - 1;
                    }
                }
                // drop down to next level
                int recordNum = block.get(prevKeyPos).getRecordNum();
                // The child gets block as parent so inserts and removals can update its entry
                // later.
                INDBlock insertBlock = new INDBlock(this.buffer, recordNum, 
                						this.keyLength, this.keysPerBlock, this, 
                						block, this.numLevels, (short)++i, this.encoding);
                block = insertBlock;
                prevBlock = insertBlock;
            }

            block.readHeader();
            block.loadKeys();
        }
        return block;
    }
}
