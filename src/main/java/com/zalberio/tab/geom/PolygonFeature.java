package com.zalberio.tab.geom;

import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.io.MIByteBuffer;

/**
 * A region of one or more rings: codes 13/14, or 46/47 when a ring has more vertices than a short
 * holds. Its record ends with a brush id after the pen id.
 */
public class PolygonFeature extends PolylineGeometry implements AreaFeature
{
  private Brush brush = null;

  PolygonFeature()
  {
    super((byte) TYPE_14);
  }

  /**
   * @param xyLists one array of x,y pairs per ring, in the table's coordinate system
   * @param labelPoint the label point, or null for the centre of the bounds
   * @param pen the border style
   * @param brush the fill style
   */
  public PolygonFeature(double[][] xyLists, DoublePoint labelPoint, Pen pen, Brush brush)
  {
    super(xyLists, labelPoint, pen, (byte) TYPE_14);
    this.brush = brush;
  }

  public PolygonFeature(PolygonFeature other)
  {
    super(other);
    brush = new Brush(other.getBrush());
  }

  public Object clone()
  {
    return new PolygonFeature(this);
  }

  protected byte chooseTypeCode(boolean compressed, boolean v450)
  {
    int start = v450 ? TYPE_46 : TYPE_13;
    return (byte) (compressed ? start : start + 1);
  }

  protected void readBrush(MIByteBuffer in)
  {
    brush = getMapFile().getStyleTable().getBrush(MIByteBuffer.unsignByte(in.get()));
  }

  protected void writeBrush(MIByteBuffer out)
  {
    out.put((byte) getMapFile().getStyleTable().getId(getBrush()));
  }

  public Brush getBrush()
  {
    if (brush == null)
    {
      brush = getDefaultBrush();
    }
    return brush;
  }

  public Style[] getStyles()
  {
    return new Style[]{getPen(), getBrush()};
  }

  public int getType()
  {
    return 3;
  }
}
