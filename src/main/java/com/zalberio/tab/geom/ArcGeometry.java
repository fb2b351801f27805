package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * Representation of an ArcGeometry in a MapinfoFile.
 */
public class ArcGeometry extends AbstractGeometry {

    private IntRect internalBounds = new IntRect();
    private IntRect internalEllipseBounds = new IntRect();

    /**
     * Defaults to the end (int) form; writeData and getByteSize pick the form again through
     * updateTypeCode.
     */
    private byte typeCode = TYPE_11;

    private double beginAngle;
    private double endAngle;
    private Pen pen;
    private double radiusX;
    private double radiusY;
    private DoublePoint center = null;
    private DoubleRect bounds = null;
    private DoubleRect ellipseBounds = null;

    /**
     * Used by getAbstractGeometry; every field is filled later by read.
     */
    ArcGeometry() {
    }


    /**
     * Creates a new instance of <code>ArcGeometry</code>. The center
     * point is a reference to the point passed in.
     *
     * @param center     center of this <code>ArcGeometry</code>, cannot be null
     * @param beginAngle begin angle of this <code>ArcGeometry</code>, unit is deg
     * @param endAngle   end angle of this <code>ArcGeometry</code>, unit is deg
     * @param pen        pen of this <code>ArcGeometry</code>
     * @param radiusX    the logical x radius of the underlying ellipse
     * @param radiusY    the logical y radius of the underlying ellipse
     */

    public ArcGeometry(DoublePoint center, double beginAngle, double endAngle, double radiusX, double radiusY, Pen pen) {
        if (center == null) {
            throw new IllegalArgumentException("Center point cannont be null");
        }

        this.center = center;
        this.beginAngle = beginAngle;
        this.endAngle = endAngle;
        this.pen = pen;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }


    /**
     * Center and pen are copied; the cached bounds are not, so the copy recomputes them on first
     * use.
     */
    public ArcGeometry(ArcGeometry anArcGeo) {
        super(anArcGeo);

        center = new DoublePoint(anArcGeo.getCenter());

        beginAngle = anArcGeo.getBeginAngle();
        endAngle = anArcGeo.getEndAngle();
        radiusX = anArcGeo.getRadiusX();
        radiusY = anArcGeo.getRadiusY();
        pen = new Pen(anArcGeo.getPen());
    }


    public Object clone() {
        return new ArcGeometry(this);
    }


    //
    //  s u p e r c l a s s
    //

    protected void readData(MIByteBuffer input, PagedBuffer dataPage) {

        switch (getTypeCode()) {
            case TYPE_10:
            case TYPE_11:

                // read interior data
                beginAngle = input.getShort() / 10.0;
                endAngle = input.getShort() / 10.0;

                // Ensures endAngle > beginAngle, e.g. begin 350 and end 10 give end 370. Equal
                // angles become a full 360-degree sweep.
                while (endAngle <= beginAngle) {
                    endAngle += 360;
                }

                // Order on disk is ellipse bounds, then arc bounds, each as xmin, ymin, xmax,
                // ymax.
                if (isStartCode(getTypeCode())) {
                    // read the shorts
                    int baseX = getGeometryBlock().getBasePoint().x;
                    int baseY = getGeometryBlock().getBasePoint().y;
                    internalEllipseBounds.set(input.getShort() + baseX, input.getShort() + baseY, input.getShort() + baseX, input.getShort() + baseY);
                    internalBounds.set(input.getShort() + baseX, input.getShort() + baseY, input.getShort() + baseX, input.getShort() + baseY);
                }
                else {
                    // read the ints
                    // in this case the x and y were not converted to deltas from their defined base point for this geom block
                    // so no need to convert
                    internalEllipseBounds.set(input.getInt(), input.getInt(), input.getInt(), input.getInt());
                    internalBounds.set(input.getInt(), input.getInt(), input.getInt(), input.getInt());
                }

                // The pen id is one unsigned byte, 0 to 255.
                int penId = MIByteBuffer.unsignByte(input.get());
                pen = penId >= 0 ? getMapFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;

                // these can be calculated from internalEllipseBoudns
                radiusX = internalEllipseBounds.width() / 2.0;
                radiusY = internalEllipseBounds.height() / 2.0;
                center = getMapFile().toUserCoordinates(new IntPoint(internalEllipseBounds.xmin + radiusX, internalEllipseBounds.ymin + radiusY));
                radiusX /= getMapFile().getScaleFactorX();
                radiusY /= getMapFile().getScaleFactorY();
                break;

            default:
                throw new UnsupportedGeometryException(getTypeCode());
        }
    }


