/*
 * Reads a straight-line record, two end points and a pen index, and presents it as a single point
 * list of two points. readHeader fills the points and pen and rewinds; getNextPointList hands out
 * this object once, and getNextPoints returns the points in the caller's coordinate system. rewind
 * must be called before the list can be walked again.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class TabLineGeometry extends TabGeometry implements VectorGeometry, PointList {

    private IntPoint startPoint = new IntPoint();
    private IntPoint endPoint = new IntPoint();
    private IntRect lineBounds = new IntRect();
    private Pen pen;
    /**
     * pointListIndex counts getNextPointList calls, and pointIndex counts the points already
     * returned, from 0 to 2.
     */
    private int pointListIndex;
    private int pointIndex;

    TabLineGeometry(MapFile mapFile, CoordSys coordSys) {
        super(mapFile, coordSys);
    }

    TabLineGeometry(TabLineGeometry orig) throws Exception {
        super(orig);
        lineBounds = new IntRect(orig.lineBounds);
        pen = orig.pen;
        startPoint = new IntPoint(orig.startPoint);
        endPoint = new IntPoint(orig.endPoint);
        rewind();
    }

    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        if (skipData) {
            // A flagged record is skipped, so the end points and pen keep the previous record's
            // values and the cursors are not rewound.
            reader.skipBytes(mapFile.getTypeCode(type) - 5);
        } else {
            switch (type) {
                case TabGeometry.TYPE_LINE_COMPRESSED:
                case TabGeometry.TYPE_LINE:
                    // The compressed form stores both points relative to the origin the reader
                    // supplies; the other form stores full coordinates.
                    if (hasCompressedCoords(type)) {
                        int originX = reader.getOriginX();
                        int originY = reader.getOriginY();
                        startPoint.read(reader, originX, originY);
                        endPoint.read(reader, originX, originY);
                    } else {
                        startPoint.read(reader);
                        endPoint.read(reader);
                    }
                    pen = mapFile.getPen(reader.readUnsignedByte());
                    break;
                default:
                    throw new MapFileException("Invalid line feature type");
            }
            rewind();
        }
    }

    // VectorGeometry methods
    public int getType() {
        // 2 is the same code TabPolygonGeometry uses for polylines.
        return 2;
    }

    public int getPointListCount() {
        return 1;
    }

    // VectorGeometry methods
    public PointList getNextPointList() {
        // The post-increment makes the first call after rewind return this and every later call
        // return null, as a line has one point list.
        return (pointListIndex++ < 1) ? this : null;
    }

    // PointList methods
    public int getPointCount() {
        return 2;
    }

    /**
     * Retrieves the next points' X,Y coordinates.
     *
     * @param result returned as [x,y,x,y] values in map coords
     * @param offset index into result array
     * @param count number of points to retrieve
     */
    public void getNextPoints(double[] result, int offset, int count) throws IOException {
        // A request past the second point, such as pointIndex 1 with count 2, throws before
        // anything is written.
        if (pointIndex + count > 2) {
            throw new MapFileException("Tried to get too many points");
        }
        for (int i = 0; i < count; i++, pointIndex++) {
            // Index 0 is the start point and index 1 the end point.
            IntPoint pt = (pointIndex == 0) ? startPoint : endPoint;
            result[offset++] = pt.x;
            result[offset++] = pt.y;
        }
        // offset has moved two places per point, so offset - 2 * count is the first value written:
        // with offset 4 and count 2 the values fill 4 to 7 and the transform starts at 4.
        transform.forward(result, offset - 2 * count, count);
    }

//	 TabGeometry methods
    Rendition getRendition() {
        // A new rendition holding only the pen is built on each call.
        return new TABRendition(new Style[]{pen});
    }

    IntRect getIntBounds() {
        // The same rectangle is reset from the two end points on each call.
        lineBounds.set(startPoint, endPoint);
        return lineBounds;
    }

    // Geometry methods
    public void rewind() {
        pointIndex = 0;
        pointListIndex = 0;
    }

    public Geometry getCopy() throws Exception {
        return new TabLineGeometry(this);
    }

}
