package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

/**
 * A grid table exposes exactly one column, holding the grid cell value.
 */
public class MiGridTableInfo extends RasterTableInfo implements GridTableInfo{
  /**
   * COLUMNS and COLUMN_TYPES are parallel: the type at index i belongs to the column at index i,
   * so both arrays must keep the same length.
   */
  private static final String[] COLUMNS = {"GridCellValue"};
  private static final int[] COLUMN_TYPES = {6};
  private InflectionTable m_inflectionTable;

/**
 *
 * @param name the name of the table.
 * @param coordSys the coordsys of the table.
 * @param isReadOnly true if the table is marked as read only.
 * @param bounds the DBS table extent of the table.
 * @param inflectionTable the inflection table for the grid.
 * @param rasterSize the dimensions of the underlying raster sheet.
 * @param rendition the rendition to draw the raster table with.
 * @param mapRegPoints the map registration points of the raster.
 * @param scrRegPoints the raster registration points of the raster.
 * @param numRegPoints the number of registration points.
 * @param rasterName the name of the raster.
 * @param rasterUrl the url of the raster.
 */
  public MiGridTableInfo(String name, CoordSys coordSys, boolean isReadOnly, DoubleRect bounds, InflectionTable inflectionTable,
                         Dimension rasterSize,
                         RasterRendition rendition,
                         double[] mapRegPoints,
                         double[] scrRegPoints,
                         int numRegPoints,
  String rasterName,
  String rasterUrl)
      throws Exception
    {
    // The raster settings go to the parent class; only the inflection table is kept here.
    super( name, bounds, coordSys, isReadOnly, rasterSize, rendition, mapRegPoints, scrRegPoints, numRegPoints, rasterName, rasterUrl);
    this.m_inflectionTable = inflectionTable;
  }

  /**
   * Gets the number of columns in the table.
   * @return the number of columns in the table.
   */
  public int getColumnCount() throws Exception{
    return COLUMNS.length;
  }

  /**
   * returns the 0-based index of the named column in the table.
   * @param colName the name of the column to return the index of.
   * @return the index of the named column, or -1 if there is none.
   */
  public int getColumnIndex(String colName)
      throws Exception
    {
    int number = COLUMNS.length;
    for (int index = 0; index < number; index++) {
      // The match is exact and case-sensitive; a null name matches nothing and yields -1.
      if(COLUMNS[index].equals(colName)) {
        return index;
      }
    }

      return -1;
  }

  /**
   * Gets the named of the column at 0-based index.
   * @param columnIndex the index of the column to return the name of.
   * @return the name of the columb.
   */
  public String getColumnName(int columnIndex)
      throws Exception
    {
    // An index outside 0 to getColumnCount()-1 throws ArrayIndexOutOfBoundsException.
    return COLUMNS[columnIndex];
  }

/**
 * Gets the type of the column at 0-based index.
 * @param columnIndex the index of the column to return the type of.
 * @return the type of column (e.g. float, integer, etc).
 */
 public int getColumnType(int columnIndex)
   throws Exception
 {
  // Same index range as getColumnName; the type is read at the same position in the parallel
  // array.
  return COLUMN_TYPES[columnIndex];
 }

 public InflectionTable getInflectionTable()
 {
   return m_inflectionTable;
 }
}
