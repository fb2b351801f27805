/*
 * Reads polyline, multipolyline and region records and streams their coordinates ring by ring.
 * readHeader takes the fixed part of the record (data block offset, data length, ring count, label
 * point, bounds, pen and, for regions, a brush), then seeks a second reader to the data block,
 * reads one descriptor per ring and records where the coordinates begin. getNextPointList moves to
 * the next ring, skipping any points of the current ring that were not read, and getNextPoints
 * reads points as shorts added to an origin or as full ints. ringIndex, pointsRead and byteOffset
 * are shared by these calls, and rewind resets them to the first ring.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class TabPolygonGeometry extends TabGeometry implements
        VectorGeometry, PointList {

    /**
     * A second reader, apart from the one passed to readHeader, that walks the data block; it is
     * created once and reused for later records.
     */
    private FeatureReader dataReader;
    /**
     * 2 for polyline types and 3 for region types; getType returns it.
     */
    private int polyType;
    private int dataLength;
    private int ringCount;
    /**
     * Ring descriptors reused across records: the list only grows, and ringCount says how many
     * entries belong to the current record.
     */
    private ArrayList rings = new ArrayList();
    private int ringIndex;
    private Ring currentRing;
    private int pointsRead;
    /**
     * Byte position the cursor has reached in the data block; it is compared with each ring's
     * offset to find the ring whose data comes next.
     */
    private int byteOffset;
    /**
     * Reader position after the ring descriptors, where rewind seeks back to.
     */
    private int dataStart;
    private IntPoint labelPoint = new IntPoint();
    private IntRect polygonBounds = new IntRect();
    private boolean highFlag;
    private boolean relativeCoords;
    private boolean hasRingCounts;
    /**
     * Selects short or int point counts in the ring descriptors, and the 24- or 28-byte descriptor
     * size that rewind assumes.
     */
    private boolean shortCoords;
    private IntPoint origin;
    private Pen pen;
    private Brush brush = null;

    TabPolygonGeometry(MapFile mapFile, CoordSys coordSys) {
        super(mapFile, coordSys);
    }

    TabPolygonGeometry(TabPolygonGeometry orig) throws Exception {
        super(orig);
        if (orig.origin != null) {
            origin = new IntPoint(orig.origin);
        }
        hasRingCounts = orig.hasRingCounts;
        polygonBounds = new IntRect(orig.polygonBounds);
        shortCoords = orig.shortCoords;
        highFlag = orig.highFlag;
        relativeCoords = orig.relativeCoords;
        labelPoint = new IntPoint(orig.labelPoint);
        // A new FeatureReader is built from the source's reader, and each descriptor is copied
        // into a new Ring, so the two geometries share no ring objects.
        dataReader = new FeatureReader(orig.dataReader);
        dataLength = orig.dataLength;
        ringCount = orig.ringCount;
        for (Iterator i = orig.rings.iterator(); i.hasNext();) {
            Ring ring = (Ring) i.next(), copy = new Ring();
            copy.pointCount = ring.pointCount;
            copy.flag = ring.flag;
            copy.bounds = new IntRect(ring.bounds);
            copy.offset = ring.offset;
            rings.add(copy);
        }
        pen = orig.pen;
        brush = orig.brush;
        dataStart = orig.dataStart;
        polyType = orig.polyType;
        // rewind seeks the copy's reader to dataStart, so the copy's iteration starts at its first
        // ring.
        rewind();
    }

    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        // Styles are cleared before the flag test, so a flagged record leaves pen and brush null.
        brush = null;
        pen = null;
        if (skipData) {
            reader.skipBytes(mapFile.getTypeCode(type) - 5);
        } else {
            // Each case fixes three settings: polyType, whether ring descriptors are present, and
            // whether they hold short point counts. Plain polylines have no descriptors and form
            // one ring.
            switch (type) {
                case TabGeometry.TYPE_MULTIPOLYLINE_V450_COMPRESSED:
                case TabGeometry.TYPE_MULTIPOLYLINE_V450:
                    polyType = 2;
                    hasRingCounts = true;
                    shortCoords = false;
                    break;
                case TabGeometry.TYPE_MULTIPOLYLINE:
                case TabGeometry.TYPE_MULTIPOLYLINE_COMPRESSED:
                    polyType = 2;
                    hasRingCounts = true;
                    shortCoords = true;
                    break;
                case TabGeometry.TYPE_REGION_V450:
                case TabGeometry.TYPE_REGION_V450_COMPRESSED:
                    polyType = 3;
                    hasRingCounts = true;
                    shortCoords = false;
                    break;
                case TabGeometry.TYPE_REGION:
                case TabGeometry.TYPE_REGION_COMPRESSED:
                    polyType = 3;
                    hasRingCounts = true;
                    shortCoords = true;
                    break;
                case TabGeometry.TYPE_POLYLINE:
                case TabGeometry.TYPE_POLYLINE_COMPRESSED:
                    polyType = 2;
                    hasRingCounts = false;
                    shortCoords = false;
                    break;
                default:
                    throw new MapFileException("Invalid poly geometry type");
            }
            int blockOffset = reader.readInt();
            dataLength = reader.readInt();
            highFlag = (dataLength & HIGH_BIT) != 0;
            dataLength &= COORD_MASK;
            if (hasRingCounts) {
                ringCount = reader.readShort();
            } else {
                ringCount = 1;
            }
            // In the compressed form the label point comes before the origin, as two shorts, so it
            // is held in locals and offset once the origin is read; the bounds are then read
            // relative to the same origin.
            if (hasCompressedCoords(type)) {
                short labelX = reader.readShort();
                short labelY = reader.readShort();
                relativeCoords = true;
                // The origin is allocated once and reused for later records; the copy constructor
                // copies it only when it exists.
                if (origin == null) {
                    origin = new IntPoint();
                }
                origin.read(reader);
                labelPoint.set(labelX, labelY, origin);
                polygonBounds.read(reader, origin);
            } else {
                relativeCoords = false;
                labelPoint.read(reader);
                polygonBounds.read(reader);
            }
            pen = mapFile.getPen(reader.readUnsignedByte());
            // Only regions carry a brush index; polylines leave brush null, and getRendition
            // relies on that.
            if (polyType == 3) {
                brush = mapFile.getBrush(reader.readUnsignedByte());
            } else {
                brush = null;
            }
            if (dataReader == null) {
                dataReader = new FeatureReader(mapFile);
            }
            dataReader.seek(blockOffset);
            // The block reached by the seek must be of type 3 before any ring descriptor is read
            // from it.
            if (dataReader.getBlockType() != 3) {
                throw new MapFileException("Invalid data block");
            }
            for (int i = 0; i < ringCount; i++) {
                Ring ring;
                if (i < rings.size()) {
                    ring = (Ring) rings.get(i);
                } else {
                    ring = new Ring();
                    rings.add(ring);
                }
                // Records with descriptors read one per ring from the data block. A plain polyline
                // derives its single ring's point count from the data length, at 4 bytes per point
                // when compressed and 8 otherwise, so a length of 80 gives 20 or 10 points.
                if (hasRingCounts) {
                    ring.read(dataReader);
                } else {
                    ring.pointCount = dataLength
                            / (hasCompressedCoords(type) ? 4 : 8);
                }
            }
            // The reader position after the descriptor loop is where point iteration starts.
            dataStart = dataReader.getPosition();
            rewind();
        }
    }

    /**
     * Decides by the bounds' size and ignores the point: width and height both below 0xFFFF choose
     * the compressed code, anything larger the full one, so a width of 70000 turns 13 into 14.
     */
    void adjustTypeForPoint(IntPoint origPoint) {
        IntRect i_bounds = getIntBounds();
        if ((i_bounds.width() < 0xFFFF) && (i_bounds.height() < 0xFFFF)) {
            type = floorToType(type);
        } else {
            type = ceilToType(type);
        }
    }

    public int getType() {
        return polyType;
    }

    public int getPointListCount() {
        return ringCount;
    }

    public PointList getNextPointList() throws IOException {
        // ringIndex is -1 after rewind, so with ringCount 3 the calls return rings 0, 1 and 2 and
        // the fourth returns null; with ringCount 0 the first call already returns null.
        if (ringIndex >= (ringCount - 1)) {
            return null;
        }
        // Unread points of the previous ring are skipped so the reader reaches the next ring's
        // data; on the first call there is no current ring yet.
        if (ringIndex >= 0) {
            skipPoints(currentRing.pointCount - pointsRead);
        }
        ringIndex++;
        pointsRead = 0;
        // With descriptors, the ring is found by matching its stored offset against byteOffset,
        // not by index; if none matches, MapFileException is thrown.
        if (hasRingCounts) {
            currentRing = null;
            for (int i = 0; i < ringCount; i++) {
                Ring ring = (Ring) rings.get(i);
                if (ring.offset == byteOffset) {
                    currentRing = ring;
                    break;
                }
            }
            if (currentRing == null) {
                throw new MapFileException("Can't find CurOffset");
            }
        } else {
            // Without descriptors there is a single ring, taken by index.
            currentRing = (Ring) rings.get(ringIndex);
        }
        return this;
    }

    public int getPointCount() {
        return currentRing.pointCount;
    }

    /**
     * Retrieves the next points' X,Y coordinates.
     *
     * @param result Points are returned as [x,y,x,y] values
     * in map coords
     * @param offset index into <code>result</code> array
     * @param count number of points to retrieve
     */
    public void getNextPoints(double[] result, int offset, int count) throws IOException {
        // pointsRead is raised before the check, so a request past the ring's point count throws
        // before any coordinate is read.
        pointsRead += count;
        if (pointsRead > currentRing.pointCount) {
            throw new MapFileException("Tried to get too many points.");
        }
        FeatureReader reader = dataReader;
        // Relative coordinates are shorts added to the origin; absolute ones are full ints.
        if (relativeCoords) {
            int originX = origin.x;
            int originY = origin.y;
            for (int i = offset, limit = offset + 2 * count; i < limit; ) {
                result[i++] = originX + reader.readShort();
                result[i++] = originY + reader.readShort();
            }
        } else {
            for (int i = offset, limit = offset + 2 * count; i < limit; ) {
                result[i++] = reader.readInt();
                result[i++] = reader.readInt();
            }
        }
        // byteOffset advances by 8 per point in both modes, and getNextPointList compares it with
        // the ring offsets.
        byteOffset += (count * 8);
        // The values are converted in place, starting at offset.
        transform.forward(result, offset, count);
    }

    /**
     * Consumes the points without storing them, using the same widths as getNextPoints, and keeps
     * pointsRead and byteOffset in step so the next ring can be found.
     */
    private void skipPoints(int count) throws IOException {
        if ((pointsRead += count) > currentRing.pointCount) {
            throw new MapFileException("Tried to skip too many points.");
        }
        for (int i = 0; i < count; i++) {
            if (relativeCoords) {
                dataReader.readShort();
                dataReader.readShort();
            } else {
                dataReader.readInt();
                dataReader.readInt();
            }
        }
        byteOffset += (count * 8);
    }

    Rendition getRendition() {
        // Regions return pen and brush, and polylines return the pen alone.
        return brush == null ? new TABRendition(new Style[]{pen}) : new TABRendition(new Style[]{pen, brush});
    }

    boolean hasHighFlag() {
        return highFlag;
    }

    IntRect getIntBounds() {
        return polygonBounds;
    }

    public DoublePoint getLabelPoint(DoublePoint labelPoint) {
        DoublePoint ret = null;
        // Polylines (polyType 2), and geometries with labels disabled, get null; otherwise the
        // given point is filled, or a new one is made when it is null, and then transformed in
        // place.
        if (isLabelEnabled() && (polyType != 2)) {
            if (labelPoint == null) {
                ret = new DoublePoint();
            } else {
                ret = labelPoint;
            }
            ret.set(this.labelPoint);
            transform.forward(ret);
        }
        return ret;
    }

    // Geometry methods
    public void rewind() throws IOException {
        // This needs dataReader, which readHeader and the copy constructor create before calling
        // it. byteOffset starts past the descriptor table at 24 bytes per ring with short counts
        // and 28 with int counts, so two rings with short counts start at 48.
        ringIndex = -1;
        byteOffset = ringCount * (shortCoords ? 24 : 28);
        dataReader.seek(dataStart);
    }

    public Geometry getCopy() throws Exception {
        return new TabPolygonGeometry(this);
    }

    // accessors for inner class
    static boolean usesShortCoords(TabPolygonGeometry geom) {
        // Ring.read uses these static accessors to choose short or int point counts and relative
        // or absolute bounds.
        return geom.shortCoords;
    }

    static boolean hasOrigin(TabPolygonGeometry geom) {
        return geom.relativeCoords;
    }

    static IntPoint getOrigin(TabPolygonGeometry geom) {
        return geom.origin;
    }

    /**
     * One ring descriptor: point count, a flag, the ring's bounds and the byte offset of its data,
     * which getNextPointList matches against byteOffset.
     */
    private final class Ring {

        int pointCount;
        short flag;
        IntRect bounds;
        int offset;

        Ring() {
            this.bounds = new IntRect();
        }

        /**
         * Field order is point count (short or int, by shortCoords), then flag, then bounds
         * (relative to the origin when coordinates are relative), then the data offset.
         */
        void read(DataInput reader) throws IOException {
            if (usesShortCoords(TabPolygonGeometry.this)) {
                pointCount = reader.readShort();
            } else {
                pointCount = reader.readInt();
            }
            flag = reader.readShort();
            if (hasOrigin(TabPolygonGeometry.this)) {
                bounds.read(reader, getOrigin(TabPolygonGeometry.this));
            } else {
                bounds.read(reader);
            }
            offset = reader.readInt();
        }

    }

}
