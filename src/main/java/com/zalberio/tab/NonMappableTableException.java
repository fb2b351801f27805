package com.zalberio.tab;

import java.io.File;

/**
 * Thrown when a spatial search is made on a table that has no .MAP part.
 */
public class NonMappableTableException extends TABException
{
   /**
    * @param table the table's directory and name
    */
   public NonMappableTableException(File table)
   {
      super("Table is not mappable: " + table);
   }
}
