package com.zalberio.tab.geom;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * The <code>PointFeature</code> class represents feature of type point.  Used
 * to identify 2D coordinate geometry.
 */

public class PointFeature extends AbstractGeometry
{
  private IntPoint sysPoint = new IntPoint();
  private DoublePoint point = null;
  /**
   * Stays null for a constructed feature until getInternalBounds or writeData fills it.
   */
  private IntRect sysBounds = null;
  private FontStyle fontPen = null;
  private Symbol symbol = null;
  private FontName font = null;
  private float fontSize;
  /**
   * Only the 0x2B/0x2C layouts carry these two bytes. They are read as signed bytes and written
   * back with a byte cast, so the values round-trip.
   */
  private int styleFlagX, styleFlagY;
  /**
   * Set to 41 by the font constructor and 2 by the symbol constructor; other codes come from
   * reading or updateTypeCode.
   */
  private byte typeCode = TYPE_41;

  PointFeature()
  {
  }

  public PointFeature(DoublePoint pointArg, FontName fontArg, FontStyle fontPenArg)
  {
    if(pointArg == null)
    {
      throw new IllegalArgumentException("Point cannot be null");
    }

    point = pointArg;
    font = fontArg;
    fontPen = fontPenArg;
    typeCode = TYPE_41;
  }

  public PointFeature(DoublePoint pointArg, Symbol symbolArg)
  {
    point = pointArg;
    symbol = symbolArg;
    typeCode = TYPE_2;
  }

  /**
   * Getters substitute defaults for null fields, so those defaults are copied too. The point is
   * copied, so the copy never shares it with the source.
   */
  public PointFeature(PointFeature other)
  {
    super(other);

    point = new DoublePoint(other.getPoint());
    font = new FontName(other.getFont());
    fontPen = new FontStyle(other.getFontPen());
    symbol = new Symbol(other.getSymbol());
    // Copying the type code keeps the copy in the same layout family as the source, and the
    // size and style flags of that layout go with it.
    typeCode = other.getTypeCode();
    fontSize = other.fontSize;
    styleFlagX = other.styleFlagX;
    styleFlagY = other.styleFlagY;
  }

  public Object clone()
  {
    return new PointFeature(this);
  }

  /**
   * Called to return the type code as a byte.
   *
   * @return Type code as byte
   */
  protected byte getTypeCode()
  {
    return typeCode;
  }

  /**
   * Used to set the geometry type code.
   *
   * @param typeCodeArg Type code
   */
  protected void setTypeCode(byte typeCodeArg)
  {
    typeCode = typeCodeArg;
  }

  /**
   * Used to determine the byte size of the record data.
   *
   * @return Byte size as int.
   */
  public int getByteSize()
  {
    // The size is chosen from the type code, so it is refreshed first.
    updateTypeCode();
    switch(getTypeCode())
    {
      // Codes pair up as (1, 2), (40, 41) and (43, 44). Within each pair the sizes differ by 4,
      // the gap between two 16-bit and two 32-bit coordinates. For example, 0x2B/0x2C write 2 flag
      // bytes, the coordinates and 2 style ids: 8 or 12 bytes.
      case TYPE_1: return 10;
      case TYPE_2: return 14;
      case TYPE_40: return 22;
      case TYPE_41: return 26;
      case TYPE_43: return 13;
      case TYPE_44: return 17;
      default:
        throw new TABRuntimeException("Invalid point feature type");
    }
  }

