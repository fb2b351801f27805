package com.zalberio.tab;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.util.List;

/**
 * A class for sequential reading of records from a MapInfoTable.
 * 
 */
public class GeometryListReader extends BufferedRecordWriter {
    /**
     * List of Geometry objects
     */
    private List geometries = null;

    /**
     * The area of interest
     */
    private DoubleRect bounds;

    /**
     * Construct a GeometryListReader.
     * 
     * @param table
     *            Attach to this MapInfoTable
     * @param geometries
     *            List of AbstractGeometry objects
     * @param bounds
     *            the area of interest
     * @throws IOException
     */
    public GeometryListReader(MapInfoTable table, List geometries, DoubleRect bounds)
            throws IOException {
        super.attachTable(table);
        this.geometries = geometries;
        this.bounds = bounds;
    }

    public boolean hasNext() {
        // rowId and nextRowId are 1-based positions in the geometry list, not table row ids.
        // Position n reads list element n - 1.
        if (this.rowId < this.geometries.size()) {
            AbstractGeometry geom = null;
            this.nextRowId = this.rowId;
            do {
                this.nextRowId++;
                geom = (AbstractGeometry) this.geometries.get(this.nextRowId - 1);
            } while (geom.isDeleted() && (this.nextRowId < this.geometries.size()));
            // final record is deleted
            return ((this.nextRowId <= this.geometries.size()) && !geom.isDeleted());
        }
        // already read the final record
        return false;
    }

    public void nextRecord() throws IOException, TABException, IllegalAccessException,
            InvalidRecordException {
        // Throws only when no look-ahead is pending and no live geometry remains.
        if ((this.rowId == this.nextRowId) && !hasNext()) {
            throw new InvalidRecordException(this.nextRowId, this.geometries.size());
        }
        // hasNext() was called
        this.rowId = this.nextRowId;

        // update the record
        AbstractGeometry geom = (AbstractGeometry) this.geometries.get(this.rowId - 1);
        // Clearing first keeps values of the previous record from carrying over.
        super.record.clear();
        super.record.setGeometry(geom);
        super.record.setRowId(geom.getRowId());
        // The geometry comes from the list, but the attributes are read from the table at that
        // geometry's own row id.
        super.table.getAttributeRecord(geom.getRowId(), super.record);
    }
}
