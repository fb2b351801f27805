/*
 * Turns an arc feature read from a map file into one 360-point polyline. readHeader reads the
 * start and end angles, the bounds of the full ellipse and of the arc, and a pen index, then
 * derives the ellipse's center and radii. getNextPointList and getNextPoints then hand out the
 * single point list, computing each point on demand. The cursors pointListIndex and pointIndex
 * persist between calls, so rewind must run before the points are read again.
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
import com.zalberio.util.IntRect;
import com.zalberio.util.MathUtil;

import java.io.IOException;

/**
 * The geometry returned when there is a an arc feature.
 */
class ArcGeometry extends TabGeometry implements VectorGeometry, PointList {
    
    /**
     * Extent of the arc itself, as returned by getIntBounds; ellipseBounds is the whole ellipse
     * the arc lies on and only feeds the center and radii.
     */
    private IntRect arcBounds = new IntRect();
    private IntRect ellipseBounds = new IntRect();
    private int pointListIndex;
    private int pointIndex;
    /**
     * The arc is always sampled into this many points, however wide its sweep.
     */
    private final int pointCount = 360;
    private double startAngle;
    private double endAngle;
    private double radiusX;
    private double radiusY;
    private double centerX;
    private double centerY;
    private Pen pen;
    
    ArcGeometry(MapFile mapFile, CoordSys coSy) {
        super(mapFile, coSy);
    }
    
    ArcGeometry(ArcGeometry arcGeom) throws Exception {
        super(arcGeom);
        arcBounds = new IntRect(arcGeom.arcBounds);
        ellipseBounds = new IntRect(arcGeom.ellipseBounds);
        pen = arcGeom.pen;
        startAngle = arcGeom.startAngle;
        endAngle = arcGeom.endAngle ;
        radiusX = arcGeom.radiusX;
        radiusY = arcGeom.radiusY;
        centerX = arcGeom.centerX;
        centerY = arcGeom.centerY;
        rewind();
    }
    
    void readHeader(int type, FeatureReader reader) throws IOException {
        super.readHeader(type, reader);
        if (skipData) {
            // Skips this feature's remaining bytes unparsed so the reader stays aligned with the
            // next feature.
            reader.skipBytes(mapFile.getTypeCode(type)-5);
        } else {
            switch(type) {
                case TabGeometry.TYPE_ARC_COMPRESSED :
                case TabGeometry.TYPE_ARC :
                    // Angles are stored in tenths of a degree, so a stored 900 becomes 90.0.
                    startAngle = reader.readShort()/10.0;
                    endAngle = reader.readShort()/10.0;
                    // Pushes the end past the start so the sweep runs upward from the start angle:
                    // start 350.0 and end 10.0 give an end of 370.0, and equal angles give a full
                    // 360-degree sweep.
                    while (endAngle <= startAngle) {
                        endAngle+=360D;
                    }
                    if (TabGeometry.hasCompressedCoords(type)) {
                        int originX = reader.getOriginX();
                        int originY = reader.getOriginY();
                        ellipseBounds.read(reader, originX, originY);
                        arcBounds.read(reader, originX, originY);
                    } else {
                        ellipseBounds.read(reader);
                        arcBounds.read(reader);
                    }
                    pen = mapFile.getPen(reader.readUnsignedByte());
                    // Center and radii come from the ellipse bounds: xmin 100 and width 40 give
                    // radiusX 20.0 and centerX 120.0.
                    radiusX = ellipseBounds.width()/2.0;
                    radiusY = ellipseBounds.height()/2.0;
                    centerX = ellipseBounds.xmin+radiusX;
                    centerY = ellipseBounds.ymin+radiusY;
                    rewind();
                    break;
                    
                default :
                    throw new MapFileException("Invalid arc feature type");
            }
        }
    }
    
    public int getType() {
        return 2;
    }
    
    public int getPointListCount() {
        return 1;
    }
    
    public PointList getNextPointList() {
        return (pointListIndex++ < 1) ? this : null;
    }
    
    public int getPointCount() {
        return pointCount;
    }
    
    public void getNextPoints(double [] buffer, int offset, int numpoints)
    throws IOException {
        if (pointIndex+numpoints > pointCount) {
            throw new MapFileException("Tried to get too many points.");
        }
        for (int i=0, idx=offset; i<numpoints; i++, idx+=2) {
            // Splits the sweep into 359 equal steps so point 0 lands on the start angle and point
            // 359 on the end; start 0 and end 90 give steps of about 0.25 degrees.
            final double indAngle = MathUtil.degreesToRadians(startAngle+pointIndex*(endAngle-startAngle)/359.0);
            buffer[idx] = centerX+radiusX*Math.cos(indAngle);
            buffer[idx+1] = centerY+radiusY*Math.sin(indAngle);
            pointIndex++;
        }
        // Points are built in the file's integer coordinate space and then converted in place; the
        // buffer holds x,y pairs, so it needs 2*numpoints slots from offset.
        transform.forward(buffer, offset, numpoints);
    }
    
    public Rendition getRendition() {
        return new TABRendition(new Style[] {pen});
    }
    
    IntRect getIntBounds() {
        return arcBounds;
    }
    
    public void rewind() {
        pointIndex = 0;
        pointListIndex = 0;
    }
    
    public Geometry getCopy() throws Exception {
        return new ArcGeometry(this);
    }
}
