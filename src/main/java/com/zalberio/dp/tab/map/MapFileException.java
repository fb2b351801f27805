package com.zalberio.dp.tab.map;

import java.io.IOException;

/**
 * Thrown when a .map file holds a block, record or header that cannot be read.
 */
public class MapFileException extends IOException {

	public MapFileException(String message) {
		super(message);
	}
}
