package com.zalberio.tab;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.io.tab.TabFile;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>Title: Tab file metadata.</p>
 * <p>Description: A holder for table header data and column metadata.</p>
 */
public class TabMetaData implements TableDescriptor, Cloneable
{

  /**
   * Header version used until a parse, setVersion or copy replaces it.
   */
  private static final int DEFAULT_VERSION = 300;

  /**
   * List of ColumnMetaData
   */
  private ArrayList columns = new ArrayList();

  /**
   * reference to TabFile
   */
  private TabFile tabFile=null;

  /**
   * defaults
   */
  private int version=DEFAULT_VERSION;
  private int tabType = TabMetaData.TAB_TYPE_SIMPLE;
  private int dbType = TabMetaData.DB_TYPE_UNKNOWN;
  private boolean readOnly = false;
  private String label = null;
  /**
   * The copy constructor throws NullPointerException when this is null; the other constructors
   * keep whatever they are given.
   */
  private CoordSys coordSys = null;  // must be non-null
  private SortedMap metaData = new TreeMap();
  /**
   * While true and a TabFile is attached, every flushing setter rewrites the whole header.
   */
  private boolean autoWrite=true;

  // default to cp1252
  private TabCharSet charSet = TabCharSet.windowsLatin1;

  private String rasterFile = null;
  private String rasterUnits=null;

  /**
   * The raster setters and getters store and return these arrays by reference; only the copy
   * constructor duplicates them.
   */
  private double[] rasterMapPoints = null;
  private double[] rasterScreenPoints = null;

  /**
   * Constructor.
   * @param coordsys must be non-null.
   */
  public TabMetaData(CoordSys coordsys)
  {
    this.coordSys = coordsys;
  }

  /**
   * Clone constructor
   *
   * @param sourceMetadata source metadata
   */
  public TabMetaData(TabMetaData sourceMetadata)
  {
    // Builds an independent copy: arrays, columns and metadata strings are duplicated. tabFile is
    // left null, so the copy writes nothing and getName fails until setTabFile is called.
    this.version = sourceMetadata.version;
    this.tabType = sourceMetadata.tabType;
    this.dbType = sourceMetadata.dbType;
    this.readOnly = sourceMetadata.readOnly;
    this.label = sourceMetadata.label;
    this.charSet = sourceMetadata.charSet;
    this.rasterFile = sourceMetadata.rasterFile;
    this.rasterUnits = sourceMetadata.rasterUnits;
    if (sourceMetadata.rasterMapPoints != null)
    {
      this.rasterMapPoints = new double[sourceMetadata.rasterMapPoints.length];
      System.arraycopy(sourceMetadata.rasterMapPoints, 0,
                       this.rasterMapPoints, 0,
                       sourceMetadata.rasterMapPoints.length);
    }
    if (sourceMetadata.rasterScreenPoints != null)
    {
      this.rasterScreenPoints =
        new double[sourceMetadata.rasterScreenPoints.length];
      System.arraycopy(
        sourceMetadata.rasterScreenPoints,
        0,
        this.rasterScreenPoints,
        0,
        sourceMetadata.rasterScreenPoints.length);
    }
    // Checked before building the CoordSys; the fields copied so far are discarded along with the
    // object.
    if (sourceMetadata.coordSys == null)
    {
      throw new NullPointerException(
        "The CoordSys is not defined in the .tab file.");
    }

    try
    {
      // The copy gets its own CoordSys built from the source and a new AffineTransform. Any
      // failure is rethrown unchecked, so callers of clone() see only RuntimeException.
      this.coordSys = new CoordSys(sourceMetadata.coordSys,
      new AffineTransform());

    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
    this.autoWrite = sourceMetadata.autoWrite;

    for (int i = 0; i < sourceMetadata.columns.size(); i++)
    {
      // Every column must be a ColumnMetaData here; descriptors of another type, added through
      // addColumn or the TableDescriptor constructor, cause ClassCastException.
      ColumnMetaData cmd = (ColumnMetaData) sourceMetadata.columns.get(i);
      this.columns.add(new ColumnMetaData(cmd));
    }
    Iterator iter = sourceMetadata.metaData.entrySet().iterator();

    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      // Keys and values must be Strings or the casts above throw ClassCastException.
      this.metaData.put(new String(key), new String(value));
    }
  }

