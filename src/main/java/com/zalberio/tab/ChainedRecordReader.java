package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.Geometry2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for scanning a chain of RecordCursor object.
 * 
 *  
 */
public class ChainedRecordReader implements RecordCursor {
    /**
     * The constant 'table'
     */
    static final String tableName = "table";

    /**
     * Objects in the chain
     */
    private List readers = new ArrayList();

    /**
     * The current RecordCursor
     */
    private RecordCursor current = null;

    /**
     * The index into the list
     */
    private int index = -1;

    /**
     * Construct a ChainedRecordReader.
     * 
     * @throws IOException
     */
    ChainedRecordReader() throws IOException {
    }

    /**
     * Disposes every reader in the chain, including readers that nextRecord never reached.
     */
    public void dispose() throws TABException, IOException, IllegalAccessException {
        for (int i = 0; i < readers.size(); i++) {
            ((RecordCursor) readers.get(i)).dispose();
        }
    }

    /**
     * Add a reader to the chain.
     * 
     * @param reader
     *            The next reader to add
     * @throws IOException
     */
    void addReader(RecordCursor reader) throws IOException {
        // Readers with no records are dropped, so moving to the next reader in nextRecord always
        // finds a record to read.
        if (reader.hasNext()) {
            this.readers.add(reader);
        }
    }

    public Attribute getColumnValue(String name) {
        return current.getColumnValue(name);
    }

    public Geometry2 getGeometry() {
        return current.getGeometry();
    }

    /**
     * Return <code>true</code> if there are more readers in the chain.
     * 
     * @return <code>true</code> if there are more readers in the chain
     */
    private boolean hasMoreReaders() {
        return (this.index + 1) < this.readers.size();
    }

    public boolean hasNext() throws IOException {
        // A remaining reader always counts as a record, because addReader only keeps readers that
        // had one.
        if (((this.current != null) && this.current.hasNext()) || hasMoreReaders()) {
            return true;
        } else {
            return false;
        }
    }

    public void nextRecord() throws IOException, TABException, IllegalAccessException {
        if (hasNext()) {
            // index starts at -1, so the first call moves to reader 0. Later calls move on only
            // once the current reader is exhausted.
            if ((this.current == null) || !this.current.hasNext()) {
                this.index++;
                this.current = (RecordCursor) this.readers.get(this.index);
            }
            this.current.nextRecord();
        } else {
            throw new InvalidRecordException();
        }
    }

    /**
     * current stays null until the first nextRecord, so this and the other getters throw
     * NullPointerException before then.
     */
    public int getRowId() {
        return this.current.getRowId();
    }
}
