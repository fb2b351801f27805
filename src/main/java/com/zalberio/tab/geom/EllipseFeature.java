package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Brush;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * The <code>EllipseFeature</code> class represents ellipse features.
 * Used to represent 2D ellipse geometry.
 */

public class EllipseFeature extends AbstractGeometry
{
  /**
   * Defaults to 0x17; only 0x16 and 0x17 can be read or written.
   */
  private byte typeCode = TYPE_23;
  /**
   * Pen and brush start non-null, so the getters fall back to defaults only when null is passed
   * in.
   */
  private Pen pen = new Pen();
  private Brush brush = new Brush();
  private IntRect sysBounds = new IntRect();
  /**
   * Radii are in user units; the file stores a diameter in system units.
   */
  private double radiusX = 0.0;
  private double radiusY = 0.0;
  private DoubleRect bounds = null;

  EllipseFeature()
  {

  }

  /**
   * Constructor for <code>EllipseFeature</code> object.
   *
   * @param boundsArg Bounds
   * @param radiusXArg Radius X
   * @param radiusYArg Radius Y
   * @param penArg Pen style
   * @param brushArg Brush style
   */
  EllipseFeature(DoubleRect boundsArg, double radiusXArg, double radiusYArg, Pen penArg, Brush brushArg)
  {
    bounds = boundsArg;
    radiusX = radiusXArg;
    radiusY = radiusYArg;
    pen = penArg;
    brush = brushArg;
  }

  /**
   * Copy constructor.
   *
   * @param other Ellipse feature.
   */
  EllipseFeature(EllipseFeature other)
  {
    super(other);

    // The type code is copied from the field, so the copy keeps the source's layout.
    typeCode = other.typeCode;
    pen = new Pen(other.getPen());
    brush = new Brush(other.getBrush());
    // Shares a pending rectangle with the source; a source read from a file yields bounds
    // converted from system coordinates.
    bounds = other.getBounds();
    // The getters return absolute values, so copied radii are never negative.
    radiusX = other.getOvalRadiusX();
    radiusY = other.getOvalRadiusY();
  }

  /**
   * Method to perform a deep copy of a <code>EllipseFeature</code> object.
   *
   * @return Ellipse feature object.
   */
  public Object clone()
  {
    return new EllipseFeature(this);
  }

  /**
   * Internal method called to populate an ellipse feature using the byte data read from a <code>TABFile</code>.
   *
   * @param buffer Byte data.
   * @param pagedBuffer Paged buffer.
   */
  protected void readData(MIByteBuffer buffer, PagedBuffer pagedBuffer)
  {
    // read type code specific data

    switch(getTypeCode())
    {
      case TYPE_22:
        // fall through
      case TYPE_23:
        if(isStartCode(getTypeCode()))
        {
          // Stored diameter divided by 2, then by the scale factor: 400 at scale 100 gives radius
          // 2.0. The radii precede the bounds in the record.
          radiusX = buffer.getShort() / 2.0 / getMapFile().getScaleFactorX();
          radiusY = buffer.getShort() / 2.0 / getMapFile().getScaleFactorY();
          IntPoint basePoint = getGeometryBlock().getBasePoint();
          
          // Offsets from the block base point, sign-extended. Arguments are evaluated left to
          // right, so the reads follow the order writeData emits.
          sysBounds.set(buffer.getShort() + basePoint.x, buffer.getShort() + basePoint.y,
                        buffer.getShort() + basePoint.x, buffer.getShort() + basePoint.y);
        }
        else
        {
          radiusX = buffer.getInt() / 2.0 / getMapFile().getScaleFactorX();
          radiusY = buffer.getInt() / 2.0/ getMapFile().getScaleFactorY();
          sysBounds.set(
          buffer.getInt(), buffer.getInt(),
          buffer.getInt(), buffer.getInt());
        }

        StyleTable styleTable = getMapFile().getStyleTable();

        // Pen then brush, one unsigned byte each.
        int penId = MIByteBuffer.unsignByte(buffer.get());
        pen = penId >= 0 ? styleTable.getPen(penId) : Pen.DEFAULT_PEN;

        int brushId = MIByteBuffer.unsignByte(buffer.get());
        brush = brushId >= 0 ? styleTable.getBrush(brushId) : Brush.DEFAULT_BRUSH;
        break;

      default:
        // Any code other than 0x16/0x17 fails, reporting the buffer name, row id, type code and
        // position.
        throw new UnsupportedGeometryException(buffer.getName().toString(), getRowId(), getTypeCode(), buffer.position());
    }
  }

