package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.Geometry2;
import com.zalberio.util.Verify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffer that is used as an intermediary between a RecordCursor and an MapInfoTable. This
 * class is not thread safe.
 *
 * The Geometry added to this RecordBuffer is cloned if necessary. When a record is updated,
 * the ROWID value of its Geometry is set to that of the record.
 * 
 * 
 */
public abstract class BufferedRecordWriter implements RecordCursor, EditableRecordCursor
{
   /** the underlying table that records are being written to */
   protected MapInfoTable table = null;

    /** the record representing the current row, */
   protected TableRecord record = null;

   /** the current row id */
   protected int rowId = 0;

   protected int nextRowId = 0;

   /**
    * attaches the specified read-write table and creates a new empty TableRecord
    * @param table the table to attach
    */
   protected void attachTable(MapInfoTable table) throws IOException
   {
      this.table = table;
      try
      {
         // The constructor may only throw IOException, so the checked TABException is wrapped
         // unchecked.
         this.record = new TableRecord(this.table.getMetaData());
      }
      catch (TABException e1)
      {
         throw new RuntimeException(e1);
      }
   }

    /**
     * get the rowId of the current record in the cursor
     * @return an integer referencing the record i.e. so Geometry can be associated with records
     */
    public int getRowId() {
        // Reads the current record's row id, not the rowId field.
        return record.getRowId();
    }

   /**
    * if autocommit, run a final commit and release resources
    */
   public void dispose() throws IOException, TABException, IllegalAccessException
   {
      // Without autocommit, pending operations are dropped by the clears below, not written.
      if (isAutoCommit())
      {
         commitPending();
      }
      insertedRecords.clear();
      updatedRecords.clear();
      deletedRecords.clear();
      // Any later call that reaches the table fails on this null.
      table = null;
    }

    /** This must be called to complete the record. values should have already been set
    * using the setColumnValue functions. Calling this method will add the record to
    * the table or Recordset. Repeated calls will cause the same record to be added
    * repeatedly.
    */
    public void insertRecord() throws IllegalAccessException, IOException, TABException {
      // Only autocommit with interval 1 writes straight through; every other setting buffers the
      // record itself.
      if (!isAutoCommit() || commitInterval!=1)
      {
         insertedRecords.add(record);
         // After buffering, checkCommitInterval swaps in a fresh record so later edits cannot
         // alter the queued one.
         checkCommitInterval();
      }
      else
      {
         table.addRecord(record);
      }
    }

    /** Deletes the current record from the table or recordset. Repeated
    * calls will cause the same record to be deleted repeatedly.
    */
    public void deleteRecord() throws IllegalAccessException, IOException, TABException {
        if (!isAutoCommit() || commitInterval!=1)
        {
           deletedRecords.add(record);
           checkCommitInterval();
        }
        else
        {
           table.deleteRecord(record.getRowId(), record);
        }
    }

    /** this method is called to complete the edit of the current record. Values should
     * have already been set using the setColumnValue(str column, att val) function.
     * Repeated calls to this method will result in the the same record being
     * updated repeatedly.
     */
    public void updateRecord() throws IllegalAccessException, IOException, TABException {
        // adjust the rowId of the Geometry being updated (if it exists): necessary since the
        // user is unaware of rowId of the current record.
       if (record.getGeometry() != null)
       {
          record.getGeometry().setRowId(record.getRowId());
       }

       // buffer the record unless every operation is committed directly

       if (!isAutoCommit() || commitInterval!=1)
       {
          updatedRecords.add(record);
          checkCommitInterval();
       }
       else
       {
          table.updateRecord(record.getRowId(), record);
       }
    }

   private void checkCommitInterval() throws IOException, TABException, IllegalAccessException {
      // The interval is the divisor below and must be above 0.
      Verify.greaterThan(commitInterval, 0, "commit interval");
      // Trigger reaches 1 once pending equals the interval, e.g. 10 pending at interval 10.
      double trigger = (1.0*pendingCount())/commitInterval;
      // Without autocommit this never commits; the lists grow until commit() is called.
      if (isAutoCommit() && trigger >= 1)
      {
         // The record is kept after a commit because every queued reference has been written.
         commitPending();
      }
      else
      {
         // the record may still be needed..
         record = new TableRecord(table.getMetaData());
      }
   }

