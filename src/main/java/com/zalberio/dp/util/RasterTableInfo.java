package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

/**
 * The table info of a raster table: no columns, the raster's bounds and coordinate system, its
 * size in pixels and registration points (x,y pairs, map and raster).
 */
public class RasterTableInfo extends TableInfoImpl {

  private Dimension m_rasterDimension;
  private double[] m_mapRegistrationPoints;
  private double[] m_rasterRegistrationPoints;
  private int m_numberOfRegistrationPoints;

  /**
   * The read-only flag, rendition, TAB file name and raster URL are not kept.
   * @param name the table's name
   */
  public RasterTableInfo(String name, DoubleRect bounds, CoordSys coordSys, boolean readOnly,
                         Dimension rasterDimension, RasterRendition rendition,
                         double[] mapRegistrationPoints, double[] rasterRegistrationPoints,
                         int numberOfRegistrationPoints, String tableName, String rasterUrl)
      throws Exception {
    super(name, coordSys, new String[0], new int[0], 0, new int[0], true, bounds);
    m_rasterDimension = rasterDimension;
    m_mapRegistrationPoints = mapRegistrationPoints;
    m_rasterRegistrationPoints = rasterRegistrationPoints;
    m_numberOfRegistrationPoints = numberOfRegistrationPoints;
  }

  /** The raster's size in pixels. */
  public Dimension getRasterDimension() {
    return m_rasterDimension;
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
}
