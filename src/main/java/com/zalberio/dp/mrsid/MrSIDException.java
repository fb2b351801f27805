package com.zalberio.dp.mrsid;

/**
 * Exceptions for the MrSIDImageReader class
 * 
 */
public class MrSIDException extends Exception {
  /**
   * Raised when a native MrSID call fails, such as opening a file.
   */
  public MrSIDException(String errorMessage) {
    super(errorMessage);
  }

}
