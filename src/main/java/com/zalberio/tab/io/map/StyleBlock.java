/*
 * Holds style records (pens, brushes, symbols, fonts) in one map block, each stored as a one-byte
 * type tag followed by the style's own encoding. The header holds the count of used body bytes and
 * the offset of the next style block in a chain. readBody decodes records until that count is
 * reached, and addStyle keeps the count in step so writeHeader stores it. getNextBlock follows the
 * chain lazily.
 */
package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.tab.styles.FontName;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;

/**
 * A block of styles in a map file.
 */
public class StyleBlock extends MapBlock {
	
	public static final int HEADER_SIZE = 6;

	private short usedSize = 0;
	private int nextOffset = 0;
	private ArrayList styles = new ArrayList();
	private StyleBlock nextBlock = null;

	public StyleBlock(MIByteBuffer buffer, MapFile mapFile, int offset) {
		super(buffer, mapFile, offset);
	}

	protected void readHeader() {
		MIByteBuffer buffer = getBuffer();
		usedSize = buffer.getShort();
		nextOffset = buffer.getInt();
	}
	
	protected void writeHeader()  {
		MIByteBuffer buffer = getBuffer();
		buffer.putShort(usedSize);
		buffer.putInt(nextOffset);
	}
	
	protected int getHeaderSize() {
		return HEADER_SIZE;
	}

	protected void readBody() {
		MIByteBuffer buffer = getBuffer();
		while ((buffer.position() - getBlockOffset() - HEADER_SIZE) < usedSize) {
			// Masking makes the tag unsigned, 0 to 255, before it is matched against the style
			// types.
			int type = buffer.get() & 0xFF;
			switch (type) {
				case Style.TYPE_PEN:
					Pen pen = new Pen();
					pen.read(buffer);
					this.styles.add(pen);
					break;
				case Style.TYPE_BRUSH:
					Brush brush = new Brush();
					brush.read(buffer);
					this.styles.add(brush);
					break;
				case Style.TYPE_SYMBOL:
					Symbol symbol = new Symbol();
					symbol.read(buffer);
					this.styles.add(symbol);
					break;
				case Style.TYPE_FONT:
					FontName fontName = new FontName();
					fontName.read(buffer);
					this.styles.add(fontName);
					break;
				default:
					throw new TABRuntimeException("Invalid style type");
			}
		}
	}

	protected void writeBody() {
		MIByteBuffer buffer = getBuffer();
		for (int i = 0; i < styles.size(); i++) {
			Style style = (Style)styles.get(i);
			buffer.put((byte)style.getType());
			style.write(buffer);
		}
	}

	public StyleBlock getNextBlock() {
		// Offsets at or below BLOCK_SIZE mean there is no further block; the next block is built
		// once and cached, but not read here.
		if (this.nextOffset > BLOCK_SIZE && nextBlock == null) {
			nextBlock = new StyleBlock(getBuffer(), getMAPFile(), nextOffset);
		}
		return nextBlock;
	}
	
	public int getNextOffset() {
		return nextOffset;
	}
	
	public void setNextOffset(int nextOffset) {
		this.nextOffset = nextOffset;
	}
	
	public ArrayList getStyles() {
		return styles;
	}

	public void clearStyles() {
		styles.clear();
		this.usedSize = 0;
	}

	public void addStyle(Style style) {
		// Each style costs its byte size plus one tag byte, and the body may hold at most 512 - 6
		// - 2 = 504 bytes: with 500 used, a 4-byte style fails because 500 + 4 + 1 = 505.
		if (this.usedSize + style.getByteSize() + 1 > (BLOCK_SIZE - HEADER_SIZE - SIZE_FIELD_OFFSET)) {
			throw new TABRuntimeException("Attempting to add too many styles to a style block.");
		}
		styles.add(style);
		usedSize += style.getByteSize() + 1;
	}
}
