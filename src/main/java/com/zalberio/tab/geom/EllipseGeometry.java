package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * This class implements a ellipse geometry.
 */
public class EllipseGeometry extends AbstractGeometry {

    /**
     * Defaults to the end (int) form; writeData and getByteSize pick the form again through
     * updateTypeCode.
     */
    private byte typeCode = TYPE_26;
    /**
     * Null until read or the first getInternalBounds call; once set it is never recomputed.
     */
    private IntRect internalBounds = null;

    private Pen pen;
    private Brush brush;
    private double radiusX;
    private double radiusY;
    private DoublePoint center = null;
    private DoubleRect bounds = null;

    EllipseGeometry() {
    }


    /**
     * Constructs an instance of ellipse geometry.
     *
     * @param center the center of the circle, cannot be null
     * @param radiusX the logical x radius of the circle
     * @param radiusY the logical y radius of the circule
     * @param aPen   pen of the circle
     * @param aBrush  brush of the circle
     */
    public EllipseGeometry(DoublePoint center, double radiusX, double radiusY, Pen aPen, Brush aBrush) {
        if (center == null) {
          throw new IllegalArgumentException("Center point cannot be null");
        }

        this.center = center;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.pen = aPen;
        this.brush = aBrush;
    }


    /**
     * The internal bounds are not copied, so the copy derives them from center and radii.
     */
    public EllipseGeometry(EllipseGeometry anEllipseGeo) {
        super(anEllipseGeo);
        this.center = new DoublePoint(anEllipseGeo.getCenter());
        this.radiusX = anEllipseGeo.getRadiusX();
        this.radiusY = anEllipseGeo.getRadiusY();
        this.pen = new Pen(anEllipseGeo.getPen());
        this.brush = new Brush(anEllipseGeo.getBrush());
    }


    public Object clone() {
        return new EllipseGeometry(this);
    }


    //
    //  s u p e r c l a s s
    //

    protected void readData(MIByteBuffer input, PagedBuffer dataPage) {

        switch (getTypeCode()) {

            case TYPE_25:   // 25
            case TYPE_26:   // 26

                // The start form stores four shorts relative to the block's base point; the end
                // form stores four absolute ints.
                if (isStartCode(getTypeCode())) {
                    // read the shorts
                    int baseX = getGeometryBlock().getBasePoint().x;
                    int baseY = getGeometryBlock().getBasePoint().y;
                    internalBounds = new IntRect(input.getShort() + baseX, input.getShort() + baseY, input.getShort() + baseX, input.getShort() + baseY);
                }
                else {
                    // read the ints
                    internalBounds = new IntRect(input.getInt(), input.getInt(), input.getInt(), input.getInt());
                }
                // Pen id, then brush id, each one unsigned byte.
                int penId = MIByteBuffer.unsignByte(input.get());
                pen = penId >= 0 ? getMapFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;
                int brushId = MIByteBuffer.unsignByte(input.get());
                brush = brushId >= 0 ? getMapFile().getStyleTable().getBrush(brushId) : Brush.DEFAULT_BRUSH;

                radiusX = internalBounds.width() / 2.0;
                radiusY = internalBounds.height() / 2.0;
                // The center is taken in internal units before the radii are scaled down, e.g.
                // width 4000 with scale factor 2000 gives radiusX 1.0.
                center = getMapFile().toUserCoordinates(new IntPoint(internalBounds.xmin + radiusX, internalBounds.ymin + radiusY));
                radiusX /= getMapFile().getScaleFactorX();
                radiusY /= getMapFile().getScaleFactorY();
                break;

            default:
                throw new UnsupportedGeometryException(getTypeCode());
        }
    }


    protected void writeData(MIByteBuffer out) {
        // Fills internalBounds when it is null; updateTypeCode and the writes below read that
        // field.
        getInternalBounds();
        updateTypeCode();
        switch (getTypeCode()) {
            case TYPE_25:   // 25
            case TYPE_26:   // 26
                if (isStartCode(getTypeCode())) {
                    // write the shorts
                    int baseX = getGeometryBlock().getBasePoint().x;
                    int baseY = getGeometryBlock().getBasePoint().y;
                    out.putShort((short) (internalBounds.xmin - baseX));
                    out.putShort((short) (internalBounds.ymin - baseY));
                    out.putShort((short) (internalBounds.xmax - baseX));
                    out.putShort((short) (internalBounds.ymax - baseY));
                }
                else {
                    // write the ints
                    out.putInt(internalBounds.xmin);
                    out.putInt(internalBounds.ymin);
                    out.putInt(internalBounds.xmax);
                    out.putInt(internalBounds.ymax);
                }
                StyleTable styleTable = getMapFile().getStyleTable();
                out.put((byte) styleTable.getId(getPen()));
                out.put((byte) styleTable.getId(getBrush()));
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
        // This may change the type code and needs the geometry block. 15 = 5 header + 4 shorts + 2
        // style bytes. 23 = 5 + 4 ints + 2.
        updateTypeCode();
        if (isStartCode(getTypeCode())) {
            return 15;
        }
        else {
            return 23;
        }
    }


    /**
     * Returns the pen and the brush of the ellipse.
     */
    public Style[] getStyles() {
        return new Style[]{getPen(), getBrush()};
    }


    /**
     * Returns the pen of the ellipse
     *
     * @return the pen of the ellipse
     */
    public Pen getPen() {
        if (pen == null) {
            pen = getDefaultPen();
        }

        return pen;
    }


    /**
     * Returns the brush of the ellipse
     *
     * @return brush of the ellipse
     */
    public Brush getBrush() {
        if (brush == null) {
            brush = getDefaultBrush();
        }

        return brush;
    }


    /**
     * Get the type of this geometry.
     */
    public int getType() {
        return 6;
    }


    /**
     * Return the geometry's bounds (without line width).
     */
    public DoubleRect getBounds() {
        if (bounds == null) {
            bounds = GeometryUtilities.getBounds(getCenter(),
                                                 radiusX, radiusY);
        }

        return bounds;
    }


    /**
     * Returns the RadiusX of this <code>EllipseGeometry</code>
     *
     * @return the RadiusX of this <code>EllipseGeometry</code>
     */
    public double getRadiusX() {
        return Math.abs(radiusX);
    }


    /**
     * Returns the RadiusY of this <code>EllipseGeometry</code>
     *
     * @return the RadiusY of this <code>EllipseGeometry</code>
     */
    public double getRadiusY() {
        return Math.abs(radiusY);
    }


    /**
     * Returns the center of the ellipse
     *
     * @return the center of the ellipse
     */
    public DoublePoint getCenter() {
        return center;
    }


    public IntRect getInternalBounds() {
        if (internalBounds == null) {
            // The radius times the scale factor gives the half-extent in internal units. Example:
            // internal center (5000, 5000), radiusX 1.0 and scale 1000 give xmin 4000 and xmax
            // 6000.
            double halfWidth = radiusX * getMapFile().getScaleFactorX();
            double halfHeight = radiusY * getMapFile().getScaleFactorY();
            IntPoint internalCenter = getMapFile().toSystemCoordinates(center);
            internalBounds = new IntRect(internalCenter.x - halfWidth, internalCenter.y - halfHeight,
                                         internalCenter.x + halfWidth, internalCenter.y + halfHeight);
        }
        return internalBounds;
    }


    /**
     * @return center point
     */
    public DoublePoint getCentroid() {
        // Returns the center object itself, not a copy.
        return center;
    }

}
