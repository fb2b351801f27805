package com.zalberio.tab.geom;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.io.map.MapFile;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Pen;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * The <code>LineFeature</code> class represents a line feature.
 * Used to represent 2D line geometry.
 */

public class LineFeature extends AbstractGeometry
{
  /**
   * Integer system coordinates. These are the values used once point1 and point2 have been
   * cleared.
   */
  private IntPoint sysPoint1 = new IntPoint();
  private IntPoint sysPoint2 = new IntPoint();
  /**
   * User coordinates from the public constructor. Both are set or both are null. While set they
   * take precedence over the system fields; writeData and getInternalBounds convert them and then
   * clear them.
   */
  private DoublePoint point1 = null;
  private DoublePoint point2 = null;
  private IntRect sysBounds = new IntRect();
  private Pen pen = null;
  private byte typeCode = TYPE_5;

  /**
   * Public constructor used to create a line feature that can be
   * added to a <code>WriteableTABFile</code>.
   *
   * @param point1Arg Start point
   * @param point2Arg End Point
   * @param penArg Pen
   *
   * @throws IllegalArgumentException Thrown if any points are <code>null</code>
   */
  public LineFeature(DoublePoint point1Arg, DoublePoint point2Arg, Pen penArg)
  {

    if(point1Arg != null && point2Arg != null)
    {
      point1 = point1Arg;
      point2 = point2Arg;
      pen = penArg;
    }
    else
    {
      throw new IllegalArgumentException("Points cannont be null");
    }
  }

  /**
   * Copy constructor used to create a line feature based on a given geometry.
   * The newly created line feature can be added to a <code>WriteableTABFile</code>.
   *
   * @param other Line feature to base new line feature on
   */
  public LineFeature(LineFeature other)
  {
    // The points come from the getters, so a pending source shares its DoublePoint objects with
    // the copy. A source read from a file yields converted points instead. The pen is copied, not
    // shared.
    super(other);
    point1 = other.getPoint1();
    point2 = other.getPoint2();
    pen = new Pen(other.getPen());
  }

  /**
   * Package visible constructor used to create and populate a line feature
   * from a readable <code>TABFile</code>.
   */
  LineFeature()
  {
  }

  /**
   * Method to perform a deep copy of a <code>LineFeature</code> object.
   *
   * @return Line feature object.
   */
  public Object clone()
  {
    return new LineFeature(this);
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
   * Internal method used to determine the required byte size for the line feature.
   *
   * @return Byte size.
   */
  public int getByteSize()
  {
    // The size depends on the type code, so it is refreshed first.
    updateTypeCode();

    switch(getTypeCode())
    {
      // The two sizes differ by 8, the gap between four 32-bit and four 16-bit coordinates; the
      // pen byte is the same in both.
      case TYPE_5: return 22;
      case TYPE_4: return 14;
      default:
        throw new TABRuntimeException("Invalid line feature type");
    }
  }

  /**
   * Internal method called to populate a line feature using the byte data read from a <code>TABFile</code>.
   *
   * @param buffer Byte data.
   * @param pagedBuffer Paged buffer.
   */
  protected void readData(MIByteBuffer buffer, PagedBuffer pagedBuffer)
  {
    // reads type code specific data

    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      // Short form: each coordinate is a 16-bit offset from the block's base point, sign-extended
      // before adding. Base (1000, 2000) with stored (-5, 7) gives (995, 2007). Java evaluates
      // arguments left to right, so the reads follow the file order x1, y1, x2, y2.
      IntPoint basePoint = getGeometryBlock().getBasePoint();

      sysPoint1.set(buffer.getShort() + basePoint.x, buffer.getShort() + basePoint.y);
      sysPoint2.set(buffer.getShort() + basePoint.x, buffer.getShort() + basePoint.y);
    }
    else
    {
      sysPoint1.set(buffer.getInt(), buffer.getInt());
      sysPoint2.set(buffer.getInt(), buffer.getInt());
    }

    // The pen id occupies one unsigned byte, read as 0..255.
    int penId = MIByteBuffer.unsignByte(buffer.get());
    pen = penId >= 0 ? getMapFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;
    // Bounds are built from the two endpoints in stored order.
    sysBounds = new IntRect(sysPoint1.x, sysPoint1.y, sysPoint2.x, sysPoint2.y);
  }