  /**
   * Constructor - used by TabFile
   * @param tabFile TabFile
   */
  TabMetaData(TabFile tabFile, CoordSys coordsys) throws IOException, TABException
  {
    this.tabFile = tabFile;
    // Header writes are suppressed while parse fills this object, so any setter it calls does not
    // write back to the file being read.
    autoWrite=false;
    this.tabFile.parse(this);
    autoWrite=true;
    // Assigned after parse, so it overrides any CoordSys that parse sets.
    this.coordSys=coordsys;
  }


/**
 * Constructor. Used by TabFile to convert a TableDescriptor to a TabMetaData object.
 * @param src TableDescriptor
 * @param tabFile TabFile
 */
  TabMetaData(TableDescriptor src, TabFile tabFile)
  {
    // Column descriptors are shared with src, not copied. Charset, label, metadata entries and
    // raster fields keep their defaults rather than coming from src.
    this.tabFile = tabFile;
    this.version = src.getVersion();
    this.tabType = src.getTABType();
    this.dbType = src.getDBType();
    this.readOnly = src.isReadOnly();
    this.coordSys = src.getCoordSys();
    Iterator it = src.getColumnMetaDatas();
    ColumnDescriptor cmd;
    while (it.hasNext())
    {
      cmd = (ColumnDescriptor) it.next();
      columns.add(cmd);
    }
  }

  public Object clone()
  {
    // Delegates to the copy constructor, so the same rules apply: coordSys must be set and every
    // column must be a ColumnMetaData.
    return new TabMetaData(this);
  }


  /**
   * Returns the table name
   *
   * @throws Exception
   * @return table name
   */
  public String getName() throws Exception
  {
    // Throws NullPointerException on an instance with no TabFile attached, such as a clone.
    return this.tabFile.getFileName();
  }

  /**
   * Returns a DoubleRect that represents the bounds calculated to fill all
   * geometry of the search criteria used to generate the record cursor this
   * descriptor describes.
   *
   * @throws Exception
   * @return rectangle
   */
  public DoubleRect getBounds() throws Exception
  {
    return null;
  }

  /**
   * Indicates whether this doc type has an associated raster/image.
   *
   * @throws Exception
   * @return {@code true} if this has a raster/image.
   */
  public boolean hasRaster() throws Exception
  {
    return this.tabType == TabMetaData.TAB_TYPE_RASTER;
  }

  /**
   * Returns column positions of primary key.
   *
   * @throws Exception
   * @return column position(s)
   */
  public int [] getPrimaryKeyInfo() throws Exception
  {
    return null;
  }

  /**
   * Returns the column type.
   *
   * @param columnIndex index of the column in the table (starting at 0)
   * @throws Exception
   * @return column type
   */
  public int getColumnType(int columnIndex) throws Exception
  {
    return ((ColumnDescriptor)columns.get(columnIndex)).getType();
  }

  /**
   * Returns the name of the column.
   *
   * @param index index of the column in the table (starting at 0)
   * @throws Exception
   * @return column name
   */
  public String getColumnName(int index) throws Exception
  {
    return ((ColumnDescriptor)columns.get(index)).getName();
  }

  public TabCharSet getCharSet()
  {
    return this.charSet;
  }

  public void setCharSet(TabCharSet charSet)
  {
    this.charSet = charSet;
  }

  void setTabFile(TabFile tabFile)
  {
    this.tabFile = tabFile;
  }

