/*
 * Carries a raster table's description from construction to its readers. Both constructors go
 * through init, which sets every field; init is protected, so a subclass can call it to set all
 * values at once. Only the rendition can be changed later, through its setter. The registration
 * arrays are kept as given, not copied, and their count is stored apart from their lengths. The
 * label rendition methods report no column and RenditionType.none.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.RasterRendition;

import java.io.Serializable;

/**
 * Describes a raster table: the TAB file name (null without one), the raster's URL, the
 * coordinate system of its map registration points, its rendition, and the registration points
 * as x,y pairs (map coordinates and raster pixels).
 */
public class RasterTableDescHelper implements TableDescHelper, Serializable {

  private String m_tableName;
  private String m_rasterUrl;
  private CoordSys m_coordSys;
  private RasterRendition m_rasterRendition;
  private double[] m_mapRegistrationPoints;
  private double[] m_rasterRegistrationPoints;
  /**
   * Taken as given; with n points each array holds 2n values as x,y pairs.
   */
  private int m_numberOfRegistrationPoints;
  /**
   * Defaults to true, but each constructor overwrites it through init.
   */
  private boolean m_readOnly = true;

  public RasterTableDescHelper(String tableName, String rasterUrl, CoordSys coordSys,
                               RasterRendition rendition) {
    // Without registration points: null arrays, a count of 0, and read-only.
    init(tableName, rasterUrl, coordSys, rendition, null, null, 0, true);
  }

  public RasterTableDescHelper(String tableName, String rasterUrl, CoordSys coordSys,
                               RasterRendition rendition, double[] mapRegistrationPoints,
                               double[] rasterRegistrationPoints, int numberOfRegistrationPoints,
                               boolean readOnly) {
    init(tableName, rasterUrl, coordSys, rendition, mapRegistrationPoints,
         rasterRegistrationPoints, numberOfRegistrationPoints, readOnly);
  }

  protected void init(String tableName, String rasterUrl, CoordSys coordSys,
                      RasterRendition rendition, double[] mapRegistrationPoints,
                      double[] rasterRegistrationPoints, int numberOfRegistrationPoints,
                      boolean readOnly) {
    m_tableName = tableName;
    m_rasterUrl = rasterUrl;
    m_coordSys = coordSys;
    m_rasterRendition = rendition;
    // Stored by reference, so the caller, the getters and this object share the arrays.
    m_mapRegistrationPoints = mapRegistrationPoints;
    m_rasterRegistrationPoints = rasterRegistrationPoints;
    m_numberOfRegistrationPoints = numberOfRegistrationPoints;
    m_readOnly = readOnly;
  }

  public String getTableName() {
    return m_tableName;
  }

  public String getRasterUrl() {
    return m_rasterUrl;
  }

  public CoordSys getCoordSys() {
    return m_coordSys;
  }

  public RasterRendition getRasterRendition() {
    return m_rasterRendition;
  }

  public void setRasterRendition(RasterRendition rendition) {
    m_rasterRendition = rendition;
  }

  /**
   * Returns the stored array itself; writing into it changes this description.
   */
  public double[] getMapRegistrationPoints() {
    return m_mapRegistrationPoints;
  }

  public double[] getRasterRegistrationPoints() {
    return m_rasterRegistrationPoints;
  }

  public int getNumberOfRegistrationPoints() {
    return m_numberOfRegistrationPoints;
  }

  public boolean isReadOnly() {
    return m_readOnly;
  }

  /** Raster tables have no label column. */
  public String getLabelRenditionColumn() {
    return null;
  }

  public RenditionType getLabelRenditionColumnType() {
    // Answers RenditionType.none rather than null, matching the null column.
    return RenditionType.none;
  }
}
