package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * A record of a type this library does not interpret, sized by the .MAP's size table. Its bytes
 * are kept and written back as they were read. It reports type 0 and lies at its block's base
 * point.
 */
public class OpaqueGeometry extends AbstractGeometry
{
  private byte typeCode = 0;
  private byte[] data = new byte[0];

  OpaqueGeometry()
  {
  }

  OpaqueGeometry(OpaqueGeometry other)
  {
    super(other);
    typeCode = other.typeCode;
    data = other.data.clone();
    setGeometryBlock(other.getGeometryBlock());
  }

  public Object clone()
  {
    return new OpaqueGeometry(this);
  }

  protected byte getTypeCode()
  {
    return typeCode;
  }

  protected void setTypeCode(byte typeCode)
  {
    this.typeCode = typeCode;
  }

  protected void readData(MIByteBuffer input, PagedBuffer dataPage)
  {
    data = new byte[getMapFile().getGeometrySize(MIByteBuffer.unsignByte(typeCode)) - HEADER_SIZE];
    input.get(data);
  }

  protected void writeData(MIByteBuffer out)
  {
    out.put(data);
  }

  public int getByteSize()
  {
    return HEADER_SIZE + data.length;
  }

  public IntRect getInternalBounds()
  {
    IntPoint base = (getGeometryBlock() != null) ? getGeometryBlock().getBasePoint() : new IntPoint(0, 0);
    return new IntRect(base.x, base.y, base.x, base.y);
  }

  public Style[] getStyles()
  {
    return new Style[0];
  }

  public int getType()
  {
    return 0;
  }
}