  /**
   * Internal method used to generate byte data used for a <code>WriteableTABFile</code>.
   *
   * @param buffer Byte data.
   */
  protected void writeData(MIByteBuffer buffer)
  {
    // Converts but keeps bounds, so every write and every getInternalBounds call converts again
    // while it is set.
    if(bounds != null)
    {
      sysBounds = getMapFile().toSystemCoordinates(bounds);
    }

    updateTypeCode();

    switch(getTypeCode())
    {
      case TYPE_22: // fall through
      case TYPE_23:
        if(isStartCode(getTypeCode()))
        {
          // Inverse of readData: radius 2.0 at scale 100 writes 400. The cast truncates, and the
          // short form needs the result within -32768..32767.
          buffer.putShort((short) (radiusX*2.0*getMapFile().getScaleFactorX()));
          buffer.putShort((short) (radiusY*2.0*getMapFile().getScaleFactorY()));
          IntPoint basePoint = getGeometryBlock().getBasePoint();

          buffer.putShort((short) (sysBounds.xmin - basePoint.x));
          buffer.putShort((short) (sysBounds.ymin - basePoint.y));
          buffer.putShort((short) (sysBounds.xmax - basePoint.x));
          buffer.putShort((short) (sysBounds.ymax - basePoint.y));
        }
        else
        {
          buffer.putInt((int) (radiusX*2.0*getMapFile().getScaleFactorX()));
          buffer.putInt((int) (radiusY*2.0*getMapFile().getScaleFactorY()));
          buffer.putInt(sysBounds.xmin);
          buffer.putInt(sysBounds.ymin);
          buffer.putInt(sysBounds.xmax);
          buffer.putInt(sysBounds.ymax);
        }

        StyleTable styleTable = getMapFile().getStyleTable();
        buffer.put((byte) styleTable.getId(getPen()));
        buffer.put((byte) styleTable.getId(getBrush()));
        break;

      default:
        throw new UnsupportedGeometryException(buffer.getName().toString(), getRowId(), getTypeCode(), buffer.position());
    }
  }

  /**
   * Gets ellipse radius in X direction.
   *
   * @return Ellipse radius in X direction.
   */
  public double getOvalRadiusX()
  {
    // Absolute value, so a negative stored radius reads as positive.
    return Math.abs(radiusX);
  }

  /**
   * Gets ellipse radius in y direction.
   *
   * @return Ellipse radius in y direction.
   */
  public double getOvalRadiusY()
  {
    return Math.abs(radiusY);
  }

  /**
   * Gets the geometry type code
   *
   * @return Type code as <code>byte</code>.
   */
  protected byte getTypeCode()
  {
    return typeCode;
  }

  /**
   * Sets the type code to identify the type of geometry used.
   *
   * @param typeCodeArg Type code.
   */
  protected void setTypeCode(byte typeCodeArg)
  {
    typeCode = typeCodeArg;
  }

  /**
   * Internal method used to determine the required byte size for the ellipse feature.
   *
   * @return Byte size.
   */
  public int getByteSize()
  {
    updateTypeCode();
    // The short form writes 2 radius and 4 coordinate shorts plus pen and brush bytes (14); the
    // int form writes 26. Each size here is 5 more.
    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      return 19;
    }
    return 31;
  }


  /**
   * Gets an array of styles associated with the ellipse feature.
   *
   * @return Array of styles associated with the ellipse feature.
   */
  public Style[] getStyles()
  {
    return new Style[]{getPen(), getBrush()};
  }

  /**
   * Gets pen style.
   *
   * @return Pen style.
   */
  public Pen getPen()
  {
    if(pen == null)
    {
      pen = getDefaultPen();
    }

    return pen;
  }

  /**
   * Gets brush style.
   *
   * @return Brush style.
   */
  public Brush getBrush()
  {
    if(brush == null)
    {
      brush = getDefaultBrush();
    }

    return brush;
  }

  /**
   * Gets <code>TABGeometry</code> geometry type for an <code>EllipseFeature</code>.
   *
   * @return Geometry type for an <code>EllipseFeature</code>.
   */
  public int getType()
  {
    return 9;
  }

  /**
   * Gets bounds of feature.
   *
   * @return Bounds of feature.
   */
  public DoubleRect getBounds()
  {
    if(bounds != null)
    {
      return bounds;
    }
    return getMapFile().toUserCoordinates(sysBounds);
  }

  /**
   * Gets bounds of feature in system coordinates.
   *
   * @return Bounds of feature in system coordinates.
   */
  public IntRect getInternalBounds()
  {
    if(bounds != null)
    {
      // Updates sysBounds in place, so an IntRect returned earlier reflects the new value.
      sysBounds.set(getMapFile().toSystemCoordinates(bounds));
    }

    return sysBounds;
  }

  /**
   * Gets centroid of feature.
   *
   * @return Centroid of feature.
   */
  public DoublePoint getCentroid()
  {
    DoubleRect b = getBounds();
    return new DoublePoint((b.xmin + b.xmax) / 2.0, (b.ymin + b.ymax) / 2.0);
  }
}
