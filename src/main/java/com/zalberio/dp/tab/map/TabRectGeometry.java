/*
 * Reads a rectangle record (its bounds plus pen and brush indexes) and presents it as a region
 * with one closed ring of five corner points. readHeader fills the fields and rewinds;
 * getNextPointList hands out this object once, and getNextPoints builds the corners from the
 * bounds and converts them to the caller's coordinate system.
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
import com.zalberio.util.IntRect;

import java.io.IOException;

class TabRectGeometry extends TabGeometry implements VectorGeometry, PointList {

    private IntRect rectBounds = new IntRect();
    /**
     * Cursors for iteration: the number of point lists handed out, and the number of corners
     * already returned, from 0 to 5.
     */
    private int pointListsRead;
    private int pointIndex;
    private Pen pen;
    private Brush brush;

    TabRectGeometry(MapFile mapFile, CoordSys coordSys) {
        super(mapFile, coordSys);
    }

    TabRectGeometry(TabRectGeometry orig) throws Exception {
        super(orig);
        rectBounds = new IntRect(orig.rectBounds);
        brush = orig.brush;
        pen = orig.pen;
        rewind();
    }

    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        // A flagged record is skipped, keeping the previous bounds, pen and brush and leaving the
        // cursors unchanged.
        if (skipData) {
            reader.skipBytes(mapFile.getTypeCode(type) - 5);
        } else {
            switch (type) {
                case TabGeometry.TYPE_RECT_COMPRESSED:
                case TabGeometry.TYPE_RECT:
                    // Compressed bounds are read relative to the origin the reader supplies.
                    if (hasCompressedCoords(type)) {
                        rectBounds.read(reader, reader.getOriginX(), reader.getOriginY());
                    } else {
                        rectBounds.read(reader);
                    }
                    pen = mapFile.getPen(reader.readUnsignedByte());
                    brush = mapFile.getBrush(reader.readUnsignedByte());
                    rewind();
                    break;
                default:
                    throw new MapFileException("Invalid rectangle feature type");
            }
        }
    }

    // VectorGeometry methods
    public int getType() {
        // 3 matches the region code used by TabPolygonGeometry.
        return 3;
    }

    public int getPointListCount() {
        return 1;
    }

    // VectorGeometry methods
    public PointList getNextPointList() {
        // Returns this on the first call after rewind and null after that.
        return (pointListsRead++ < 1) ? this : null;
    }

    // PointList methods
    public int getPointCount() {
        return 5;
    }

    /**
     * Retrieves the next points' X,Y coordinates.
     *
     * @param result Points are returned as [x,y,x,y] values in map coords.
     * @param offset index into <code>result</code>
     * @param count number of points to retrieve.
     */
    public void getNextPoints(double[] result, int offset, int count) throws IOException {
        if (pointIndex + count > 5) {
            throw new MapFileException("Tried to get too many points.");
        }
        // i moves two places per corner, so (i - offset) / 2 counts the corners written. Corners
        // run xmin/ymin, xmin/ymax, xmax/ymax, xmax/ymin, and then back to xmin/ymin at index 4,
        // which closes the ring; pointIndex 2, for example, yields (xmax, ymax).
        for (int i = offset; (i - offset) / 2 < count; pointIndex++) {
            result[i++] = (pointIndex == 2) || (pointIndex == 3) ? rectBounds.xmax
                    : rectBounds.xmin;
            result[i++] = (pointIndex == 1) || (pointIndex == 2) ? rectBounds.ymax
                    : rectBounds.ymin;
        }
        // Converts exactly the count points just written, starting at offset.
        transform.forward(result, offset, count);
    }

    Rendition getRendition() {
        // Always pen and brush, in a new rendition on each call.
        return new TABRendition(new Style[]{pen, brush});
    }

    /**
     * The stored bounds object itself is returned, not a copy.
     */
    IntRect getIntBounds() {
        return rectBounds;
    }

    // Geometry methods
    public void rewind() {
        pointIndex = 0;
        pointListsRead = 0;
    }

    public Geometry getCopy() throws Exception {
        return new TabRectGeometry(this);
    }

}
