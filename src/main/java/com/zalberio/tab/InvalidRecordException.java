package com.zalberio.tab;

import com.zalberio.dp.Attribute;

/**
 * Exception thrown if a record is invalid - usually if a value doesnt match the
 * column definition
 */
public class InvalidRecordException extends TABException
{
   /**
    * Create an InvalidRecordException
    * @param rowId the row Id of the invalid record
    * @param rowCount the size of the table
    */
   InvalidRecordException(int rowId, int rowCount
   )
   {
      // Message reports the row position reached and the table size, e.g. "(5 of 5)".
      super("No records remaining in RecordSet ("+rowId+" of "+rowCount+").");
   }

   InvalidRecordException(String name, Attribute a, String reason)
   {
      super("The value "+a+" for the "+name+" column is invalid: "+reason);
   }

   /**
    * Reports an exhausted record set without any row numbers.
    */
   InvalidRecordException()
   {
      super("No records remaining in RecordSet.");
   }

}
