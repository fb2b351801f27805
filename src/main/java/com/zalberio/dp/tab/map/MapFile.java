/*
 * Opens a .map file read-only and holds its header, either parsed from the file or supplied by the
 * caller. It exposes bounds, coordinate system, per-type record sizes and the style tables. The
 * file handle and header are package-visible so FeatureReader, GeometryReader and the feature sets
 * can share them. After dispose the handle is null and isOpen reports false.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * MapFile (TAB) reader. MapFile reads information about the .map file and the
 * styles that it contains.
 */
public class MapFile {
	static final int MAGIC_NUMBER = 42424242;

	static final int RECORD_LIMIT = 500;

	static final int BUFFER_SIZE = 512;

	static final int FIELD_COUNT = 6;

	static final int FORMAT_VERSION = 105;

	static final int HEADER_SIZE = 216;

	static final int TYPE_TABLE_SIZE = 256;

	static final int FIXED_HEADER_SIZE = 312;

	static final int TAB_HEADER_SIZE = FIXED_HEADER_SIZE;

	static final int STYLE_PEN = 1;

	static final int STYLE_BRUSH = 2;

	static final int STYLE_FONT = 3;

	static final int STYLE_SYMBOL = 4;

	RandomAccessFile file;

	MapFileHeader header = null;

	private String fileName;

	public MapFile(String filename) throws Exception {
		Verify.notNull(filename, "fileName");
		this.fileName = filename;
		file = new RandomAccessFile(this.fileName, "r");
		header = new MapFileHeader();
		// The file must be open before this call, because read seeks within it and also reads the
		// style blocks through this MapFile.
		header.read(file, this);
	}

	/**
	 * The given header is used as is and nothing is read from the file, so it must describe this
	 * same file.
	 */
	public MapFile(String filename, MapFileHeader mapFileHeader)
			throws FileNotFoundException {
		Verify.notNull(filename, "filename");
		Verify.notNull(mapFileHeader, "mapFileHeader");

		this.fileName = filename;
		file = new RandomAccessFile(this.fileName, "r");
		this.header = mapFileHeader;
	}

	boolean isOpen() {
		return file != null;
	}

	public void dispose() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	public DoubleRect getBounds() {
		// A new DoubleRect is returned, so callers cannot change the header's bounds through it.
		return new DoubleRect(header.bounds);
	}

	public CoordSys getCoordSys() {
		return header.coordSys;
	}

	int getTypeCode(int i) {
		// Only the low seven bits are the value; for example, 0x8C gives 12.
		return header.typeTable[i] & 0x7F;
	}

	public String getFilename() {
		return this.fileName;
	}

	public MapFileHeader getMapHeader() {
		return this.header;
	}

	public Pen getPen(int i) {
		// Any out-of-range index, negative or too large, falls back to entry 0, which is the
		// default pen added before the file's pens. The other three getters do the same.
		if (i < 0 || i >= header.pens.size())
			i = 0;
		return (Pen) header.pens.get(i);
	}

	public Brush getBrush(int i) {
		if (i < 0 || i >= header.brushes.size())
			i = 0;
		return (Brush) header.brushes.get(i);
	}

	public FontName getFont(int i) {
		if (i < 0 || i >= header.fonts.size())
			i = 0;
		return (FontName) header.fonts.get(i);
	}

	public Symbol getSymbol(int i) {
		if (i < 0 || i >= header.symbols.size())
			i = 0;
		return (Symbol) header.symbols.get(i);
	}
}
