package com.zalberio.tab;

/**
 * Thrown when Attempting to access a .tab table of a type that has not been implemented
 * 
 */
public class UnsupportedTableException extends TABException
{
   /**
    * create an UnsupportedTableException specifying the unsupported type
    * @param type the MapInfo numeric type constant
    */
   public UnsupportedTableException(int type)
   {
      // Only the numeric type constant is reported, not the table's name.
      super("Unsupported tab file encountered: "+type);
   }
}
