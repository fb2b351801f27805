/*
 * Keeps one page of the index file in a buffer and exposes its 12-byte header (entry count, parent
 * page, next page) with a little-endian reader placed after it.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.UnsynchedByteArrayInputStream;

import java.io.IOException;

class IndexPage {
	private IndexFile index;
	private int currentPage;
	private byte[] pageBuffer;
	private boolean needsRead;

	int entryCount;
	int parentPage;
	int nextPage;
	LittleEndianDataInputStream reader;

	IndexPage(IndexFile index) {
		this.index = index;
		currentPage = 0;
		pageBuffer = new byte[this.index.pageSize];
		needsRead = true;

		reader = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(pageBuffer));
	}

	void loadPage(int page) throws IOException {
		reader.reset();
		// The page number is a byte offset for seek; the file is read only when the page changes,
		// and the lock on the shared file keeps seek and read together.
		if (needsRead || currentPage != page) {
			synchronized (index.file) {
				index.file.seek(page);
				index.file.readFully(pageBuffer);
			}
			needsRead = false;
			currentPage = page;

			entryCount = reader.readInt();
			parentPage = reader.readInt();
			nextPage = reader.readInt();
		}
		else
			reader.skipBytes(12); // skip header
	}
}
