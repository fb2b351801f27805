/*
 * Stores one little-endian int per positive id in a flat file, id n at byte (n - 1) * 4; getOffset
 * reads it, and setOffset writes it through output, which exists only when opened for write. Both
 * are synchronized because each pairs a seek with a read or write on the shared file.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.io.LittleEndianDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OffsetTable {
	protected RandomAccessFile file;
	protected DataInput input;
	protected DataOutput output;

	public OffsetTable(String filename) throws IOException {
		this(filename, false);
	}

	public OffsetTable(String filename, boolean write) throws IOException {
		if (filename != null) {
			file = new RandomAccessFile(filename, (write ? "rw" : "r"));
			input = new LittleEndianDataInput(file);
			if (write) output = new LittleEndianDataOutput(file);
		}
	}

	public boolean hasFile() {
		return (file != null);
	}

	public synchronized int getOffset(int id) {
		int rc = 0;
		if (id > 0) {
			try {
				// Id 3 reads bytes 8 to 11; ids below 1 and failed reads, such as past end of
				// file, give 0.
				file.seek((id - 1) * 4);
				rc = input.readInt();
			} catch (IOException e) {
				rc = 0;
			}
		}
		return rc;
	}

	public synchronized void setOffset(int id, int offset) throws IOException {
		if (id > 0) {
			int position = (id - 1) * 4;
			long filesize = file.length();

			// A gap past the end is zero-filled in 256-byte chunks so skipped ids read as 0: with
			// an 8-byte file, id 5 writes 8 zero bytes, then the offset at byte 16.
			if (position > filesize) {
				// zero-fill beyond end-of-file
				final byte[] zerobuffer = new byte[256];
				file.seek(filesize);
				for (int remaining = position - (int)filesize; remaining > 0; ) {
					int thiswrite = Math.min(zerobuffer.length, remaining);
					file.write(zerobuffer, 0, thiswrite);
					remaining -= thiswrite;
				}
			}
			file.seek(position);
			output.writeInt(offset);
		}
	}

	public void dispose() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
}
