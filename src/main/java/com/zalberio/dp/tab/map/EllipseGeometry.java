/*
 * Turns an ellipse feature read from a map file into a closed 361-point outline with a pen and a
 * brush. readHeader reads the bounding rectangle and the two style indexes, then derives center
 * and radii. getNextPointList returns this object once, and getNextPoints computes points on
 * demand from the shared pointIndex cursor. rewind resets both cursors and runs at the end of
 * readHeader and of the copy constructor.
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
import com.zalberio.util.MathUtil;

import java.io.IOException;

/**
 * The geometry returned when there is a an elipse feature.
 */
class EllipseGeometry extends TabGeometry implements VectorGeometry, PointList {
    
    private IntRect ellipseBounds = new IntRect();
    
    private int pointListIndex;
    private int pointIndex;
    /**
     * One point per degree from 0 to 359, plus index 360 which repeats point 0 to close the
     * outline.
     */
    private final int pointCount = 361;
    private double radiusX;
    private double radiusY;
    private double centerX;
    private double centerY;
    private Brush brush;
    private Pen pen;
    
    EllipseGeometry(MapFile mapFile, CoordSys coSy) {
        super(mapFile, coSy);
    }
    
    EllipseGeometry(EllipseGeometry ellipGeom) throws Exception {
        super(ellipGeom);
        ellipseBounds = new IntRect(ellipGeom.ellipseBounds);
        centerX = ellipGeom.centerX;
        centerY = ellipGeom.centerY;
        radiusX = ellipGeom.radiusX;
        radiusY = ellipGeom.radiusY;
        pen = ellipGeom.pen;
        brush = ellipGeom.brush;
        rewind();
    }
    
    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        if (skipData) {
            // Skips the feature's remaining bytes unparsed so the reader stays aligned with the
            // next feature.
            reader.skipBytes(mapFile.getTypeCode(type)-5);
        } else {
            switch (type) {
                case TabGeometry.TYPE_ELLIPSE_COMPRESSED :
                case TabGeometry.TYPE_ELLIPSE :
                    if (TabGeometry.hasCompressedCoords(type)) {
                        // Compressed coordinates are read with the reader's current origin;
                        // uncompressed ones are read as stored.
                        ellipseBounds.read(reader, reader.getOriginX(), reader.getOriginY());
                    } else {
                        ellipseBounds.read(reader);
                    }
                    // The pen index precedes the brush index; each is one unsigned byte looked up
                    // in the map file's style tables.
                    pen = mapFile.getPen(reader.readUnsignedByte());
                    brush = mapFile.getBrush(reader.readUnsignedByte());
                    // Bounds with xmin 0 and width 100 give radiusX 50.0 and centerX 50.0.
                    radiusX = ellipseBounds.width()/2.0;
                    radiusY = ellipseBounds.height()/2.0;
                    centerX = ellipseBounds.xmin+radiusX;
                    centerY = ellipseBounds.ymin+radiusY;
                    rewind();
                    break;
                    
                default :
                    throw new MapFileException("Invalid ellipse feature type");
            }
        }
    }
    
    public int getType() {
        return 3;
    }
    
    public int getPointListCount() {
        return 1;
    }
    
    public PointList getNextPointList() {
        // Yields this object on the first call and null afterwards until rewind.
        return (pointListIndex++ < 1) ? this : null;
    }
    
    public int getPointCount() {
        return pointCount;
    }
    
    public void getNextPoints(double [] buffer, int offset, int numpoints)
    throws IOException {
        // Requests may be split across calls, but together they cannot pass 361 points.
        if (pointIndex+numpoints > pointCount) {
            throw new MapFileException("Tried to get too many points.");
        }
        for (int i=0, idx=offset; i<numpoints; i++, idx+=2) {
            // the last point repeats the first one to close the ellipse
            final double indAngle = (pointIndex == 360) ? 0D : MathUtil.degreesToRadians(pointIndex*360.0/360);
            buffer[idx] = centerX+radiusX*Math.cos(indAngle);
            buffer[idx+1] = centerY+radiusY*Math.sin(indAngle);
            pointIndex++;
        }
        // Buffer holds x,y pairs from offset; the inherited transform converts them in place.
        transform.forward(buffer, offset, numpoints);
    }
    
    Rendition getRendition() {
        return new TABRendition(new Style[] {pen, brush});
    }
    
    IntRect getIntBounds() {
        return ellipseBounds;
    }
    
    public void rewind() {
        pointIndex = 0;
        pointListIndex = 0;
    }
    
    public Geometry getCopy() throws Exception {
        return new EllipseGeometry(this);
    }
}
