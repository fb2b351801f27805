package com.zalberio.tab;

/**
 * Checked exception raised by exceptional circumstances in tab.
 */
public class TABException extends Exception
{

   public TABException(String message)
   {
      this(message, null);
   }

   public TABException(Throwable cause)
   {
      // The message stays null here; unlike Exception(Throwable), none is derived from the cause.
      this(null, cause);
   }

   public TABException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
