package com.zalberio.tab;

import java.io.IOException;

/**
 * A class for sequential reading of records from a MapInfoTable.
 * 
 */
public class RowScanReader extends BufferedRecordWriter {
    /**
     * Spare TableRecord
     */
    private TableRecord spareRecord = null;

    /**
     * Whether whole records are read from the attached MapInfoTable rather
     * than only the attribute records
     */
    private boolean wholeRecords = true;

    /**
     * Construct a RowScanReader.
     * 
     * @param table
     *            Attach to this MapInfoTable
     * @param wholeRecords
     *            <code>true</code> to read whole records, <code>false</code>
     *            to read only the attribute records
     * @exception IOException
     *                if an I/O error occurs
     * @exception TABException
     *                if a TAB error occurs
     */
    public RowScanReader(MapInfoTable table, boolean wholeRecords) throws IOException, TABException {
        super.attachTable(table);
        this.spareRecord = new TableRecord(table.getMetaData());
        this.wholeRecords = wholeRecords;
    }

    public boolean hasNext() throws IOException {
        // Row ids are 1-based, so rowId equal to the record count means the last row has been
        // read.
        if (this.rowId < super.table.getRecordCount()) {
            // Looks ahead from rowId without moving it. The found row id goes in nextRowId and its
            // contents go in spareRecord. Each call starts again from rowId and re-reads the rows.
            this.nextRowId = this.rowId;
            do {
                this.nextRowId++;
                this.spareRecord.clear();
                this.spareRecord.setRowId(this.nextRowId);
                if (this.wholeRecords)
                    super.table.getRecord(this.nextRowId, this.spareRecord);
                else
                    super.table.getAttributeRecord(this.nextRowId, this.spareRecord);
            } while (this.spareRecord.isDeleted() && (this.nextRowId < super.table
                    .getRecordCount()));
            // final record is deleted
            return ((this.nextRowId <= super.table.getRecordCount()) && !this.spareRecord
                    .isDeleted());
        }

        // already read the final record
        return false;
    }

    public void nextRecord() throws IOException, TABException, IllegalAccessException,
            InvalidRecordException {
        // A nextRowId different from rowId means hasNext has already loaded spareRecord. Otherwise
        // the look-ahead is done now.
        if ((this.nextRowId != this.rowId) || hasNext()) {
            // hasNext() was called
            this.rowId = this.nextRowId;

            // update the record
            TableRecord tmp = super.record;
            // Swapping the two buffers reuses the old current record as the next spare, so no
            // TableRecord is allocated per row.
            super.record = this.spareRecord;
            this.spareRecord = tmp;
        } else {
            throw new InvalidRecordException(this.nextRowId, super.table.getRecordCount());
        }
    }
}
