package com.zalberio.dp.dted;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 *  Default implementation of DtedObject methods
 */

public abstract class DtedObjectImpl implements DtedObject {

	protected DtedObjectImpl() {
		super();
	}

	/**
	 * Create the record by reading it from the given ImageInputStream.
	 */
	protected DtedObjectImpl(ImageInputStream in) throws IOException, DtedFormatException {
		this();
		read(in);
	}

    /**
     * The length of the record.
     */
    public abstract long length();

	/**
	 * Skip the record from the given ImageInputStream.
	 */
	public void skip(ImageInputStream is) throws IOException, DtedFormatException {

		long length = length();

		if (length < 0) {
			throw new DtedFormatException("Operation skip is NOT supported.");
		} else {
			is.skipBytes(length);
		}

	}

}