  /**
   * Internal method used to generate byte data used for a <code>WriteableTABFile</code>.
   *
   * @param buffer Byte data.
   */
  protected void writeData(MIByteBuffer buffer)
  {
    MapFile mapFile = getMapFile();

    // The first write converts the pending user points and drops them. From then on the getters
    // convert back from the integer system coordinates rather than returning the caller's objects.
    if(point1 != null && point2 != null)
    {
      sysPoint1 = mapFile.toSystemCoordinates(point1);
      sysPoint2 = mapFile.toSystemCoordinates(point2);
      sysBounds = new IntRect(sysPoint1.x, sysPoint1.y, sysPoint2.x, sysPoint2.y);
      point1 = null;
      point2 = null;
    }

    // This must follow the conversion, because the branch below picks its layout from the type
    // code and writes the system points.
    updateTypeCode();

    if(AbstractGeometry.isStartCode(getTypeCode()))
    {
      IntPoint basePoint = getGeometryBlock().getBasePoint();

      // Offsets must fit in 16 bits (-32768..32767); the cast keeps only the low 16 bits.
      buffer.putShort((short) (sysPoint1.x - basePoint.x));
      buffer.putShort((short) (sysPoint1.y - basePoint.y));
      buffer.putShort((short) (sysPoint2.x - basePoint.x));
      buffer.putShort((short) (sysPoint2.y - basePoint.y));
    }
    else
    {
      buffer.putInt(sysPoint1.x);
      buffer.putInt(sysPoint1.y);
      buffer.putInt(sysPoint2.x);
      buffer.putInt(sysPoint2.y);
    }

    // One byte per id, matching the unsigned byte readData reads back.
    buffer.put((byte) mapFile.getStyleTable().getId(getPen()));
  }

  /**
   * Gets start point.
   *
   * @return Start point.
   */
  public DoublePoint getPoint1()
  {
    // Returns the constructor's object while pending; otherwise it converts from system
    // coordinates on each call.
    if(point1 != null)
    {
      return point1;
    }
    return getMapFile().toUserCoordinates(sysPoint1);
  }

  /**
   * Gets end point.
   *
   * @return End point.
   */
  public DoublePoint getPoint2()
  {
    if(point2 != null)
    {
      return point2;
    }
    return getMapFile().toUserCoordinates(sysPoint2);
  }

  /**
   * Gets an array of styles associated with the line feature.
   *
   * @return Array of styles associated with the line feature.
   */
  public Style[] getStyles()
  {
    return new Style[]{getPen()};
  }

  /**
   * Gets line pen style.
   *
   * @return Line pen style.
   */
  public Pen getPen()
  {
    // A missing pen is replaced by the default and kept, so later calls and writes use the same
    // object.
    if(pen == null)
    {
      pen = getDefaultPen();
    }

    return pen;
  }

  /**
   * Gets <code>TABGeometry</code> geometry type for a <code>LineFeature</code>.
   *
   * @return Geometry type for a <code>LineFeature</code>.
   */
  public int getType()
  {
    return 4;
  }

  /**
   * Gets bounds of feature.
   *
   * @return Bounds of feature.
   */
  public DoubleRect getBounds()
  {
    if(point1 != null && point2 != null)
    {
      return new DoubleRect(point1.x, point1.y, point2.x, point2.y);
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
    // Side effect: converts and clears the pending points, the same as writeData.
    if(point1 != null && point2 != null)
    {
      sysPoint1 = getMapFile().toSystemCoordinates(point1);
      sysPoint2 = getMapFile().toSystemCoordinates(point2);
      sysBounds = new IntRect(sysPoint1.x, sysPoint1.y, sysPoint2.x, sysPoint2.y);
      point1 = null;
      point2 = null;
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
    DoublePoint start;
    DoublePoint end;

    if(point1 != null && point2 != null)
    {
      start = point1;
      end = point2;
    }
    else
    {
      start = getMapFile().toUserCoordinates(sysPoint1);
      end = getMapFile().toUserCoordinates(sysPoint2);
    }

    // Midpoint of the endpoints: (0, 0) to (10, 4) gives (5, 2).
    return new DoublePoint((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
  }
}
