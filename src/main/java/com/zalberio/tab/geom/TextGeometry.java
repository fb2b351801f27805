package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.GeometryBlock;
import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * A text object (codes 16 and 17), read and written back as it is. The record holds the offset
 * and length of the string in the data blocks, 12 bytes of justification, angle, font style and
 * colours, the label line's end point, the text height, the font id, the bounds and the pen id.
 * Start codes store the point and bounds as shorts from the block's base point, and the height as
 * a short.
 */
public class TextGeometry extends AbstractGeometry
{
  private byte typeCode = TYPE_17;
  private byte[] attributes = new byte[12];
  private byte[] text = new byte[0];
  private IntPoint lineEnd = new IntPoint(0, 0);
  private int height = 0;
  private int fontId = 0;
  private int penId = 0;
  private IntRect sysBounds = new IntRect(0, 0, 0, 0);

  TextGeometry()
  {
  }

  TextGeometry(TextGeometry other)
  {
    super(other);
    typeCode = other.typeCode;
    attributes = other.attributes.clone();
    text = other.text.clone();
    lineEnd = new IntPoint(other.lineEnd.x, other.lineEnd.y);
    height = other.height;
    fontId = other.fontId;
    penId = other.penId;
    sysBounds = new IntRect(other.sysBounds.xmin, other.sysBounds.ymin, other.sysBounds.xmax, other.sysBounds.ymax);
    setMAPFile(other.getMapFile());
  }

  public Object clone()
  {
    return new TextGeometry(this);
  }

  protected byte getTypeCode()
  {
    return typeCode;
  }

  protected void setTypeCode(byte typeCode)
  {
    this.typeCode = typeCode;
  }

  public int getByteSize()
  {
    updateTypeCode();
    return GEOMETRY_SIZES[getTypeCode()] & 0x7F;
  }

  /**
   * The start form also needs the line end near the base point and a height that fits a short.
   */
  protected void updateTypeCode()
  {
    super.updateTypeCode();
    IntPoint base = getGeometryBlock().getBasePoint();
    if (Math.abs((long) lineEnd.x - base.x) > Short.MAX_VALUE
        || Math.abs((long) lineEnd.y - base.y) > Short.MAX_VALUE || height > Short.MAX_VALUE)
    {
      setTypeCode((byte) TYPE_17);
    }
  }

  protected void readData(MIByteBuffer in, PagedBuffer dataPage)
  {
    int textOffset = in.getInt();
    int length = in.getShort() & 0xFFFF;
    in.get(attributes);
    boolean compressed = isStartCode(getTypeCode());
    IntPoint base = getGeometryBlock().getBasePoint();
    lineEnd = readPoint(in, compressed, base);
    height = compressed ? in.getShort() : in.getInt();
    fontId = MIByteBuffer.unsignByte(in.get());
    IntPoint min = readPoint(in, compressed, base);
    IntPoint max = readPoint(in, compressed, base);
    sysBounds = new IntRect(min.x, min.y, max.x, max.y);
    penId = MIByteBuffer.unsignByte(in.get());

    text = new byte[length];
    if (length > 0)
    {
      int pos = in.position();
      PagedBuffer data = new PagedBuffer(in, getMapFile(), textOffset);
      data.readBlock();
      for (int i = 0; i < length; i++)
      {
        text[i] = data.get();
      }
      data.dispose();
      in.position(pos);
    }
  }

  private static IntPoint readPoint(MIByteBuffer in, boolean compressed, IntPoint base)
  {
    if (compressed)
    {
      int x = in.getShort() + base.x;
      return new IntPoint(x, in.getShort() + base.y);
    }
    int x = in.getInt();
    return new IntPoint(x, in.getInt());
  }

  private static void writePoint(MIByteBuffer out, int x, int y, boolean compressed, IntPoint base)
  {
    if (compressed)
    {
      out.putShort((short) (x - base.x));
      out.putShort((short) (y - base.y));
    }
    else
    {
      out.putInt(x);
      out.putInt(y);
    }
  }

  protected void writeData(MIByteBuffer out)
  {
    updateTypeCode();
    boolean compressed = isStartCode(getTypeCode());
    IntPoint base = getGeometryBlock().getBasePoint();
    int textOffset = 0;
    if (text.length > 0)
    {
      GeometryBlock block = getGeometryBlock();
      PagedBuffer data = block.getDataBlock();
      if (data == null)
      {
        data = block.createDataBlock();
      }
      textOffset = data.offset();
      for (int i = 0; i < text.length; i++)
      {
        data.put(text[i]);
      }
    }
    out.putInt(textOffset);
    out.putShort((short) text.length);
    out.put(attributes);
    writePoint(out, lineEnd.x, lineEnd.y, compressed, base);
    if (compressed)
    {
      out.putShort((short) height);
    }
    else
    {
      out.putInt(height);
    }
    out.put((byte) fontId);
    writePoint(out, sysBounds.xmin, sysBounds.ymin, compressed, base);
    writePoint(out, sysBounds.xmax, sysBounds.ymax, compressed, base);
    out.put((byte) penId);
  }

  public IntRect getInternalBounds()
  {
    return sysBounds;
  }

  /**
   * The text's pen and font, where the style table has them.
   */
  public Style[] getStyles()
  {
    StyleTable styles = getMapFile().getStyleTable();
    return new Style[]{styles.getPen(penId < styles.getPenCount() ? penId : 0),
                       styles.getFont(fontId < styles.getFontCount() ? fontId : 0)};
  }

  public int getType()
  {
    return 10;
  }
}
