package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.Geometry2;

import java.io.IOException;

/**
 * A cursor for fetching the next record in an AbstractTable or RecordSet.
 * 
 */
public interface RecordCursor
{
   /**
    * Returns an Object which represents the value of a column. Returns null if there
    * are no more records
    */
   Attribute getColumnValue(String columnName);

   /**
    * return the Geometry for the current row. Returns null if there are no more records
    * @return Geometry2 of the row, or null if there is no Geometry
    */
   Geometry2 getGeometry();

   /**
     * @return true if there is a next record available
     */
   boolean hasNext() throws IOException;

   /**
    * Update the current record.
    * @throws IOException if the reading of the next record fails.
    * @throws InvalidRecordException if the next record read is invalid
    * @throws IllegalAccessException if the RecordBuffer cannot be used since it is disposed
    * @throws TABException any other error
    */
    void nextRecord() throws IOException, TABException, IllegalAccessException, InvalidRecordException;

    /**
     * get the rowId of the current record in the cursor
     * @return an integer referencing the record i.e. so Geometry can be associated with records
     */
    int getRowId();

    /**
     * This may be called on completion of all operations on Records. If there are
     * pending uncommited updates, then these are commited immediately.
     * @throws IOException if an error occurs committing data
     * @throws TABException if an error occurs committing data
     * @throws IllegalAccessException if the RecordCursor file is readonly
     */
   void dispose() throws TABException, IOException, IllegalAccessException;
}
