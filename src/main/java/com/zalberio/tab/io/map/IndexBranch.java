package com.zalberio.tab.io.map;

import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in the R-Tree, which contains a list of entries.
 */
class IndexBranch extends MapBlock
    implements GeometryNode {

    /** The header size. */
    private final static int headerSize = 2;
    
    /** The maximum entries. */
    private final static int maxEntries = 25;
    
    /** The minimum entries. */
    private final static int minEntries = 12;

    /** The corrupt index message. */
    private final static String corruptIndexMessage =
        "Unexpected error: corrupt index encountered.";

    /** The mbr. */
    private IntRect mbr = null;
    
    /** The num entries. */
    private short numEntries = 0;

    /** The entries. */
    ArrayList entries = null;
    
    /** The parent. */
    private IndexBranch parent = null;

    /** The current entry. */
    private Entry currentEntry = null;
    
    /** The current child. */
    private GeometryNode currentChild = null;

    /**
     * Instantiates a new index branch.
     *
     * @param buffer buffer for r-tree
     * @param mapFile the map file block
     * @param offset the starting offset
     */
    IndexBranch(MIByteBuffer buffer, MapFile mapFile, int offset) {
        // With no parent, this node is treated as the root: a split creates a new root above it,
        // and condense may replace it with its only child.
        super(buffer, mapFile, offset);
    }

    /**
     * Instantiates a new index branch.
     *
     * @param buffer buffer for r-tree
     * @param mapFile the map file block
     * @param offset the starting offset
     * @param parent the parent node in r-tree
     */
    private IndexBranch(MIByteBuffer buffer, MapFile mapFile, int offset, IndexBranch parent) {
        super(buffer, mapFile, offset);
        this.parent = parent;
    }

    /**
     * Gets the rects.
     *
     * @return the rects
     */
    IntRect[] getRects() {
        // Requires readBody to have run, since entries is null until then.
        IntRect rects[] = new IntRect[numEntries];

        for (int i = 0; i < numEntries; i++)
            rects[i] = ((Entry) entries.get(i)).getRect();

        return rects;
    }

    /**
     * Gets the child.
     *
     * @param n the n
     * @return the child
     */
    GeometryNode getChild(int n) {
        // Moves the shared buffer to the child's offset so that createBlock reads the block stored
        // there.
        int offset = ((Entry) entries.get(n)).getChildOffset();
        getBuffer().position(offset);
        return (GeometryNode) MapBlock.createBlock(getBuffer(), getMAPFile());
    }

    /**
     * Gets the child count.
     *
     * @return the child count
     */
    public int getChildCount() {
        return entries.size();
    }

    /**
     * Read header.
     */
    protected void readHeader() {
        // Stored as a 2-byte entry count followed by 20-byte entries; at maxEntries that is 2 + 25
        // × 20 = 502 bytes.
        numEntries = getBuffer().getShort();
    }

    /**
     * Write header.
     */
    protected void writeHeader() {
        getBuffer().putShort(numEntries);
    }

    /**
     * Gets the header size.
     *
     * @return the header size
     */
    protected int getHeaderSize() {
        return headerSize;
    }

    /**
     * Read body.
     */
    protected void readBody() {
        // Entries are read only once. Later readBlock calls keep the in-memory list, so changes
        // not yet written survive.
        if (entries == null) {
            entries = new ArrayList();

            MIByteBuffer mb = getBuffer();
            Entry e;

            for (int i = 0; i < numEntries; i++) {
                e = new Entry();
                e.readEntry(mb);
                entries.add(e);
            }
        }
    }

    /**
     * Write body.
     */
    protected void writeBody() {
        // Writes numEntries entries, which must not exceed entries.size().
        if (entries != null && entries.size() > 0) {
            MIByteBuffer mb = getBuffer();

            for (int i = 0; i < numEntries; i++)
                ((Entry) entries.get(i)).writeEntry(mb);
        }
    }

    /**
     * Gets the mBR.
     *
     * @return the mBR
     */
    public IntRect getMBR() {
        // Cached. Every change to the entries sets mbr to null so that it is rebuilt.
        if (mbr == null) {
            mbr = new IntRect();
            mbr.initBounds();

            Entry e;

            for (int i = 0; i < numEntries; i++) {
                e = (Entry) entries.get(i);

                mbr.merge(e.getRect());
            }
        }

        return mbr;
    }

    /**
     * Loads the index block referenced by the given entry.
     *
     * @param e the entry
     * @return the loaded child block
     */
    private IndexBranch loadChild(Entry e) {
        IndexBranch child =
            new IndexBranch(getBuffer(), getMAPFile(), e.getChildOffset(), this);
        child.readBlock();

        return child;
    }

    /**
     * Predicate Search
     *
     * @param r the r
     * @param filter the filter
     * @param result the result
     */
    public void search(IntRect r, SpatialFilter filter, List result) {
        Entry e;

        for (int i = 0; i < numEntries; i++) {
            e = (Entry) entries.get(i);

            if (filter.test(r, e.getRect())) {
                int offset = e.getChildOffset();
                final MIByteBuffer mb = getBuffer();
                mb.position(offset);

                // The child type is peeked at the child's offset: 1 is an index block, 2 a
                // geometry block, and anything else is treated as corruption.
                switch (MapBlock.peekBlockType(mb)) {
                    case TYPE_INDEX: // index block
                        currentChild =
                            new IndexBranch(mb, getMAPFile(), offset, this);
                        break;
                    case TYPE_GEOMETRY: // geometry block
                        currentChild =
                            new GeometryBlock(mb, getMAPFile(), offset, this);
                        break;
                    default:
                        throw new TABRuntimeException(corruptIndexMessage);

                }

                // currentEntry and currentChild record the path taken, which condense and split
                // rely on later.
                currentEntry = e;
                currentChild.readBlock();

                // An entry lying wholly inside the query box has its whole subtree collected
                // without further tests. Under WITHIN, each subtree is still searched with the
                // filter.
                if (filter != SpatialFilter.WITHIN
                    && r.contains(e.getRect()))
                    currentChild.getLeafGeometries(result);
                else
                    currentChild.search(r, filter, result);
            }
        }
    }

    /**
     * Selects information on all blocks of leaf geometries.
     */
    public void getLeafGeometries(List result) {
        Entry e;
        for (int i = 0; i < numEntries; i++) {
            e = (Entry) entries.get(i);
            int offset = e.getChildOffset();
            MIByteBuffer mb = getBuffer();

            mb.position(offset);

            switch (MapBlock.peekBlockType(mb)) {
                case TYPE_INDEX: // index block
                    currentChild =
                        new IndexBranch(mb, getMAPFile(), offset, this);
                    break;
                case TYPE_GEOMETRY: // geometry block
                    currentChild =
                        new GeometryBlock(mb, getMAPFile(), offset, this);
                    break;
                default:
                    throw new TABRuntimeException(corruptIndexMessage);

            }

            currentEntry = e;
            currentChild.readBlock();
            currentChild.getLeafGeometries(result);
        }
    }

    /**
     * Delete the specified object
     *
     * @param startOffset the offset of the geometry
     * @param geom the geom
     *
     * @return true, if delete
     */
    public boolean delete(int startOffset, AbstractGeometry geom) {
        Entry e;

        final MIByteBuffer mb = getBuffer();

        for (int i = 0; i < numEntries; i++) {
            e = (Entry) entries.get(i);

            // Descends into each entry whose box contains the geometry's bounds, and stops at the
            // first child that deletes it.
            if (geom.getInternalBounds().within(e.getRect())) {
                int offset = e.getChildOffset();
                mb.position(offset);

                switch (MapBlock.peekBlockType(mb)) {
                    case TYPE_INDEX: // index block
                        currentChild =
                            new IndexBranch(mb, getMAPFile(), offset, this);
                        break;
                    case TYPE_GEOMETRY: // geometry block
                        currentChild =
                            new GeometryBlock(mb, getMAPFile(), offset, this);
                        break;
                    // A child of type 4 or of an unknown type ends the whole search with false,
                    // leaving later entries unchecked.
                    case TYPE_UNUSED:
                        return false;
                    default:
                        return false;
                }

                currentEntry = e;
                currentChild.readBlock();

                boolean deleted = currentChild.delete(startOffset, geom);

                if (deleted)
                    return deleted;
            }
        }

        return false;
    }

    /**
     * Condense tree.
     *
     * @param leaves array list of leaf nodes marked for re-insert
     */
    protected void condense(ArrayList leaves) {
        // Called on the parent of a child that is empty or underfull; currentEntry, set while
        // descending, names the child to drop. The child's block is freed and any leaf entries in
        // leaves are re-inserted here.
        TabLogger.getLog().debug("Deleting a child block...");

        entries.remove(currentEntry);

        numEntries--;
        mbr = null;
        // currentEntry still holds the child's offset after it has been removed from the list.
        getMAPFile().deleteBlock(currentEntry.getChildOffset());

        if (leaves != null)
            for (int i = 0; i < leaves.size(); i++) {
                insertEntry((Entry) leaves.get(i));
            }

        if (leaves != null) {
            // After re-insertion only this block is written, and the cascade stops here.
            writeBlock();
        }
        else if (numEntries < minEntries && this.parent != null) {
            // An underfull non-root node hands all its leaf entries to its parent, which removes
            // this node and re-inserts them.
            ArrayList underfullLeaves = new ArrayList();
            collectLeaves(underfullLeaves);

            if (underfullLeaves.size() > 0)
                parent.condense(underfullLeaves);
        }
        else if (this.parent == null && numEntries < 2) {
            // A root left with one entry is replaced by its only child, the tree loses a level,
            // and the old root block is freed.
            int offset = ((Entry) entries.get(0)).getChildOffset();
            getMAPFile().setFirstBlockOffset(offset);
            getMAPFile().decrementLevels();
            getMAPFile().deleteBlock(getBlockOffset());
        }
        else {
            // A node that keeps enough entries stays, without the dropped child's entry.
            writeBlock();
        }
    }

    /**
     * Collects all leaf nodes in an array.
     *
     * @param leaves the list the leaf entries are added to
     */
    private void collectLeaves(ArrayList leaves) {
        IndexBranch child;

        Entry e = (Entry) entries.get(0);

        final MIByteBuffer mb = getBuffer();

        mb.position(e.getChildOffset());

        // The type is peeked from the first child only and is assumed to hold for all siblings,
        // since they share a level.
        short type = MapBlock.peekBlockType(mb);

        for (int i = 0; i < numEntries; i++) {
            e = (Entry) entries.get(i);

            switch (type) {
                case TYPE_INDEX: // index block
                    child = loadChild(e);
                    child.collectLeaves(leaves);

                    break;
                case TYPE_GEOMETRY: // geometry block
                    // The entry pointing at a geometry block is collected, not the geometries
                    // inside it.
                    leaves.add(e);

                    break;
                default:
                    throw new TABRuntimeException(corruptIndexMessage);

            }
        }
    }

    /**
     * Walks tree to target insert level and inserts entry.
     *
     * @param e the e
     */
    private void insertEntry(Entry e) {

        // Re-inserts an entry pointing to a geometry block at the level whose children are
        // geometry blocks.
        final MIByteBuffer mb = getBuffer();
        mb.position(((Entry) entries.get(0)).getChildOffset());

        // children are geometry blocks
        if (MapBlock.peekBlockType(mb) == TYPE_GEOMETRY) {
            entries.add(e);
            numEntries++;
            mbr = null;

            // Growing past 25 entries triggers a split, and split writes both halves.
            if (numEntries > maxEntries)
                this.split();
            else
                writeBlock();
        }
        else {
            // Picks the child needing the least enlargement. A chosen child with no entries is
            // dropped from this node, and the choice is repeated while more than one entry
            // remains.
            do {
                int index = 0;
                Entry other = (Entry) entries.get(0);
                long minEnlargement = enlargement(e.getRect(), other.getRect());
                long tstEnlargement = 0;

                for (int i = 1; i < numEntries && i < entries.size(); i++) {
                    other = (Entry) entries.get(i);
                    tstEnlargement = enlargement(e.getRect(), other.getRect());

                    if (tstEnlargement < minEnlargement) {
                        index = i;
                        minEnlargement = tstEnlargement;
                    }
                }

                currentEntry = (Entry) entries.get(index);

                currentChild =
                    new IndexBranch(mb, getMAPFile(), currentEntry
                        .getChildOffset(), this);
                currentChild.readBlock();

                if (currentChild.getChildCount() <= 0) {
                    entries.remove(index);
                    numEntries--;
                }
            }
            while (currentChild.getChildCount() <= 0 && entries.size() > 1);

            ((IndexBranch) currentChild).insertEntry(e);
            // The chosen entry takes the child's new bounds before this block is written, so the
            // change climbs to the root one level at a time.
            currentEntry.getRect().set(currentChild.getMBR());
            writeBlock();
        }
    }

    /**
     * Adds the entry.
     *
     * @param rect the rect
     * @param offset the offset
     */
    void addEntry(IntRect rect, int offset) {
        // Does not write this block unless a split occurs; callers write it afterwards.
        Entry e = new Entry();
        e.setEntry(rect, offset);
        entries.add(e);
        numEntries++;
        mbr = null;

        if (numEntries > maxEntries)
            split();
    }

    /**
     * Add geometry to spatial index.
     *
     * @param g the g
     */
    public void add(AbstractGeometry g) {
        Entry e;
        // Requires at least one entry. Picks the entry whose box grows least to cover the
        // geometry; on a tie the earliest entry wins.
        Entry minEntry = (Entry) entries.get(0);
        long minEnlargement = enlargement(minEntry.getRect(), g.getInternalBounds());
        long tstEnlargement = 0;
        int index = 0;

        for (int i = 1; i < numEntries; i++) {
            e = (Entry) entries.get(i);
            tstEnlargement = enlargement(e.getRect(), g.getInternalBounds());

            if (tstEnlargement < minEnlargement) {
                index = i;
                minEnlargement = tstEnlargement;
            }
        }

        currentEntry = (Entry) entries.get(index);

        MIByteBuffer mb = getBuffer();
        mb.position(currentEntry.getChildOffset());

        final short type = MapBlock.peekBlockType(mb);
        
        switch (type) {
            case TYPE_INDEX: // index block
                currentChild =
                    new IndexBranch(mb, getMAPFile(), currentEntry
                        .getChildOffset(), this);
                break;
            case TYPE_GEOMETRY: // geometry block
                currentChild =
                    new GeometryBlock(mb, getMAPFile(), currentEntry
                        .getChildOffset(), this);
                break;
            default:
                throw new TABRuntimeException(corruptIndexMessage + " Position=" + currentEntry.getChildOffset() + ": " + type);
        }

        currentChild.readBlock();
        currentChild.add(g);

        // Refreshes the entry's bounds after the child's add, then writes. Repeated on the way
        // back up, this keeps every ancestor's bounds covering the new geometry.
        currentEntry.getRect().set(currentChild.getMBR());
        writeBlock();
    }

    /**
     * Splits index block.
     */
    public void split() {
        // This block keeps the first group at its own offset; the second group goes to a new
        // sibling at an unused offset.
        TabLogger.getLog().debug("Splitting index block...");

        IntRect mbr1 = new IntRect();
        IntRect mbr2 = new IntRect();

        ArrayList g1 = new ArrayList();
        ArrayList g2 = new ArrayList();

        distributeEntries(g1, mbr1, g2, mbr2);

        entries = g1;

        numEntries = (short) g1.size();
        writeBlock();

        int sibOffset = getMAPFile().getUnusedOffset();

        IndexBranch sib =
            new IndexBranch(getBuffer(), getMAPFile(), sibOffset, this.parent);
        sib.entries = g2;
        sib.numEntries = (short) g2.size();
        sib.writeBlock();

        if (parent != null) {
            // parent.currentEntry points at this block from the descent. It takes the first
            // group's bounds, and the sibling is added beside it, which may split the parent in
            // turn.
            this.parent.currentEntry.setRect(mbr1);
            this.parent.addEntry(mbr2, sibOffset);
        }
        else {
            TabLogger.getLog().debug(
                "Splitting root node from index block...");
            // A root split adds a level: a new root holding both halves becomes the first block.
            getMAPFile().incrementLevels();

            int rootOffset = getMAPFile().getUnusedOffset();

            IndexBranch newRoot =
                new IndexBranch(getBuffer(), getMAPFile(), rootOffset);
            newRoot.entries = new ArrayList();
            newRoot.addEntry(mbr1, getBlockOffset());
            newRoot.addEntry(mbr2, sib.getBlockOffset());

            getMAPFile().setFirstBlockOffset(rootOffset);

            newRoot.writeBlock();
        }
    }

    /**
     * Distribute entries.
     *
     * @param g1 g1
     * @param mbr1 the mbr1
     * @param g2 g2
     * @param mbr2 the mbr2
     */
    private void distributeEntries(ArrayList g1,
                                   IntRect mbr1,
                                   ArrayList g2,
                                   IntRect mbr2) {
        Entry e1, e2;

        Entry seed1 = null;
        Entry seed2 = null;
        int seedIndex1 = 0;
        int seedIndex2 = 0;

        // Starting at Long.MIN_VALUE makes the first pair the seeds even when overlapping boxes
        // give a negative dead area. Needs at least two entries; an overflowing block has 26.
        long waste = Long.MIN_VALUE;

        IntRect union = new IntRect();

        for (int i = 0; i < entries.size() - 1; i++) {
            e1 = (Entry) entries.get(i);

            for (int j = i + 1; j < entries.size(); j++) {
                e2 = (Entry) entries.get(j);
                union.set(e1.getRect());
                union.merge(e2.getRect());

                // Dead area is the area of the union minus the area of both boxes. The pair
                // wasting the most area is split apart.
                long dead = union.area() - e1.getRect().area()
                    - e2.getRect().area();

                if (dead > waste) {
                    seed1 = e1;
                    seed2 = e2;
                    seedIndex1 = i;
                    seedIndex2 = j;
                    waste = dead;
                }
            }
        }

        g1.add(seed1);
        g2.add(seed2);

        mbr1.initBounds();
        mbr2.initBounds();
        mbr1.merge(seed1.getRect());
        mbr2.merge(seed2.getRect());

        for (int i = 0; i < entries.size(); i++) {
            if (i != seedIndex1 && i != seedIndex2) {
                e1 = (Entry) entries.get(i);

                // Once a group holds minEntries + 1 = 13 entries, the rest go to the other group.
                // With 26 entries, the other group then also ends at 13.
                if (g1.size() == (minEntries + 1)) {
                    g2.add(e1);
                    mbr2.merge(e1.getRect());
                }
                else if (g2.size() == (minEntries + 1)) {
                    g1.add(e1);
                    mbr1.merge(e1.getRect());
                }
                else {
                    long inc1 = enlargement(mbr1, e1.getRect());
                    long inc2 = enlargement(mbr2, e1.getRect());

                    if (inc1 < inc2) {
                        g1.add(e1);
                        mbr1.merge(e1.getRect());
                    }
                    else if (inc1 > inc2) {
                        g2.add(e1);
                        mbr2.merge(e1.getRect());
                    }
                    else {
                        // On equal enlargement the entry goes to the group with the smaller box;
                        // if the areas are also equal it goes to the second group.
                        if (mbr1.area() < mbr2.area()) {
                            g1.add(e1);
                            mbr1.merge(e1.getRect());
                        }
                        else {
                            g2.add(e1);
                            mbr2.merge(e1.getRect());
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates ranking for box enlargements.
     *
     * @param boxA box a
     * @param boxB box b
     *
     * @return Difference in area after adding box B
     */
    private static long enlargement(final IntRect boxA, final IntRect boxB) {
        IntRect clone = new IntRect(boxA);
        clone.merge(boxB);

        return clone.area() - boxA.area();
    }

    /**
     * Entry for the index block
     */
    class Entry {

        /** The entry size in bytes. */
        private final static int ENTRY_SIZE = 20;

        /** The mbr. */
        private IntRect mbr = new IntRect();
        
        /** The child offset. */
        private int childOffset = 0;

        /**
         * Read entry.
         *
         * @param buff the buff
         */
        void readEntry(MIByteBuffer buff) {
            // An entry is 20 bytes: minx, miny, maxx, maxy, then the child offset. writeEntry must
            // keep the same order.
            int minx = buff.getInt();
            int miny = buff.getInt();
            int maxx = buff.getInt();
            int maxy = buff.getInt();

            mbr.set(minx, miny, maxx, maxy);

            childOffset = buff.getInt();
        }

        /**
         * Write entry.
         *
         * @param buff the buff
         */
        void writeEntry(MIByteBuffer buff) {
            buff.putInt(mbr.xmin);
            buff.putInt(mbr.ymin);
            buff.putInt(mbr.xmax);
            buff.putInt(mbr.ymax);
            buff.putInt(childOffset);
        }

        /**
         * Sets the entry.
         *
         * @param rect the rect
         * @param offset the offset
         */
        void setEntry(IntRect rect, int offset) {
            mbr.set(rect);
            childOffset = offset;
        }

        /**
         * Gets the rect.
         *
         * @return the rect
         */
        IntRect getRect() {
            return mbr;
        }

        /**
         * Sets the rect.
         *
         * @param box the box
         */
        void setRect(IntRect box) {
            mbr.set(box);
        }

        /**
         * Gets the child offset.
         *
         * @return the child offset
         */
        int getChildOffset() {
            return childOffset;
        }

        /**
         * Sets the child offset.
         *
         * @param offset the offset
         */
        void setChildOffset(int offset) {
            childOffset = offset;
        }
    }
}