   /**
    * reads the table record at the specified rowId into this cursor's
    * TableRecord
    */
   protected void flushRecord() throws IOException
   {
      // Clearing first stops values from the previous row carrying over.
      record.clear();
      record.setRowId(rowId);
      table.getRecord(rowId, record);
   }

   /**
     * Set the value of a column. This just sets the value of the column within the
     * current Record - it does not commit it to the underlying table.
     * @param name the column name
     * @param value the value
     * @throws InvalidRecordException if the value does not conform to the Column Type
     */
    public void setColumnValue(String name, Attribute value) throws InvalidRecordException
    {
      record.setColumnValue(name, value);
    }

   /**
    * Fetches a column value given the column name of the attribute required.
    * @param name the column name
    */
   public Attribute getColumnValue(String name)
   {
        return record.getColumnValue(name);
    }

   /**
    * Sets the Geometry of the current row. This just updates the Geometry of the current
    * TableRecord - it does not commit it to the underlying table.
    * A Geometry with a positive offset is cloned before it is set.
    * @param geom the Geometry2 to be added
    */
    public void setGeometry(Geometry2 geom)
    {
       // Throws ClassCastException for any Geometry2 that is not an AbstractGeometry.
       AbstractGeometry g = (AbstractGeometry)geom;
       // A clone keeps later changes, such as setRowId in updateRecord, off the caller's geometry;
       // null or offset 0 is set as given.
       if ((g != null) && (g.getOffset() > 0))
       {
          g = (AbstractGeometry)g.clone();
       }
        record.setGeometry(g);
    }

   /**
    * return the Geometry for the current row
    * @return Geometry2 of the row, or null if there is no Geometry
    */
   public Geometry2 getGeometry()
   {
      return record.getGeometry();
    }

   private boolean autoCommit = true;

   /**
     * @return true if this implementation autocommits updates/inserts/deletes
     */
   public boolean isAutoCommit()
   {
      return autoCommit;
   }

   /**
    * set the autocommit state.
    */
    public void setAutoCommit(boolean autoCommit)
    {
      this.autoCommit = autoCommit;
   }

   /**
    * With autoCommit true by default, this writes each operation immediately.
    */
   private int commitInterval = 1;

   /**
     * @return the interval when an autoCommit will occur
     */
   public int getCommitInterval()
   {
      return commitInterval;
    }

    /**
     * If autoCommit is true, this will set the commitInterval. When the total of number of
     * pending insert/update/delete operations reaches this value, a commit will be made.
     * @param commitInterval the commmitInterval (the default is 1)
     */
    public void setCommitInterval(int commitInterval)
    {
      // Not checked here; a value below 1 fails only at the next buffered operation.
      this.commitInterval = commitInterval;
    }

   private List updatedRecords = new ArrayList();
   private List insertedRecords = new ArrayList();
   private List deletedRecords = new ArrayList();

   private int pendingCount()
   {
      return insertedRecords.size() + updatedRecords.size() + deletedRecords.size();
   }

    /**
     * commits any pending updates, inserts or deletes to the underlying table
     * @return the number of committed operations
     */
   public int commit() throws TABException, IOException, IllegalAccessException
   {
      return commitPending();
    }

   private int commitPending() throws TABException, IOException, IllegalAccessException
   {
      // Counted before the lists are cleared, so this is the number sent.
      int count = pendingCount();
      if (count > 0)
      {
         // Inserts go first, then updates, then deletes; each list is cleared only after its call
         // returns, so a failure leaves later lists pending.
         table.addRecords(insertedRecords);
         insertedRecords.clear();
         table.updateRecords(updatedRecords);
         updatedRecords.clear();
         table.deleteRecords(deletedRecords);
         deletedRecords.clear();
      }
      return count;
   }

   /**
    * Rollback any pending updates, inserts or deletes. If this buffer is autocommit,
    * returns 0
    * @return the number of rollbacked operations
    */
   public int rollback()
   {
      // Under autocommit, any operations buffered by an interval above 1 stay queued.
      if (!isAutoCommit())
      {
         int count = pendingCount();

         insertedRecords.clear();
         updatedRecords.clear();
         deletedRecords.clear();
         return count;
      }
      else
      {
         return 0;
      }
   }
}