  protected void readData(MIByteBuffer buffer, PagedBuffer pagedBuffer)
  {
    // The type code must already be set; unlike writeData, this does not refresh it.
    switch(getTypeCode())
    {
      case TYPE_1:
        // fall through
      case TYPE_2:
        // Symbol point feature
        font = new FontName("MapInfo 3.0 Compatible");
        // Symbol records carry no font id, hence the fixed font name above. The short form stores
        // offsets from the block base point, the inverse of the subtraction in writeData.
        if(isStartCode(getTypeCode()))
        {
          short x = buffer.getShort();
          short y = buffer.getShort();

          sysPoint.set(x, y, getGeometryBlock().getBasePoint());
        }
        else
        {
          int x = buffer.getInt();
          int y = buffer.getInt();
          
          sysPoint.set(x, y);
        }

        // The symbol id is one unsigned byte, 0..255.
        int symNo = MIByteBuffer.unsignByte(buffer.get());
        symbol = symNo >= 0 ? getMapFile().getStyleTable().getSymbol(symNo) : Symbol.DEFAULT_SYMBOL;
        break;

      case TYPE_40:
      case TYPE_41:
        // Font point feature
        fontPen = new FontStyle();
        // Field order must match writeData: font style, size in hundredths, coordinates, font id.
        fontPen.read(buffer);
        // The symbol is built from the font style's character, point size and foreground color.
        symbol = new Symbol(fontPen.getChar(), fontPen.getPointSize(), fontPen.getForegroundColor());
        // Size is stored in hundredths: 1250 reads as 12.5.
        fontSize = (float) buffer.getShort()/100;

        if(isStartCode(getTypeCode()))
        {
          short x = buffer.getShort();
          short y = buffer.getShort();

          sysPoint.set(x, y, getGeometryBlock().getBasePoint());
        }
        else
        {
          int x = buffer.getInt();
          int y = buffer.getInt();
           
          sysPoint.set(x, y);
        }

        int fontNo = MIByteBuffer.unsignByte(buffer.get());
        font = getMapFile().getStyleTable().getFont(fontNo);
        break;

      case TYPE_43:
      case TYPE_44:
        // Point feature with symbol and font

        styleFlagX = buffer.get();
        styleFlagY = buffer.get();
        if(isStartCode(getTypeCode()))
        {
          short x = buffer.getShort();
          short y = buffer.getShort();
          sysPoint.set(x, y, getGeometryBlock().getBasePoint());
        }
        else
        {
          int x = buffer.getInt();
          int y = buffer.getInt();
          sysPoint.set(x, y);
        }

        StyleTable styleTable = getMapFile().getStyleTable();
        // symNo and fontNo are the locals declared in the earlier cases. Switch cases share one
        // scope, so they are reassigned here rather than redeclared; putting braces around the
        // earlier cases would break this.
        symNo = MIByteBuffer.unsignByte(buffer.get());

        symbol = symNo >= 0 ? getMapFile().getStyleTable().getSymbol(symNo) : Symbol.DEFAULT_SYMBOL;
        fontNo = MIByteBuffer.unsignByte(buffer.get());
        font = fontNo >= 0 ? styleTable.getFont(fontNo) : FontName.DEFAULT_FONT;
        break;

      default:
        throw new UnsupportedGeometryException(getTypeCode());
    }
    // A point's bounds collapse to the point itself.
    sysBounds = new IntRect(sysPoint.x, sysPoint.y, sysPoint.x, sysPoint.y);
  }

