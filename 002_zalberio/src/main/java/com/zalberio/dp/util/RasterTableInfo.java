package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

/**
 * The table info of a raster table: no columns, the raster's bounds and coordinate system, its
 * size in pixels, rendition and registration points (x,y pairs, map and raster).
 */
public class RasterTableInfo extends TableInfoImpl {

  private boolean m_readOnly;
  private Dimension m_rasterDimension;
  private RasterRendition m_rasterRendition;
  private double[] m_mapRegistrationPoints;
  private double[] m_rasterRegistrationPoints;
  private int m_numberOfRegistrationPoints;
  private String m_tableName;
  private String m_rasterUrl;

  /**
   * @param name the table's name
   * @param tableName the TAB file name, null without one
   */
  public RasterTableInfo(String name, DoubleRect bounds, CoordSys coordSys, boolean readOnly,
                         Dimension rasterDimension, RasterRendition rendition,
                         double[] mapRegistrationPoints, double[] rasterRegistrationPoints,
                         int numberOfRegistrationPoints, String tableName, String rasterUrl)
      throws Exception {
    super(name, coordSys, new String[0], new int[0], 0, new int[0], true, bounds);
    m_readOnly = readOnly;
    m_rasterDimension = rasterDimension;
    m_rasterRendition = rendition;
    m_mapRegistrationPoints = mapRegistrationPoints;
    m_rasterRegistrationPoints = rasterRegistrationPoints;
    m_numberOfRegistrationPoints = numberOfRegistrationPoints;
    m_tableName = tableName;
    m_rasterUrl = rasterUrl;
  }

  public boolean isReadOnly() {
    return m_readOnly;
  }

  /** The raster's size in pixels. */
  public Dimension getRasterDimension() {
    return m_rasterDimension;
  }

  public RasterRendition getRasterRendition() {
    return m_rasterRendition;
  }

  public double[] getMapRegistrationPoints() {
    return m_mapRegistrationPoints;
  }

  public double[] getRasterRegistrationPoints() {
    return m_rasterRegistrationPoints;
  }

  public int getNumberOfRegistrationPoints() {
    return m_numberOfRegistrationPoints;
  }

  public String getTableName() {
    return m_tableName;
  }

  public String getRasterUrl() {
    return m_rasterUrl;
  }
}
