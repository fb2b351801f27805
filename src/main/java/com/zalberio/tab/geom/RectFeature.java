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
 * The <code>RectFeature</code> class represents a rectangle feature.
 * Used to represent 2D rectangle geometry.
 */

public class RectFeature extends AbstractGeometry
{
  private IntRect sysBounds = new IntRect();
  private Pen pen = null;
  private Brush brush = null;
  private byte typeCode = TYPE_20;
  /**
   * Pending user bounds from the public constructor; while set they take precedence over
   * sysBounds.
   */
  private DoubleRect bounds = null;

  RectFeature()
  {

  }

  /**
   * Public constructor used to create a rectangle feature that can be
   * added to a <code>WriteableTABFile</code>.
   *
   * @param boundsArg Bounds
   * @param penArg Pen style
   * @param brushArg Brush style
   *
   * @throws IllegalArgumentException Thrown if the bounds are <code>null</code>
   */
  public RectFeature(DoubleRect boundsArg, Pen penArg, Brush brushArg)
  {
    if(boundsArg == null)
    {
      throw new IllegalArgumentException("Rectangle cannont be null");
    }
    bounds = boundsArg;
    pen = penArg;
    brush = brushArg;
  }

  /**
   * Copy constructor used to create a rectangle feature based on a given geometry.
   * The newly created rectangle feature can be added to a <code>WriteableTABFile</code>.
   *
   * @param other Rectangle feature to base new rectangle feature on
   */
  public RectFeature(RectFeature other)
  {
    super(other);
    // getBounds returns either the pending rectangle or one converted from system coordinates. It
    // is copied, so the copy always holds its own pending user bounds. Pen and brush are copied as
    // well.
    bounds = new DoubleRect(other.getBounds());
    pen = new Pen(other.getPen());
    brush = new Brush(other.getBrush());
  }

  /**
   * Method to perform a deep copy of a <code>RectFeature</code> object.
   *
   * @return Rectangle feature object.
   */
  public Object clone()
  {
    return new RectFeature(this);
  }

  /**
   * Internal method called to populate a rectangle feature using the byte data read from a <code>TABFile</code>.
   *
   * @param buffer Byte data.
   * @param pagedBuffer Paged buffer.
   */
  protected void readData(MIByteBuffer buffer, PagedBuffer pagedBuffer)
  {
    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      IntPoint basePoint = getGeometryBlock().getBasePoint();

      // Short form: offsets from the block base point, sign-extended. Java evaluates arguments
      // left to right, so the four values are taken in file order.
      sysBounds.set(buffer.getShort() + basePoint.x,
                    buffer.getShort() + basePoint.y,
                    buffer.getShort() + basePoint.x,
                    buffer.getShort() + basePoint.y);
    }
    else
    {
      sysBounds.set(buffer.getInt(),
                    buffer.getInt(),
                    buffer.getInt(),
                    buffer.getInt());
    }

    StyleTable styleTable = getMapFile().getStyleTable();

    // Pen byte then brush byte, the order writeData emits.
    int penId = MIByteBuffer.unsignByte(buffer.get());
    pen = penId >= 0 ? styleTable.getPen(penId) : Pen.DEFAULT_PEN;

    int brushId = MIByteBuffer.unsignByte(buffer.get());
    brush = brushId >= 0 ? styleTable.getBrush(brushId) : Brush.DEFAULT_BRUSH;
  }

  /**
   * Internal method used to generate byte data used for a <code>WriteableTABFile</code>.
   *
   * @param buffer Byte data.
   */
  protected void writeData(MIByteBuffer buffer)
  {
    // The first write converts the pending bounds and drops them; later calls use sysBounds.
    if(bounds != null)
    {
      sysBounds = getMapFile().toSystemCoordinates(bounds);
      bounds = null;
    }

    updateTypeCode();

    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      IntPoint basePoint = getGeometryBlock().getBasePoint();

      // Stored as (xmin, ymax) then (xmax, ymin), and readData hands the four values to set in
      // that same order. Offsets must fit in 16 bits.
      buffer.putShort((short) (sysBounds.xmin - basePoint.x));
      buffer.putShort((short) (sysBounds.ymax - basePoint.y));
      buffer.putShort((short) (sysBounds.xmax - basePoint.x));
      buffer.putShort((short) (sysBounds.ymin - basePoint.y));
    }
    else
    {
      buffer.putInt(sysBounds.xmin);
      buffer.putInt(sysBounds.ymax);
      buffer.putInt(sysBounds.xmax);
      buffer.putInt(sysBounds.ymin);
    }

    // pen and brush styles
    StyleTable styleTable = getMapFile().getStyleTable();
    int penId = styleTable.getId(getPen());
    int brushId = styleTable.getId(getBrush());

    buffer.put((byte) penId);
    buffer.put((byte) brushId);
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
   * Internal method used to determine the required byte size for the rectangle feature.
   *
   * @return Byte size.
   */
  public int getByteSize()
  {
    updateTypeCode();
    // writeData emits four 16-bit coordinates plus two style bytes (10), or four 32-bit ones plus
    // two (18). Each size here is 5 more.
    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      return 15;
    }
    return 23;
  }

  /**
   * Gets an array of styles associated with the rectangle feature.
   *
   * @return Array of styles associated with the rectangle feature.
   */
  public Style[] getStyles()
  {
    return new Style[]{getPen(), getBrush()};
  }

  /**
   * Gets pen style.
   *
   * @return Pen style.
   *
   * @see com.zalberio.tab.styles.Pen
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
   *
   * @see com.zalberio.tab.styles.Brush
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
   * Gets <code>TABGeometry</code> geometry type for a <code>RectFeature</code>.
   *
   * @return Geometry type for a <code>RectFeature</code>.
   */
  public int getType()
  {
    return 8;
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
    // Converts without clearing bounds, so each call while pending converts again.
    if(bounds != null)
    {
      sysBounds = getMapFile().toSystemCoordinates(bounds);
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
    if(bounds != null)
    {
      sysBounds = getMapFile().toSystemCoordinates(bounds);
    }

    // Integer midpoint, rounded toward xmin/ymin for ordered bounds: 0..5 gives 2. Adding half the
    // span avoids the int overflow of xmin + xmax, e.g. with 2,000,000,000 and 2,100,000,000.
    IntPoint point = new IntPoint(sysBounds.xmin + (sysBounds.xmax - sysBounds.xmin) / 2,
                                  sysBounds.ymin + (sysBounds.ymax - sysBounds.ymin) / 2);

    return getMapFile().toUserCoordinates(point);
  }
}