  protected void writeData(MIByteBuffer buffer)
  {
    // Converts the pending point once and drops it; afterwards getPoint converts back from system
    // coordinates.
    if(point != null)
    {
      sysPoint = getMapFile().toSystemCoordinates(point);
      sysBounds = new IntRect(sysPoint.x, sysPoint.y, sysPoint.x, sysPoint.y);
      point = null;
    }

    // Refreshed after the conversion and before the type code selects the layout below.
    updateTypeCode();

    final StyleTable styleTable = getMapFile().getStyleTable();
    int symId = 0;
    int fontId = 0;
    switch(getTypeCode())
    {
      case TYPE_1: // fall through
      case TYPE_2:
      {
        // Symbol point feature
        if(isStartCode(getTypeCode()))
        {
          IntPoint basePoint = getGeometryBlock().getBasePoint();
          buffer.putShort((short) (sysPoint.x - basePoint.x));
          buffer.putShort((short) (sysPoint.y - basePoint.y));
        }
        else
        {
          buffer.putInt(sysPoint.x);
          buffer.putInt(sysPoint.y);
        }

        buffer.put((byte)styleTable.getId(getSymbol()));
        break;
      }

      case TYPE_40: // fall through
      case TYPE_41:
      {
        // Font point feature
        getFontPen().write(buffer);
        // Truncating cast: 12.345 becomes 1234 and reads back as 12.34. Sizes above 327.67 do not
        // fit a short.
        buffer.putShort((short) (fontSize * 100));

        if(isStartCode(getTypeCode()))
        {
          IntPoint basePoint = getGeometryBlock().getBasePoint();

          buffer.putShort((short)(sysPoint.x - basePoint.x));
          buffer.putShort((short)(sysPoint.y - basePoint.y));
        }
        else
        {
          buffer.putInt(sysPoint.x);
          buffer.putInt(sysPoint.y);
        }
        buffer.put((byte)styleTable.getId(getFont()));
        break;
      }

      case TYPE_43: // fall through
      case TYPE_44:
      {
        // Point feature with symbol and font
        buffer.put((byte)styleFlagX);
        buffer.put((byte)styleFlagY);

        if(isStartCode(getTypeCode()))
        {
          IntPoint basePoint = getGeometryBlock().getBasePoint();
          buffer.putShort((short)(sysPoint.x - basePoint.x));
          buffer.putShort((short)(sysPoint.y - basePoint.y));
        }
        else
        {
          buffer.putInt(sysPoint.x);
          buffer.putInt(sysPoint.y);
        }
        symId = styleTable.getId(getSymbol());
        fontId = styleTable.getId(getFont());

        // The symbol id precedes the font id, the order readData expects.
        buffer.put((byte)symId);
        buffer.put((byte)fontId);
        break;
      }

      default:
        throw new UnsupportedGeometryException(getTypeCode());
    }
  }

  /**
   * Gets an array of styles associated with the point feature.
   *
   * @return Array of styles associated with the point feature.
   */
  public Style[] getStyles()
  {
    if(typeCode == TYPE_41 || typeCode == TYPE_40)
    {
      return new Style[]{getFontPen(), getFont()};
    }
    
    return new Style[]{getSymbol(), getFont()};
  }

  /**
   * Gets symbol style for point feature.
   *
   * @return Symbol style for point feature.
   */
  public Symbol getSymbol()
  {
    if(symbol == null)
    {
      symbol = getDefaultSymbol();
    }
    return symbol;
  }

  /**
   * Gets font name style for point feature.
   *
   * @return Font name style for point feature.
   */
  public FontName getFont()
  {
    if(font == null)
    {
      font = getDefaultFont();
    }
    return font;
  }

  /**
   * Gets font pen style for point feature.
   *
   * @return Font pen style for point feature.
   */
  public FontStyle getFontPen()
  {
    if(fontPen == null)
    {
      fontPen = getDefaultFontPen();
    }
    return fontPen;
  }

  /**
   * Gets <code>TABGeometry</code> geometry type for a <code>PointFeature</code>.
   *
   * @return Geometry type for a <code>PointFeature</code>.
   */
  public int getType()
  {
    return 1;
  }

  /**
   * Gets the point geometry of the point feature.
   *
   * @return Point geometry of the point feature.
   */
  public DoublePoint getPoint()
  {
    if(point != null)
    {
      return point;
    }
    // Converted on each call once the pending point has been written.
    return getMapFile().toUserCoordinates(sysPoint);
  }

  /**
   * Gets bounds of feature.
   *
   * @return Bounds of feature.
   */
  public DoubleRect getBounds()
  {
    if(point != null)
    {
      return new DoubleRect(point.x, point.y, point.x, point.y);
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
    // Converts without clearing point, so getPoint still returns the caller's object; the result
    // is cached in sysBounds.
    if(sysBounds == null && point != null)
    {
      sysPoint = getMapFile().toSystemCoordinates(point);
      sysBounds = new IntRect(sysPoint.x, sysPoint.y, sysPoint.x, sysPoint.y);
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
    return getPoint();
  }
}
