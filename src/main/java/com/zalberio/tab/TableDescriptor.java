/*
 * Contract for table metadata: type codes, column descriptors by name or position, coordinate
 * system, version, character set and string metadata. TabMetaData implements it, and its setters
 * write the header back to its file.
 */
package com.zalberio.tab;

import com.zalberio.coordsys.CoordSys;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: TableDescriptor interface</p>
 */
public interface TableDescriptor
{

  /**
   * Table kind codes returned by getTABType; TabMetaData reports a raster only for
   * TAB_TYPE_RASTER.
   */
  public static final int TAB_TYPE_SIMPLE = 1;
  public static final int TAB_TYPE_VIEW = 2;
  public static final int TAB_TYPE_SEAMED = 3;
  public static final int TAB_TYPE_RASTER = 4;
  public static final int TAB_TYPE_GRID = 5;
  public static final int TAB_TYPE_LINKED = 6;

  /**
   * Storage codes returned by getDBType.
   */
  public static final int DB_TYPE_UNKNOWN = 0;
  public static final int DB_TYPE_NATIVE = 1;
  public static final int DB_TYPE_DBF = 2;

  public int getColumnCount();

  /**
   * get table type
   */
  public int getTABType();

  /**
   * Define if table is native or an external DBF one.
   */
  public int getDBType();


  /**
   * return CoordSys.
   */
  public CoordSys getCoordSys();

  /**
   * TabMetaData matches the name case-insensitively and returns null when no column has it.
   */
  public ColumnDescriptor getColumnMetaData(String columnName);
  public ColumnDescriptor getColumnMetaData(int index);
  public void addColumn(ColumnDescriptor col) throws TABException;
  public void removeColumn(String columnName) throws TABException;
  public void updateColumn(String columnName, ColumnDescriptor col) throws TABException;
  public boolean containsColumn(String columnName);
  public Iterator getColumnMetaDatas();

  /**
   * get version of this tab file
   */
  public int getVersion();

  public TabCharSet getCharSet();

  public void addMetaData(String name, String value);
  public void addMetaDatas(Map map);
  public String getMetaData(String name);
  public Iterator getMetaDataKeys();

  public boolean isReadOnly();

  /**
   * Declared to throw TABException, unlike the getter.
   */
  public void setReadOnly(boolean readOnly) throws TABException;

}