  private void flushHeader()
  {
    // Each setter changes its field before this runs, so a failed write leaves memory and disk out
    // of step. The IO error is rethrown unchecked.
    if (autoWrite && tabFile != null)
    {
      try
      {
        this.tabFile.writeHeader(this);
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * controls the flushing of the header to disc. Set to false if you need
   * to set many attributes at once and then call writeHeader()
   * @param b boolean
   */
  void setAutoWrite(boolean b)
  {
    autoWrite = b;
  }

  public int getColumnCount()
  {
    return columns.size();
  }


  public int getTABType()
  {
    return tabType;
  }

  public void setTABType(int tabType)
  {
    this.tabType = tabType;
    flushHeader();
  }

  public int getDBType()
  {
    return dbType;
  }

  public void setDBType(int dbType)
  {
    this.dbType = dbType;
    flushHeader();
  }


  /**
   * return CoordSys.
   */
  public CoordSys getCoordSys()
  {
    return coordSys;
  }

  /**
   * Set CoordinateSystem
   *
   * @param cs CoordinateSystem
   */
  public void setCoordSys(CoordSys cs)
  {
    // Unlike most setters, this does not flush the header; the charset and raster setters don't
    // flush either.
    coordSys = cs;
  }

  public ColumnDescriptor getColumnMetaData(String name)
  {
    for (int i = 0; i < columns.size(); i++)
    {
      ColumnDescriptor cmd = (ColumnDescriptor) columns.get(i);
      // Case-insensitive, and the first match wins. A null name throws NullPointerException.
      if (name.equalsIgnoreCase(cmd.getName()))
      {
        return cmd;
      }
    }
    return null;
  }

  /**
   * get column index. Returns -1 if index not found.
   * @param columnName name of the column
   */
  public int getColumnIndex(String columnName)
  {
    for (int i = 0; i < columns.size(); i++)
    {
      if (columnName.equalsIgnoreCase(
          ((ColumnDescriptor) columns.get(i)).getName()))
      {
        return i;
      }
    }
    return -1;
  }

  public ColumnDescriptor getColumnMetaData(int index)
  {
    return (ColumnDescriptor) columns.get(index);
  }

  public void addColumn(ColumnDescriptor col)
  {
    columns.add(col);
    flushHeader();
  }

  public void removeColumn(String columnName)
  {
    // A null or unknown name removes nothing, yet the header is still flushed.
    int index = (columnName == null) ? -1 : getColumnIndex(columnName);
    if (index >= 0)
    {
      columns.remove(index);
    }
    flushHeader();
  }

  public void updateColumn(String columnName, ColumnDescriptor col)
  {
    int index = getColumnIndex(columnName);
    // An unknown name gives -1, and remove(-1) throws IndexOutOfBoundsException before the list
    // changes. A known column keeps its position.
    columns.remove(index);
    columns.add(index, col);
    flushHeader();
  }

  public boolean containsColumn(String columnName)
  {
    return (getColumnMetaData(columnName) == null) ? false : true;
  }

  public Iterator getColumnMetaDatas()
  {
    return columns.iterator();
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
    flushHeader();
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  /**
   * @param readOnly boolean
   */
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
    flushHeader();
  }

  public void addMetaData(String key, String value)
  {
    metaData.put(key, value);
    flushHeader();
  }

  public void addMetaDatas(Map map)
  {
    // TreeMap keys must be non-null and mutually comparable; getMetaData casts values to String.
    metaData.putAll(map);
    flushHeader();
  }

  public String getMetaData(String key)
  {
    return (String) metaData.get(key);
  }

  public Iterator getMetaDataKeys()
  {
    // Keys come back in sorted order, not insertion order.
    return metaData.keySet().iterator();
  }

  public void setRasterFile(String fileName)
  {
    this.rasterFile = fileName;
  }

  public String getRasterFile()
  {
    return this.rasterFile;
  }

  /**
   * Sets the map points for an image.
   * @param mapPoints double[]
   */
  public void setRasterMapPoints(double[] mapPoints)
  {
    // Keeps the caller's array, so later changes to it show through here.
    this.rasterMapPoints = mapPoints;
  }

  public double[] getRasterMapPoints()
  {
    return this.rasterMapPoints;
  }

  /**
   * Sets the screen points for an image.
   * @param screenPoints double[]
   */
  public void setRasterScreenPoints(double[] screenPoints)
  {
    this.rasterScreenPoints = screenPoints;
  }

  public double[] getRasterScreenPoints()
  {
    return this.rasterScreenPoints;
  }

  public void setRasterUnits(String units)
  {
    this.rasterUnits = units;
  }

  public String getRasterUnits()
  {
    return this.rasterUnits;
  }

}
