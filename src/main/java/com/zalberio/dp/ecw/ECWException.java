package com.zalberio.dp.ecw;

/**
 * Exceptions for the ECWImageReader class
 * 
 */
public class ECWException extends Exception {
  /**
   * Raised when a native ECW call fails, such as opening a file.
   */
  public ECWException(String errorMessage) {
    super(errorMessage);
  }

}
