/*
 * Keeps four indexed lists of pens, brushes, symbols and fonts, each with a default at index 0,
 * and shares entries by counting uses instead of storing duplicates. Callers add styles to get an
 * index and remove them to release a use. readStyleTables replaces the lists with the defaults
 * plus the styles found in the header's chain of style blocks, and writeStyleTables packs every
 * non-default style back into that chain and updates the header's offsets and counts.
 */
package com.zalberio.tab.styles;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.MapFile;
import com.zalberio.tab.io.map.StyleBlock;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;

public class StyleTable {
	private static final String styleLimitMessage =
		"The number of styles limit has been exceeded (256).";

	private ArrayList pens = new ArrayList();
	private ArrayList brushes = new ArrayList();
	private ArrayList symbols = new ArrayList();
	private ArrayList fonts = new ArrayList();

	private MapFile header = null;

	public StyleTable(MapFile header) {
		this.header = header;
	}

	public int getPenCount() {
		return pens.size();
	}

	public int getBrushCount() {
		return brushes.size();
	}

	public int getSymbolCount() {
		return symbols.size();
	}

	public int getFontCount() {
		return fonts.size();
	}

	/**
	 * A list holds at most 256 entries, the default included; adding beyond that throws.
	 */
	private void checkLimit(ArrayList styles) {
		if (styles.size() >= 256) {
			throw new TABRuntimeException(styleLimitMessage);
		}
	}

	/**
	 * Reuses the index of an equivalent pen if one exists, otherwise appends this pen.
	 */
	public int addPen(Pen pen) {
		int index = findPen(pen);
		if (index < 0) {
			checkLimit(pens);
			pens.add(pen);
			index = pens.size()-1;
		}
		// A match at index 0 is the default and is not counted; a newly appended pen is counted
		// once here.
		if (index > 0) {
			((AbstractStyle) pens.get(index)).incrementUseCount();
		}
		return index;
	}

	public int addBrush(Brush b) {
		int index = findBrush(b);
		if (index < 0) {
			checkLimit(brushes);
			brushes.add(b);
			index = brushes.size()-1;
		}
		if (index > 0) {
			((AbstractStyle) brushes.get(index)).incrementUseCount();
		}
		return index;
	}

	public int addSymbol(Symbol s) {
		int index = findSymbol(s);
		if (index < 0) {
			checkLimit(symbols);
			symbols.add(s);
			index = symbols.size()-1;
		}
		if (index > 0) {
			((AbstractStyle) symbols.get(index)).incrementUseCount();
		}
		return index;
	}

	public int addFont(FontName f) {
		int index = findFont(f);
		if (index < 0) {
			checkLimit(fonts);
			fonts.add(f);
			index = fonts.size()-1;
		}
		if (index > 0) {
			((AbstractStyle) fonts.get(index)).incrementUseCount();
		}
		return index;
	}

	public Pen getPen(int index) {
		return (Pen) pens.get(index);
	}

	public Brush getBrush(int index) {
		return (Brush) brushes.get(index);
	}

	public Symbol getSymbol(int index) {
		return (Symbol) symbols.get(index);
	}

	public FontName getFont(int index) {
		return (FontName) fonts.get(index);
	}

	/**
	 * Returns 0 for an empty list; on ties the earliest entry wins because only a strictly larger
	 * count replaces it. Example: counts 0, 3, 3 give index 1.
	 */
	private int findMostUsedIndex(ArrayList styles) {
	    int index = 0;
		if (styles.size() > 0) {
			AbstractStyle mostUsed = (AbstractStyle) styles.get(0);
			for (int i = 1; i < styles.size(); i++) {
				AbstractStyle next = (AbstractStyle) styles.get(i);
				if (next.getUseCount() > mostUsed.getUseCount()) {
					mostUsed = next;
					index = i;
				}
			}
		}
		return index;
	}

	public int getDefaultPen() {
		return findMostUsedIndex(pens);
	}

	public int getDefaultBrush() {
		return findMostUsedIndex(brushes);
	}

	public int getDefaultSymbol() {
		return findMostUsedIndex(symbols);
	}

	public int getDefaultFont() {
		return findMostUsedIndex(fonts);
	}

