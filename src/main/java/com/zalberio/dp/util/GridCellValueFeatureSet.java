/*
 * Exposes the values of a raster table as a rewindable sequence of features, one per non-null
 * entry of the attribute array. A single FeatureImpl with a one-slot attribute array is built once
 * and overwritten on every getNextFeature call, so a returned feature holds its values only until
 * the next call. When point coordinates are given, it also carries a point geometry in the
 * supplied coordinate system.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * FeatureSet which allows access to the cell values of a raster table.
 */
public class GridCellValueFeatureSet implements FeatureSet
{

  private RasterTableInfo m_ti;
  private Attribute[] m_attrs;
  /**
   * Interleaved x,y pairs: the point for attribute i is at indices 2i and 2i+1, so this needs
   * twice as many entries as the attribute array.
   */
  private double[] m_pts;
  private int m_counter;
  private int m_lastAttr;
  private FeatureImpl m_feature;
  private Attribute[] m_featureAttributes;
  private PointGeometryImpl m_ptGeometry;
  

  /**
   * Constructor.
   * 
   * @param ti RasterTableInfo
   * @param cs CoordSys
   * @param values Attribute[]
   * @param pts double[]
   */
  public GridCellValueFeatureSet(RasterTableInfo ti, CoordSys cs, Attribute[] values, double[] pts)
  {
    m_ti = ti;
    m_attrs = values;
    m_pts = pts;
    m_counter = 0;
    m_lastAttr = values.length;
    
    m_feature = new FeatureImpl();
    m_featureAttributes = new Attribute[1];
    m_feature.setAttributes(m_featureAttributes);
    if (m_pts != null)
    {
      m_ptGeometry = new PointGeometryImpl();
      m_ptGeometry.setCoordSys(cs);
      m_feature.setGeometry(m_ptGeometry );
    }     
  }

  public Feature getNextFeature() throws Exception
  {
    Feature feature = null;
    // Null attributes are skipped; for values [a, null, b], successive calls return a, then b,
    // then null once the counter reaches m_lastAttr.
    while (m_counter < m_lastAttr)
    {
      Attribute atr = m_attrs[m_counter];
      if (atr != null)
      {
        double x = m_pts != null ? m_pts[m_counter*2] : 0;
        double y = m_pts != null ? m_pts[(m_counter*2)+1] : 0;
        feature = updateFeature(atr, x, y);
        m_counter++;
        break;
      }
      m_counter++;
    }
    return feature;
  }
  
  private Feature updateFeature(Attribute attr, double x, double y)
  {
    m_featureAttributes[0] = attr;
    if (m_ptGeometry != null)
      m_ptGeometry.setPoint(x, y);
    return m_feature;
  }

  public Rendition getRendition() throws Exception
  {
    return null;
  }

  public TableInfo getTableInfo() throws Exception
  {
    return m_ti;
  }

  public boolean isRewindable()
  {
    return true;
  }

  public void rewind() throws Exception
  {
    m_counter = 0;
  }

  public void dispose() throws Exception
  {
 
  }

}
