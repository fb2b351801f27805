/*
 * Turns a rounded-rectangle feature read from a map file into a closed 41-point outline built from
 * four quarter-ellipse corners. readHeader reads the corner radii, the rectangle and the pen and
 * brush indexes. getNextPoints computes each point from pointIndex, which selects the corner and
 * the angle within it, then passes the batch through the inherited transform. rewind resets the
 * cursors and runs after reading and after copying.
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
 * Round rectangle geometry.
 */
class RoundRectGeometry extends TabGeometry implements VectorGeometry, PointList {
    
    private IntRect rectBounds = new IntRect();
    private int pointListIndex;
    private int pointIndex;
    private Pen pen;
    private Brush brush;
    /**
     * Four corners of 10 points each, plus point 40, which lands back on point 0 and closes the
     * outline.
     */
    private final int pointCount = 41;
    private double cornerRadiusX;
    private double cornerRadiusY;
    
    RoundRectGeometry(MapFile mapFile, CoordSys coSy) {
        super(mapFile, coSy);
    }
    
    RoundRectGeometry(RoundRectGeometry rectGeom) throws Exception {
        super(rectGeom);
        rectBounds = new IntRect(rectGeom.rectBounds);
        brush = rectGeom.brush;
        pointIndex = rectGeom.pointIndex;
        pointListIndex = rectGeom.pointListIndex;
        cornerRadiusX = rectGeom.cornerRadiusX;
        cornerRadiusY = rectGeom.cornerRadiusY;
        pen = rectGeom.pen;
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
                
                case TabGeometry.TYPE_ROUND_RECT_COMPRESSED :
                case TabGeometry.TYPE_ROUND_RECT :
                    if (TabGeometry.hasCompressedCoords(type)) {
                        // The stored value is halved, so 30 gives a radius of 15.0.
                        cornerRadiusX = reader.readShort()/2.0;
                        cornerRadiusY = reader.readShort()/2.0;
                        int originX = reader.getOriginX();
                        int originY = reader.getOriginY();
                        // The four bounds values are read as shorts, each offset by the origin's x
                        // or y to give absolute coordinates.
                        rectBounds.set(originX+reader.readShort(), originY+reader.readShort(),
                                    originX+reader.readShort(), originY+reader.readShort());
                    } else {
                        // The uncompressed layout stores 32-bit radii and absolute rectangle
                        // values with no origin offset.
                        cornerRadiusX = reader.readInt()/2.0;
                        cornerRadiusY = reader.readInt()/2.0;
                        rectBounds.set( reader.readInt(), reader.readInt(),
                                     reader.readInt(), reader.readInt());
                    }
                    // The pen index precedes the brush index, each one unsigned byte looked up in
                    // the map file's style tables.
                    pen = mapFile.getPen(reader.readUnsignedByte());
                    brush = mapFile.getBrush(reader.readUnsignedByte());
                    rewind();
                    break;
                    
                default :
                    throw new MapFileException("Invalid round rectangle feature type");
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
        return (pointListIndex++ < 1) ? this : null;
    }
    
    public int getPointCount() {
        return pointCount;
    }
    
    public void getNextPoints(double [] buffer, int offset, int numpoints) throws IOException {
        if (pointIndex+numpoints > pointCount) {
            throw new MapFileException("Tried to get too many points.");
        }
        
        // Absolute radii are used so that negative stored radii still give corners inset inside
        // the rectangle.
        final double absRadiusX = Math.abs(cornerRadiusX);
        final double absRadiusY = Math.abs(cornerRadiusY);
        
        for (int i=0, idx=offset; i<numpoints; i++, idx+=2) {
            // each corner is drawn with 10 points; section selects the corner
            final int section = (pointIndex*4/40)%4;
            // Section 0 centers its arc at the xmax,ymax corner, 1 at xmin,ymax, 2 at xmin,ymin
            // and 3 at xmax,ymin, each inset by the radii; indexes 0 to 9 give section 0 and index
            // 40 wraps back to section 0.
            final double originX = (section==0 || section==3) ? rectBounds.xmax-absRadiusX : rectBounds.xmin+absRadiusX;
            final double originY = (section==0 || section==1) ? rectBounds.ymax-absRadiusY : rectBounds.ymin+absRadiusY;
            // Each corner spans 90 degrees in 9 steps of 10 degrees; pointIndex 15 gives section 1
            // and an angle of 90+90*5/9 = 140 degrees.
            final double indAngle = MathUtil.degreesToRadians(section*90.0+90.0*(pointIndex%10)/9);
            buffer[idx] = originX+absRadiusX*Math.cos(indAngle);
            buffer[idx+1] = originY+absRadiusY*Math.sin(indAngle);
            pointIndex++;
        }
        
        // Buffer holds x,y pairs from offset; the transform converts the whole batch in place.
        transform.forward(buffer, offset, numpoints);
    }
    
    Rendition getRendition() {
        return new TABRendition(new Style[] {pen, brush});
    }
    
    IntRect getIntBounds() {
        return rectBounds;
    }
    
    public void rewind() {
        pointIndex = 0;
        pointListIndex = 0;
    }
    
    public Geometry getCopy() throws Exception {
        return new RoundRectGeometry(this);
    }
}