	/**
	 * Puts the defaults back first, so stored styles land at index 1 and up in block order.
	 */
	public void readStyleTables(MIByteBuffer buf) {
		pens.clear();
		brushes.clear();
		symbols.clear();
		fonts.clear();

		pens.add(Pen.DEFAULT_PEN);
		brushes.add(Brush.DEFAULT_BRUSH);
		symbols.add(Symbol.DEFAULT_SYMBOL);
		fonts.add(FontName.DEFAULT_FONT);

		/* Read all styles off of all the style blocks */
		int offset = header.getFirstStyleOffset();
		StyleBlock block = new StyleBlock(buf, header, offset);
		// Bounds the walk to the block count in the header even if the chain of next offsets goes
		// on.
		int count = 0; /* Prevent infinite loop */

		while ((block != null) && (count < header.getNumStyleBlocks())) {
			block.readBlock();
			for (int i = 0; i < block.getStyles().size(); i++) {
				Style s = (Style) block.getStyles().get(i);
				switch (s.getType()) {
					case Style.TYPE_PEN:
						pens.add(s);
						break;
					case Style.TYPE_BRUSH:
						brushes.add(s);
						break;
					case Style.TYPE_FONT:
						fonts.add(s);
						break;
					case Style.TYPE_SYMBOL:
						symbols.add(s);
						break;
					default:
						// A font-pen or unknown type in a block aborts the read with the lists
						// partly filled.
						throw new TABRuntimeException("Invalid style type");
				}
			}
			block = block.getNextBlock();
			count++;
		}
	}

	public void writeStyleTables(MIByteBuffer buf) {
		int firstOffset = header.getFirstStyleOffset();
		
		// delete style blocks if nothing but defaults exist
		
		if (pens.size() == 1
			&& brushes.size() == 1
			&& symbols.size() == 1
			&& fonts.size() == 1) {
			// Offsets below 512 are treated throughout as having no style block, so only an offset
			// of 512 or more is deleted.
			if (firstOffset >= 512) {
				header.deleteBlock(firstOffset);
			}
			// Zero counts here, and counts of size minus one later, leave out the four defaults,
			// which are never written.
			header.setFirstStyleOffset(0);
			header.setNumStyleBlocks(0);
			header.setNumberOfStyles(0, 0, 0, 0);
			return;
		}

		boolean firstBlockNew = false;
		// No existing chain: take an unused offset for the first block and mark it new so it is
		// not read before being filled.
		if (firstOffset < 512) {
			firstOffset = header.getUnusedOffset();
			header.setFirstStyleOffset(firstOffset);
			firstBlockNew = true;
		}
		/*
		   Make a local copy all the styles
		   (skipping the default styles)
		*/

		StyleBlock block = null;
		StyleBlock prevBlock = null;
		int count = 0;
		ArrayList styles = new ArrayList();
		// Pens, then brushes, symbols and fonts, each without index 0, so each type keeps its
		// relative order in the blocks.
		if (pens.size() > 1) {
			styles.addAll(pens.subList(1, pens.size()));
		}
		if (brushes.size() > 1) {
			styles.addAll(brushes.subList(1, brushes.size()));
		}
		if (symbols.size() > 1) {
			styles.addAll(symbols.subList(1, symbols.size()));
		}
		if (fonts.size() > 1) {
			styles.addAll(fonts.subList(1, fonts.size()));
		}

		for (int i = 0; i < styles.size();) {
			if (firstOffset > buf.limit()) {
				throw new TABRuntimeException(
					"Unexpected error: the style table is corrupt.");
			}
			// The previous block had no next offset, so a new block starts at an unused offset.
			if (firstOffset < 512) {
				/* No block yet, create one */
				firstOffset = header.getUnusedOffset();
				block = new StyleBlock(buf, header, firstOffset);
			} else {
				block = new StyleBlock(buf, header, firstOffset);
				if (!firstBlockNew) {
					// An existing block is read so its old next offset can be followed and the old
					// chain reused.
					block.readBlock();
				}
			}
			// Each block is written only once the next one's offset is known; the last block is
			// written after the loop.
			if (prevBlock != null) {
				prevBlock.setNextOffset(firstOffset);
				prevBlock.writeBlock();
			}
			count++;
			block.clearStyles();
			// Each block starts with 8 bytes used and each style costs its size plus one; a style
			// is added only while the total stays under 508. Example: 10-byte pens take 11 bytes
			// each, so 8 + 11 × 45 = 503 fits 45 pens and a 46th would reach 514.
			int byteCount = 8;
			Style style = (Style) styles.get(i);
			int styleSize = style.getByteSize() + 1;
			boolean fitAnotherStyle = byteCount + styleSize < 508;
			while (fitAnotherStyle) {
				block.addStyle(style);
				byteCount += styleSize;

				i++;
				if (i < styles.size()) {
					style = (Style) styles.get(i);
					styleSize = style.getByteSize() + 1;
					fitAnotherStyle = byteCount + styleSize < 508;
				} else {
					break;
				}
			}

			prevBlock = block;
			// Following the old next offset reuses the old chain; an offset below 512 makes the
			// next pass start a new block.
			firstOffset = block.getNextOffset();
		}
		if (block == null) {
			return;
		}
		/*
		   Get rid of any remaining style blocks
		*/

		firstOffset = block.getNextOffset();
		if (firstOffset > 512) {
			header.deleteBlock(firstOffset);
		}
		// Ends the chain here and writes the last block, which the loop itself never writes.
		block.setNextOffset(0);
		block.writeBlock();

		header.setNumStyleBlocks(count);
		header.setNumberOfStyles(
			pens.size() - 1,
			brushes.size() - 1,
			symbols.size() - 1,
			fonts.size() - 1);
	}

