/*
 * Opens a TAB index file, reads its little-endian header and one descriptor per tree, and answers
 * column queries by handing them to the tree whose 1-based number matches the column's index
 * number. IndexPage reads pages through the shared file and pageSize fields, and IndexTree encodes
 * query keys with charSet. A null filename leaves file null, so every query throws; dispose closes
 * the file and finalize calls it.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.io.LittleEndianDataInput;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IndexFile {
	RandomAccessFile file;

	private IndexTree[] trees;

	private String tableName;
	private int signature;
	private short version;
	short pageSize;
	private int dataOffset;
	private short treeCount;
	private int codePageId;
	private int charSetCode;
	private int sortOrder;

	private CharacterSet charSet;

	private final static int HEADER_MARKER = 0x15E7;
	private final static int CODE_PAGE_MARKER = 0xFFD8;
	private final static int KEY_MARKER = 0x611D;
	private final static int TREE_MARKER = 0xB67E;

	/**
	 * Header, little-endian: int signature, short version, short pageSize, int dataOffset, short
	 * treeCount, three unsigned shorts, then 28 skipped bytes. After it come treeCount tree
	 * descriptors, which must be read in order.
	 */
	public IndexFile(String filename, String table) throws IOException {
		tableName = table;

		if (filename != null) {
			file = new RandomAccessFile(filename, "r");
			DataInput input = new LittleEndianDataInput(file);
			signature = input.readInt();
			if (signature != 0x0171E8F8) {
				// Closes the file before throwing so a rejected file leaves no open handle.
				dispose();
				throw new IOException("Invalid index file header");
			}

			version = input.readShort();
			pageSize = input.readShort();
			dataOffset = input.readInt();
			treeCount = input.readShort();
			codePageId = input.readUnsignedShort();
			charSetCode = input.readUnsignedShort();
			sortOrder = input.readUnsignedShort();
			input.skipBytes(28);

			// compensate for old version index files without charset and sort order
			if (codePageId != 0 && charSetCode == 0 && sortOrder == 0) {
				// For such files the set is inferred from the code page: 0xFFD8 gives WJAPANESE
				// (0x13), any other nonzero value gives WLATIN1 (0x0A).
				if (codePageId == CODE_PAGE_MARKER)
					charSetCode = CharacterSet.WJAPANESE;
				else
					charSetCode = CharacterSet.WLATIN1;

				sortOrder = KEY_MARKER;
			}

			charSet = new CharacterSet(charSetCode);

			trees = new IndexTree[treeCount];
			for(int i=0; i<treeCount; i++) {
				trees[i] = new IndexTree(this, input);
			}
		}
	}

	public int[] queryByAttribute(Attribute attr, ColumnInfo column) throws Exception {
		if (file == null)
			throw new Exception("Index file for table " + tableName + " was not found");

		int index = column.getIndexNum();
		// Index numbers are 1-based with 0 meaning not indexed, so number 2 selects trees[1].
		if (index == 0)
			throw new Exception(column.getName() + " column is not indexed");

		return trees[index - 1].query(attr, column);
	}

	public void dispose() throws IOException {
		if (file != null) {
			file.close();
			// Nulling the field makes repeated dispose calls harmless and makes later queries
			// throw the not-found exception.
			file = null;
		}
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public CharacterSet getCharSet() {
		return charSet;
	}
}
