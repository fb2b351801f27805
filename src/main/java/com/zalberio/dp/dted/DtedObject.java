package com.zalberio.dp.dted;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 *  Interface for representation of DtedObjects - for skip/read
 */
public interface DtedObject {

	/**
	 * The length of the record.
	 */
	public long length();

	/**
	 * Skip the record from the given ImageInputStream.
	 */
	public void skip(ImageInputStream is) throws IOException, DtedFormatException;

	/**
	 * Read the record from the given ImageInputStream.
	 */
	public void read(ImageInputStream is) throws IOException, DtedFormatException;

}