	/**
	 * Returns -1 when no equivalent style is stored.
	 */
	public int getId(Style s) {
		switch (s.getType()){
			case Style.TYPE_BRUSH:
				return findBrush((Brush) s);
			case Style.TYPE_FONT:
				return findFont((FontName) s);
			case Style.TYPE_PEN:
				return findPen((Pen) s);
			case Style.TYPE_SYMBOL:
				return findSymbol((Symbol) s);
			default:
				throw new RuntimeException("Unknown Style type: " + s.getType());
		}
	}

	private int findBrush(Brush b) {
		int size = brushes.size();
		for (int i = 0; i < size; i++) {
			if (b.equivalent((Brush) brushes.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private int findFont(FontName f) {
		int size = fonts.size();
		for (int i = 0; i < size; i++) {
			if (f.equivalent((FontName) fonts.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private int findPen(Pen p) {
		int size = pens.size();
		for (int i = 0; i < size; i++) {
			if (p.equivalent((Pen) pens.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private int findSymbol(Symbol s) {
		int size = symbols.size();
		for (int i = 0; i < size; i++) {
			if (s.equivalent((Symbol) symbols.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index 0 is never removed; removing another entry moves every later brush down one index.
	 */
	public void removeBrush(int id) {
		if (id != 0) {
			AbstractStyle style = (Brush) brushes.get(id);
			style.decrementUseCount();
			if (style.getUseCount() == 0) {
				brushes.remove(id);
			}
		}
	}

	/**
	 * Only non-default matches release a use; a style not in the table is ignored.
	 */
	public void removeStyle(Style s) {
		switch (s.getType()) {
			case Style.TYPE_BRUSH:
				int id = findBrush((Brush) s);
				if (id > 0) {
					removeBrush(id);
				}
				break;
			case Style.TYPE_FONT:
				id = findFont((FontName) s);
				if (id > 0) {
					removeFont(id);
				}
				break;
			case Style.TYPE_PEN:
				id = findPen((Pen) s);
				if (id > 0) {
					removePen(id);
				}
				break;
			case Style.TYPE_SYMBOL:
				id = findSymbol((Symbol) s);
				if (id > 0) {
					removeSymbol(id);
				}
				break;
			default:
				throw new RuntimeException("Unknown Style type: " + s.getType());
		}
	}

	/**
	 * The returned index is dropped; a font-pen or unknown type throws.
	 */
	public void addStyle(Style s) {
		switch(s.getType()){
			case Style.TYPE_BRUSH:
				addBrush((Brush) s);
				break;
			case Style.TYPE_FONT:
				addFont((FontName) s);
				break;
			case Style.TYPE_PEN:
				addPen((Pen) s);
				break;
			case Style.TYPE_SYMBOL:
				addSymbol((Symbol) s);
				break;
			default:
				throw new RuntimeException("Unknown Style type: " + s.getType());
		}
	}

	public void removeFont(int id) {
		if (id != 0) {
			AbstractStyle style = (FontName) fonts.get(id);
			style.decrementUseCount();
			if (style.getUseCount() == 0) {
				fonts.remove(id);
			}
		}
	}

	public void removePen(int id) {
		if (id != 0) {
			AbstractStyle style = (Pen) pens.get(id);
			style.decrementUseCount();
			if (style.getUseCount() == 0) {
				pens.remove(id);
			}
		}
	}

	public void removeSymbol(int id) {
		if (id != 0) {
			AbstractStyle style = (Symbol) symbols.get(id);
			style.decrementUseCount();
			if (style.getUseCount() == 0) {
				symbols.remove(id);
			}
		}
	}
}
