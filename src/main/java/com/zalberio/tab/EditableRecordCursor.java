package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.Geometry2;

import java.io.IOException;

/**
 * A cursor for operations on an Editable AbstractTable or RecordSet. This class must be disposed when
 * finished
 * 
 */
public interface EditableRecordCursor extends RecordCursor
{

   /** Deletes the current record from the table or recordset. Repeated
    * calls will cause the same record to be deleted repeatedly.
    * @throws IllegalAccessException if the buffer or underlying table cannot be modified
    * @throws IOException if an error occurs updating the table
    * @throws TABException if the table is not creatable for other reasons
    */
    void deleteRecord() throws IllegalAccessException, IOException, TABException;

   /**
    * This must be called to complete the record. values should have already been set
    * using the setColumnValue functions. Calling this method will add the record to
    * the table or Recordset. Repeated calls will cause the same record to be added
    * repeatedly.
    * @throws IllegalAccessException if the underlying table is not editable
    * @throws TABException if the table is not editable for other reasons
    * @throws IOException if an error occurs writing the table
    */
    void insertRecord() throws TABException, IOException, IllegalAccessException;

   /**
     * Set the value of a column of the current record.
     * @param name the column name
     * @param value the value
     * @throws InvalidRecordException if the value does not conform to the Column Type
     */
    void setColumnValue(String name, Attribute value) throws InvalidRecordException;

   /**
    * Sets the Geometry of the current row. This just updates the Geometry of the current
    * TableRecord - it does not commit it to the underlying table.
    * @param geom the Geometry2 to be added
    */
    void setGeometry(Geometry2 geom);

   /**
    * this method is called to complete the edit of the current record. Values should
    * have already been set using the setColumnValue(str column, att val) function.
    * Repeated calls to this method will result in the the same record being
    * updated repeatedly.
    * @throws IllegalAccessException if the buffer or underlying table cannot be modified
    * @throws IOException if an error occurs updating the table
    * @throws TABException if the table is not updateable for other reasons
    */
    void updateRecord() throws TABException, IOException, IllegalAccessException;

   /**
    * Get the autocommit state.
    * @return true if auto committing
    */
   boolean isAutoCommit();

   /**
    * set the autocommit state.
    * @param b the autoCommit state
    */
    void setAutoCommit(boolean b);

   /**
     * @return the interval when an autoCommit will occur
     */
   int getCommitInterval();

    /**
     * If autoCommit is true, this will set the commitInterval. When the total of number of
     * pending insert/update/delete operations reaches this value, a commit will be made.
     * @param i the commmitInterval (the default is 1)
     */
    void setCommitInterval(int i);

    /**
     * commits any pending updates, inserts or deletes to the underlying table
     * @return the number of committed operations
     * @throws IOException if an error occurs commiting data
     * @throws TABException if an error occurs commiting data
     * @throws IllegalAccessException if the RecordCursor is readonly
     * @throws UnsupportedOperationException if committing is not supported
     */
   int commit() throws TABException, IOException, IllegalAccessException, UnsupportedOperationException;

   /**
    * Rollback any pending updates, inserts or deletes. If this buffer is autocommit,
    * returns 0
    * @return the number of rollbacked operations
    * @throws UnsupportedOperationException if rolling back is not supported
    */
   int rollback() throws UnsupportedOperationException;
}
