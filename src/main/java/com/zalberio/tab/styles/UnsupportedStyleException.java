/*
 * Runtime exception for a style the code cannot handle, built from a type code or a message.
 */
package com.zalberio.tab.styles;

import com.zalberio.tab.TABRuntimeException;

public class UnsupportedStyleException extends TABRuntimeException {
	public UnsupportedStyleException(int styleType) {
		super("Unsupported style encountered: " + styleType);
	}
	public UnsupportedStyleException(String message) {
		super(message);
	}
}
