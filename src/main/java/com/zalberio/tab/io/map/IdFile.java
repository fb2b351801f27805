/*
 * Maps each row id to a four-byte geometry offset in the ID file, with row n at bytes (n-1)*4
 * onward. GeometryBlock calls setOffset after writing each non-deleted geometry, and with 0 when a
 * geometry is deleted permanently.
 */
package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.io.FileAccess;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Access to the ID file of a table.
 */
public final class IdFile extends FileAccess {

	public IdFile(File file, int mode, MapInfoTable table) throws FileNotFoundException {
		super(file, mode, table);
	}

	public IdFile(IdFile sourceIdFile, MapInfoTable targetTable) throws IOException {
		super(sourceIdFile, targetTable);
	}
	
	public IdFile(File file, int mode, MapInfoTable table, TableDescriptor descr) throws IOException, FileNotFoundException {
		super(file, mode, table);
	}
	
	public int getOffset(int rowId) throws IOException {
		int offset = 0;
		// Row ids start at 1, so zero or negative ids read nothing and yield 0.
		if (rowId > 0) {
			getBuffer().position((rowId-1)*4);
			offset = getBuffer().getInt();
		}
		return offset;
	}

	public void setOffset(int rowId, int offset) throws IOException {
		MIByteBuffer buffer = getBuffer();
		int bufferPos = (rowId-1)*4;
		// Existing slots are overwritten; a slot exactly at the end grows the file by four zero
		// bytes. So ids must be appended one at a time: with a 40-byte file, row 11 is added but
		// row 12 throws.
		if (buffer.limit() > bufferPos) {
			buffer.position(bufferPos);
			buffer.putInt(offset);
		} else if (buffer.limit() == bufferPos) {
			// expand id file
			expandFile(4, (byte) 0);
			buffer.position(bufferPos);
			buffer.putInt(offset);
		} else {
			throw new TABRuntimeException("Attempting to add a row id out of sequence (row id: "+rowId+" pos: "+bufferPos+").");
		}
	}
}
