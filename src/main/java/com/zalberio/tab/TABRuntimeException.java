package com.zalberio.tab;

/**
 * <p>Title: TABRuntimeException.java</p>
 * <p>Description: Represents a fatal error with the library.</p>
 */
public class TABRuntimeException extends RuntimeException
{
   /**
    * Unchecked and carries only a message, never a cause.
    */
   public TABRuntimeException(String message)
   {
      super(message);
   }
}
