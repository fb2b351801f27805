/*
 * Answers an equality query on one index tree: it descends from the root through inner pages, then
 * scans leaf pages along their next links and returns, in scan order, the record id of every key
 * equal to the query key.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

class IndexTree {
	private IndexFile index;

	private int rootPage;
	private short flags;
	private short depth;
	short keyLength;

	IndexTree(IndexFile index, DataInput input) throws IOException {
		this.index = index;

		rootPage = input.readInt();
		flags = input.readShort();
		depth = (short)input.readUnsignedByte();
		keyLength = (short)input.readUnsignedByte();
		input.skipBytes(8);
	}

	boolean hasRoot() {
		return (rootPage != 0);
	}

	int[] query(Attribute attr, ColumnInfo column) throws Exception {
		final IndexKey queryKey = new IndexKey(attr, column, index.getCharSet());
		final IndexKey scanKey = new IndexKey(keyLength);
		final IndexPage scanPage = new IndexPage(index);
		Vector result = new Vector();

		int i, compar, page = rootPage, level = 0;
		while (page != 0) {
			scanPage.loadPage(page);
			for (i=0; i<scanPage.entryCount; i++) {
				scanKey.readFrom(scanPage.reader);
				compar = scanKey.compareTo(queryKey);
				if (level < depth - 1) {
					// On inner levels each entry's record id is a child page; the walk keeps the
					// last child whose key is below the query, or the first child, and descends at
					// the first key not below it or at the page's last entry.
					if (compar < 0 || i == 0) {
						page = scanKey.getRecordId();
					}
					if (compar >= 0 || i == scanPage.entryCount - 1) {
						level++;
						break;
					}
				}
				else {
					if (compar == 0) {
						// add the offset to the list
						result.addElement(new Integer(scanKey.getRecordId()));
					} else if (compar > 0) {
						// terminate the search
						page = 0;
						break;
					}
					// The outer loop stops once this link is 0.
					if (i == scanPage.entryCount - 1) {
						// advance to next page on the same level
						page = scanPage.nextPage;
					}
				}
			}
		}

		int count = result.size();
		int[] offsets = new int[count];
		for (i=0; i<count; i++) {
			offsets[i] = ((Integer)result.elementAt(i)).intValue();
		}
		return offsets;
	}
}
