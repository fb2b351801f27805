/*
 * Reads point records in three forms (a symbol point, a font point and a symbol-font point) and
 * exposes the single point with the styles that belong to it. readHeader clears the previous
 * styles, reads coordinates and style indexes in the order each form stores them, and resolves the
 * indexes through the map file. getRendition picks its style set from which of font, font pen and
 * symbol were filled, and getPoint converts the point to the caller's coordinate system.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class TabPointGeometry extends TabGeometry implements PointGeometry {

    private IntPoint point = new IntPoint();
    private IntRect rect = new IntRect();
    private FontStyle fontPen = null;
    private Symbol symbol;
    private FontName font;
    private float fontSize;
    /**
     * True only for the symbol-font form; it steers the branch of readHeader that the font and
     * symbol-font forms share.
     */
    private boolean isSymbolFont;
    private int symbolStyle;
    private int symbolColor;

    TabPointGeometry(MapFile mapFile, CoordSys coordSys) {
        super(mapFile, coordSys);
    }

    /**
     * The point and rectangle get fresh objects, while the font, font pen and symbol are shared
     * with the source.
     */
    TabPointGeometry(TabPointGeometry orig) throws Exception {
        super(orig);
        fontSize = orig.fontSize;
        rect = new IntRect(orig.rect);
        isSymbolFont = orig.isSymbolFont;
        point = new IntPoint(orig.point);
        font = orig.font;
        fontPen = orig.fontPen;
        symbol = orig.symbol;
        rewind();
    }

    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        // These are cleared before the flag test, so a reused instance never reports the styles of
        // the previous record.
        font = null;
        fontPen = null;
        symbol = null;
        if (skipData) {
            reader.skipBytes(mapFile.getTypeCode(type) - 5);
        } else {
            // Reset here because the symbol-font case sets it and then falls through into the font
            // case.
            isSymbolFont = false;
            switch (type) {
                case TabGeometry.TYPE_POINT_SYMBOL_COMPRESSED:
                case TabGeometry.TYPE_POINT_SYMBOL:
                    if (hasCompressedCoords(type)) {
                        point.read(reader, reader.getOriginX(), reader.getOriginY());
                    } else {
                        point.read(reader);
                    }
                    symbol = mapFile.getSymbol(reader.readUnsignedByte());
                    break;
                // There is no break here: after its style and colour bytes, the symbol-font form
                // continues into the font branch below with isSymbolFont true.
                case TabGeometry.TYPE_POINT_SYMBOL_FONT_COMPRESSED:
                case TabGeometry.TYPE_POINT_SYMBOL_FONT:
                    isSymbolFont = true;
                    symbolStyle = reader.readUnsignedByte();
                    symbolColor = reader.readUnsignedByte();
                case TabGeometry.TYPE_POINT_FONT_COMPRESSED:
                case TabGeometry.TYPE_POINT_FONT:
                    // Only the plain font form stores a font pen and a size; the size is kept in
                    // hundredths, so 1050 becomes 10.5.
                    if (!isSymbolFont) {
                        fontPen = MapFileHeader.readFontPen(reader);
                        fontSize = reader.readShort() / 100.0f;
                    }
                    if (hasCompressedCoords(type)) {
                        point.read(reader, reader.getOriginX(), reader.getOriginY());
                    } else {
                        point.read(reader);
                    }
                    // This first index is the symbol for the symbol-font form and the font for the
                    // font form; the symbol-font form keeps its font index in the next byte.
                    int index = reader.readUnsignedByte();
                    if (isSymbolFont) {
                        symbol = mapFile.getSymbol(index);
                        font = mapFile.getFont(reader.readUnsignedByte());
                    } else {
                        font = mapFile.getFont(index);
                    }
                    break;
                default:
                    throw new MapFileException("Invalid point feature type");
            }
        }
    }

    // PointGeometry methods
    public int getType() {
        // 1 marks a point, against 2 for lines and 3 for rectangles and regions in the sibling
        // classes.
        return 1;
    }

    /**
     * Fills the given point, or allocates one when dst is null, then transforms it in place and
     * returns it.
     */
    public DoublePoint getPoint(DoublePoint dst) {
        if (dst != null) {
            dst.set(point);
        } else {
            dst = new DoublePoint(point);
        }
        transform.forward(dst);
        return dst;
    }

//	 TabGeometry methods
    IntRect getIntBounds() {
        // A zero-size rectangle at the point, reused across calls.
        rect.set(point, point);
        return rect;
    }

//	 TabGeometry methods
    Rendition getRendition() {
        // With no font pen, the rendition is the symbol alone for a symbol point, or font and
        // symbol for a symbol-font point; with a font pen it is font and font pen.
        if (fontPen == null) {
            return (font == null) ? new TABRendition(new Style[]{symbol}) : new TABRendition(new Style[]{font, symbol});
        } else {
            return new TABRendition(new Style[]{font, fontPen});
        }
    }

    // Geometry methods
    public void rewind() {
    }

    public Geometry getCopy() throws Exception {
        return new TabPointGeometry(this);
    }

}
