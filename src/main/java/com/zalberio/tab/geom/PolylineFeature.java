package com.zalberio.tab.geom;

import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;

/**
 * A polyline of one or more sections: codes 7/8 with one section, 37/38 with several, 49/50 when
 * a section has more vertices than a short holds.
 */
public class PolylineFeature extends PolylineGeometry
{
  PolylineFeature()
  {
    super((byte) TYPE_8);
  }

  /**
   * @param xyLists one array of x,y pairs per section, in the table's coordinate system
   * @param labelPoint the label point, or null
   * @param pen the line style
   */
  public PolylineFeature(double[][] xyLists, DoublePoint labelPoint, Pen pen)
  {
    super(xyLists, labelPoint, pen, (byte) TYPE_8);
  }

  public PolylineFeature(PolylineFeature other)
  {
    super(other);
  }

  public Object clone()
  {
    return new PolylineFeature(this);
  }

  protected byte chooseTypeCode(boolean compressed, boolean v450)
  {
    int start = getPointListCount() == 1 ? TYPE_7 : (v450 ? TYPE_49 : TYPE_37);
    return (byte) (compressed ? start : start + 1);
  }

  public Style[] getStyles()
  {
    return new Style[]{getPen()};
  }

  public int getType()
  {
    return 2;
  }
}