    protected void writeData(MIByteBuffer out) {
        // Both rectangles are rebuilt from center, radii and angles before updateTypeCode picks
        // the form from them.
        internalEllipseBounds = getInternalEllipseBounds();
        internalBounds = getInternalBounds();
        updateTypeCode();

        switch (getTypeCode()) {
            case TYPE_10:
            case TYPE_11:

                // fill in interior data
                out.putShort((short) (beginAngle * 10));
                out.putShort((short) (endAngle * 10));
                if (isStartCode(getTypeCode())) {
                    int baseX = getGeometryBlock().getBasePoint().x;
                    int baseY = getGeometryBlock().getBasePoint().y;
                    out.putShort((short) (internalEllipseBounds.xmin - baseX));
                    out.putShort((short) (internalEllipseBounds.ymin - baseY));
                    out.putShort((short) (internalEllipseBounds.xmax - baseX));
                    out.putShort((short) (internalEllipseBounds.ymax - baseY));
                    out.putShort((short) (internalBounds.xmin - baseX));
                    out.putShort((short) (internalBounds.ymin - baseY));
                    out.putShort((short) (internalBounds.xmax - baseX));
                    out.putShort((short) (internalBounds.ymax - baseY));
                }
                else {
                    out.putInt(internalEllipseBounds.xmin);
                    out.putInt(internalEllipseBounds.ymin);
                    out.putInt(internalEllipseBounds.xmax);
                    out.putInt(internalEllipseBounds.ymax);
                    out.putInt(internalBounds.xmin);
                    out.putInt(internalBounds.ymin);
                    out.putInt(internalBounds.xmax);
                    out.putInt(internalBounds.ymax);
                }
                // The pen id is written as a single byte.
                out.put((byte) getMapFile().getStyleTable().getId(getPen()));
                break;
            default:
                throw new UnsupportedGeometryException(getTypeCode());
        }
    }


    protected byte getTypeCode() {
        return typeCode;
    }


    protected void setTypeCode(byte typeCode) {
        this.typeCode = typeCode;
    }


    public int getByteSize() {
        // This may change the type code and needs the geometry block. 26 = 5 header + 4 angle
        // bytes + 8 shorts + 1 pen byte. 42 = 5 + 4 + 8 ints + 1.
        updateTypeCode();
        if (isStartCode(getTypeCode())) {
            return 26;
        }
        else {
            return 42;
        }
    }


    /**
     * Returns the pen of this arc.
     */
    public Style[] getStyles() {
        return new Style[]{getPen()};
    }


    /**
     * Gets the pen style pattern
     *
     * @return pen style of this ArcGeometry
     */
    public Pen getPen() {
        if (pen == null) {
            pen = getDefaultPen();
        }
        return pen;
    }

    /**
     * Get the type of this geometry.
     */
    public int getType() {
        return 5;
    }


    /**
     * Return the geometry's bounds (without line width).
     */
    public DoubleRect getBounds() {
        // Computed once from center, angles and radii, then cached. The radii take the signs of
        // the axes in which the angles are given.
        if (bounds == null) {
            bounds = GeometryUtilities.getBounds(center, beginAngle, endAngle, getSignX() * Math.abs(radiusX), getSignY() * Math.abs(radiusY));
        }

        return bounds;
    }


    /**
     * The angles are those of the .MAP's integer space, so the arc is mirrored about its centre on
     * each axis that the file's quadrant reverses: -1 for a reversed x axis, as in long/lat
     * tables, else 1. An arc not yet in a table is taken as long/lat.
     */
    public int getSignX() {
        return getMapFile() == null || getMapFile().getScaleFactorX() < 0 ? -1 : 1;
    }


    /**
     * -1 if the file's quadrant reverses the y axis, else 1; see getSignX.
     */
    public int getSignY() {
        return getMapFile() != null && getMapFile().getScaleFactorY() < 0 ? -1 : 1;
    }


    public DoubleRect getEllipseBounds(){
        if ( ellipseBounds == null ) {
            ellipseBounds = GeometryUtilities.getBounds( center, radiusX, radiusY );
        }

        return ellipseBounds;
    }


    public IntRect getInternalEllipseBounds() {
        // Converted again on every call; the result is not cached.
        return getMapFile().toSystemCoordinates(getEllipseBounds());
    }


    public IntRect getInternalBounds() {
        return getMapFile().toSystemCoordinates(getBounds());
    }


    /**
     * ArcGeometry does not return a centroid.
     *
     * @return <code>null</code>
     */
    public DoublePoint getCentroid() {
        return null;
    }


    /**
     * Gets the RadiusX of this <code>ArcGeometry</code>
     *
     * @return the RadiusX of this <code>ArcGeometry</code>
     */
    public double getRadiusX() {
        return Math.abs(radiusX);
    }


    /**
     * Gets the RadiusY of this <code>ArcGeometry</code>
     *
     * @return the RadiusY of this <code>ArcGeometry</code>
     */
    public double getRadiusY() {
        return Math.abs(radiusY);
    }


    public double getBeginAngle() {
        return beginAngle;
    }


    public double getEndAngle() {
        return endAngle;
    }


    /**
     * Gets the center of the arc
     *
     * @return center of the arc
     */
    public DoublePoint getCenter() {
        return center;
    }

}
