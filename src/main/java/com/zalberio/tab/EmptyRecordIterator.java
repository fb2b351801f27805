/*
 * Record cursor over a table that never yields a record: hasNext is always false and nextRecord
 * always throws.
 */
package com.zalberio.tab;

import java.io.IOException;

/**
 * An empty RecordCursor. Very simple class.
 */
public class EmptyRecordIterator extends BufferedRecordWriter
{

  /**
   * constructor
   */
  public EmptyRecordIterator(final MapInfoTable table) throws IOException
  {
    // Binds the table so inherited accessors have one to refer to.
    super.attachTable(table);
  }

  /**
   * return false
   */
  public boolean hasNext() throws IOException
  {
    return false;
  }

  public void nextRecord() throws IOException,
      TABException,
      IllegalAccessException,
      InvalidRecordException
  {
    throw new InvalidRecordException(0,0);
  }

}
