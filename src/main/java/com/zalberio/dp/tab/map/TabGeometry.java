/*
 * Base for geometries read from map-file records: it holds the record's type code, record id and
 * skip flag, moves type codes between the two coding forms of their group, and converts integer
 * map-file bounds into the caller's coordinate system. A subclass calls readHeader first to take
 * the record id, then reads its own fields, and supplies getIntBounds and getRendition, on which
 * getBounds builds. An instance is refilled by each readHeader call, so anything it returns may be
 * overwritten by the next record.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.Verify;

import java.io.IOException;

abstract class TabGeometry implements Geometry {

    protected int type;
    protected int recordId;
    protected boolean skipData;
    protected DoubleRect bounds = new DoubleRect();
    protected MapFile mapFile;
    protected CoordSys coordSys;
    /**
     * Built once in the constructor; getBounds, getPoint, getNextPoints and getLabelPoint all pass
     * their coordinates through it before handing them out.
     */
    protected CoordTransform transform;

    protected boolean labelEnabled = true;

    static final short TYPE_NONE = 0;
    static final short TYPE_POINT_SYMBOL_COMPRESSED = 1;
    static final short TYPE_POINT_SYMBOL = 2;
    static final short TYPE_RESERVED_3 = 3;
    static final short TYPE_LINE_COMPRESSED = 4;
    static final short TYPE_LINE = 5;
    static final short TYPE_RESERVED_6 = 6;
    static final short TYPE_POLYLINE_COMPRESSED = 7;
    static final short TYPE_POLYLINE = 8;
    static final short TYPE_RESERVED_9 = 9;
    static final short TYPE_ARC_COMPRESSED = 10;
    static final short TYPE_ARC = 11;
    static final short TYPE_RESERVED_12 = 12;
    static final short TYPE_REGION_COMPRESSED = 13;
    static final short TYPE_REGION = 14;
    static final short TYPE_RESERVED_15 = 15;
    static final short TYPE_RESERVED_16 = 16;
    static final short TYPE_RESERVED_17 = 17;
    static final short TYPE_RESERVED_18 = 18;
    static final short TYPE_RECT_COMPRESSED = 19;
    static final short TYPE_RECT = 20;
    static final short TYPE_RESERVED_21 = 21;
    static final short TYPE_ROUND_RECT_COMPRESSED = 22;
    static final short TYPE_ROUND_RECT = 23;
    static final short TYPE_RESERVED_24 = 24;
    static final short TYPE_ELLIPSE_COMPRESSED = 25;
    static final short TYPE_ELLIPSE = 26;
    static final short TYPE_RESERVED_27 = 27;
    static final short TYPE_RESERVED_28 = 28;
    static final short TYPE_RESERVED_29 = 29;
    static final short TYPE_RESERVED_30 = 30;
    static final short TYPE_MULTIPOLYLINE_COMPRESSED = 37;
    static final short TYPE_MULTIPOLYLINE = 38;
    static final short TYPE_RESERVED_39 = 39;
    static final short TYPE_POINT_FONT_COMPRESSED = 40;
    static final short TYPE_POINT_FONT = 41;
    static final short TYPE_RESERVED_42 = 42;
    static final short TYPE_POINT_SYMBOL_FONT_COMPRESSED = 43;
    static final short TYPE_POINT_SYMBOL_FONT = 44;
    static final short TYPE_RESERVED_45 = 45;
    static final short TYPE_REGION_V450_COMPRESSED = 46;
    static final short TYPE_REGION_V450 = 47;
    static final short TYPE_RESERVED_48 = 48;
    static final short TYPE_MULTIPOLYLINE_V450_COMPRESSED = 49;
    static final short TYPE_MULTIPOLYLINE_V450 = 50;
    static final short TYPE_TEXT = 51;
    static final short TYPE_TEXT_ALT = 51;

    // Per-type sizes in the low seven bits.
    static final byte[] TYPE_SIZES =
            {0, 10, 14, 21, 14, 22, 27, -94, -90, -85, 26, 42, 47, -91, -87, -75, -89, -75, -39, 15,
                    23, 35, 19, 31, 43, 15, 23, 35, 79, 87, 99, -100, -92, -87, -96, -88, -83, -92, -88, -83, 22, 26, 57, 13,
                    17, 55, -91, -87, -75, -92, -88, -83};

    /**
     * Keeps the low 23 bits; TabPolygonGeometry applies it to the data-length word after testing
     * HIGH_BIT, so 0x80000100 gives a length of 256.
     */
    static final int COORD_MASK = 0x7fffff;
    static final int HIGH_BIT = 0x80000000;

    /**
     * Type codes come in groups of three; a code with remainder 1 modulo 3, such as 4 or 13, is
     * the compressed form, whose subclasses read coordinates relative to an origin.
     */
    static boolean hasCompressedCoords(int type) {
        return type % 3 == 1;
    }

    /**
     * Remainder 2 modulo 3, such as 5 or 14, marks the form with full coordinates; codes with
     * remainder 0 answer false to both tests.
     */
    static boolean hasExtendedCoords(int type) {
        return type % 3 == 2;
    }

    /**
     * A compressed code is returned unchanged and any other loses one, so 4 stays 4 and 5 becomes
     * 4.
     */
    static int floorToType(int type) {
        return hasCompressedCoords(type) ? type : type - 1;
    }

    /**
     * A full-coordinate code is returned unchanged and any other gains one, so 4 becomes 5 and 5
     * stays 5.
     */
    static int ceilToType(int type) {
        return hasExtendedCoords(type) ? type : type + 1;
    }

    /**
     * One unsigned byte, so the result is 0 to 255, while TYPE_SIZES only has entries for codes 0
     * to 51.
     */
    static int readType(FeatureReader reader) throws IOException {
        return reader.readUnsignedByte();
    }

    TabGeometry(MapFile mapFile, CoordSys coordSys) {
        super();
        this.mapFile = mapFile;
        this.coordSys = coordSys;
        // The transform runs from the map file's coordinate system to the one passed in.
        transform
                = new CoordTransform(mapFile.getCoordSys(), coordSys);
    }

    /**
     * Bit 30 of the header int marks a record whose data is skipped. Bits 0 to 29 hold the record
     * id, and bit 31 is dropped. Example: 0x40000020 gives skipData true and record id 32.
     */
    void readHeader(int type, FeatureReader reader) throws IOException {
        this.type = type;
        recordId = reader.readInt();
        skipData = (recordId & 0x40000000) != 0;
        recordId &= 0x3fffffff;
    }

    int getTypeCode() {
        return type;
    }

    /**
     * Masking with Byte.MAX_VALUE drops the sign bit of negative entries, so the result is always
     * 0 to 127; a code of 52 or more throws ArrayIndexOutOfBoundsException.
     */
    int getSize() {
        return (TYPE_SIZES[type] & Byte.MAX_VALUE);
    }

    void adjustTypeForPoint(IntPoint origPoint) {
        adjustTypeForCoords(origPoint.x, origPoint.y);
    }

    /**
     * If any bound lies more than 0x7fff (Short.MAX_VALUE) from the given coordinate on its axis,
     * the full-coordinate code is chosen, otherwise the compressed one. Example: xmin 0 and xmax
     * 40000 with x 0 give a gap of 40000, so type 4 becomes 5; with xmax 30000 and the other gaps
     * small, type 5 becomes 4.
     */
    void adjustTypeForCoords(int x, int y) {
        IntRect i_bounds = getIntBounds();
        if ((Math.abs(i_bounds.xmin - x) > 0x7fff) ||
                (Math.abs(i_bounds.xmax - x) > 0x7fff) ||
                (Math.abs(i_bounds.ymin - y) > 0x7fff) ||
                (Math.abs(i_bounds.ymax - y) > 0x7fff)) {
            type = ceilToType(type);
        } else {
            type = floorToType(type);
        }
    }

    int getRecordId() {
        return recordId;
    }

    /**
     * When the bit-30 flag from readHeader is set, subclasses skip the rest of the record instead
     * of reading coordinates and styles.
     */
    boolean isFlagged() {
        return skipData;
    }

    abstract IntRect getIntBounds();

    abstract Rendition getRendition();

    // Geometry methods
    public DoubleRect getBounds() {
        // The same bounds object is returned by every call and overwritten each time: it is filled
        // from the integer bounds, then transformed in place, so callers must copy it before
        // calling again.
        bounds.set(getIntBounds());
        transform.forward(bounds);
        return bounds;
    }

    void setLabelEnabled(boolean labelEnabled) {
        this.labelEnabled = labelEnabled;
    }

    boolean isLabelEnabled() {
        return labelEnabled;
    }

    /**
     * Null means no label point; TabPolygonGeometry overrides this for regions.
     */
    public DoublePoint getLabelPoint(DoublePoint labelPoint) {
        return null;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    /**
     * Used by getCopy: the bounds get a fresh DoubleRect, while the transform and coordinate
     * system are shared by reference.
     */
    TabGeometry(TabGeometry orig) throws Exception {
        Verify.notNull(orig, "toCopy");
        this.skipData = orig.skipData;
        this.bounds = new DoubleRect(orig.bounds);
        this.labelEnabled = orig.labelEnabled;
        this.transform = orig.transform;
        this.coordSys = orig.coordSys;
        this.recordId = orig.recordId;
        this.type = orig.type;
    }
}
