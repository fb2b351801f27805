/*
 * Gives one object over a tab table's three stored parts (the header handled by TabFile, the
 * attribute data and the spatial objects), opening or creating them together and forwarding reads,
 * writes, copies and deletes to each part in turn. A table opened or created with
 * EXCLUSIVE_READ_WRITE registers its directory-and-name path in a process-wide list, so a second
 * exclusive open of the same path fails until dispose releases it. Table metadata is loaded lazily
 * by getMetaData. For seamless tables the metadata is taken from the first listed inner table that
 * exists. Every search on a seamless table opens each listed inner table read-only and chains the
 * inner cursors into one result.
 */
package com.zalberio.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.tab.io.ObjectDataAccess;
import com.zalberio.tab.io.AttributeDataAccess;
import com.zalberio.tab.io.tab.TabFile;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * A {@link MapInfoTable} represents a tab data file.
 * It provides high level access to the methods available against a tab file.
 * Consult this class's methods for details on what can be done with the tab file.
 *
 * @see com.zalberio.util.DoubleRect
 * @see com.zalberio.tab.TableDescriptor
 * @see com.zalberio.tab.ColumnDescriptor
 * @see com.zalberio.tab.TableRecord
 * @see com.zalberio.tab.RecordCursor
 * @see com.zalberio.tab.InvalidRecordException
 */
public class MapInfoTable {

  /**
   * Access modes. canWrite treats every value other than READ_ONLY as writable, and only
   * EXCLUSIVE_READ_WRITE takes the process-wide lock.
   */
  public static final int READ_ONLY = 1;
  /**
   * Not visible to callers and used only by copyTo, so the copy it opens is writable without
   * taking the exclusive lock.
   */
  private static final int READ_WRITE = 2;
  public static final int EXCLUSIVE_READ_WRITE = 3;

  /**
   * Paths of tables currently held with EXCLUSIVE_READ_WRITE, shared by all instances; entries are
   * File objects built from the directory and the extensionless name, so they match by File
   * equality.
   */
  private static ArrayList openExclusiveFiles = new ArrayList();

  private static final String WRITE_DENIED_MESSAGE =
      "Cannot write to file. Either the file has been opened read only or another MITable has exclusive read & write privileges.";

  /**
   * Cached descriptor built by getMetaData; it is null until first use and after dispose or
   * delete.
   */
  private TabMetaData metaData = null;
  private int mode = READ_ONLY;
  private String directory = null;
  private String name = null;
  /**
   * Column whose values give the paths of a seamless table's inner tables; getMetaData replaces
   * this default with the name of the table's first column.
   */
  private String pathColumnName = "table";
  private TabFile tabFile = null;
  private AttributeDataAccess attributeFile = null;
  private ObjectDataAccess spatialFile = null;

  /**
   * Synchronized on the class so the check and the add happen together; a second exclusive open of
   * an equal path throws instead of being added twice.
   */
  private static final synchronized void lockFile(final File mitablefile)
      throws IllegalAccessException {
    if (openExclusiveFiles.contains(mitablefile)) {
      throw new IllegalAccessException(mitablefile +
          " has already been opened EXCLUSIVE_READ_WRITE");
    }
    openExclusiveFiles.add(mitablefile);
  }

  /**
   * Removing a path that was never added does nothing.
   */
  private static final void unlockFile(final File mitablefile) {
    openExclusiveFiles.remove(mitablefile);
  }

  /**
   * Adds .tab when it is missing, checked case-insensitively, and leaves initialize to strip it
   * again, so "roads" and "roads.TAB" both end as the name "roads".
   */
  public static MapInfoTable open(String directory, String tablename,
      int fileMode) throws IOException, FileNotFoundException,
      IllegalAccessException, TABException {
    if (!tablename.toLowerCase().endsWith(".tab")) {
      tablename += ".tab";
    }
    return new MapInfoTable(directory, tablename, fileMode);
  }

  /**
   * Creates a new table from a descriptor. The name always ends without an extension: "roads"
   * becomes "roads.tab" and then "roads" again, while "Roads.TAB" simply loses its last four
   * characters to give "Roads".
   */
  public static MapInfoTable open(String directory, String tablename,
      int fileMode, TableDescriptor metaData) throws IOException,
      TABException, IllegalAccessException {
    if (!tablename.toLowerCase().endsWith(".tab")) {
      tablename += ".tab";
    }

    // remove extension
    tablename = tablename.substring(0, tablename.length() - 4);
    return new MapInfoTable(directory, tablename, fileMode, metaData);
  }

  private MapInfoTable(String directory, String name, int fileMode) throws
      IOException, FileNotFoundException, TABException, IllegalAccessException {
    initialize(directory, name, fileMode);
  }

  private MapInfoTable(String directory, String name, int fileMode,
      TableDescriptor metaData) throws IOException, TABException,
      IllegalAccessException {
    // A descriptor with no columns is refused before any lock is taken or any file is touched.
    if (metaData.getColumnCount() < 1) {
      throw new TABException("New tab files must contain at least one column.");
    }
    this.name = name;
    this.directory = directory;
    mode = fileMode;
    // The lock is taken before any file is created, so a table another instance holds
    // exclusively is left untouched; a failure below gives the lock back.
    if (fileMode == EXCLUSIVE_READ_WRITE) {
      lockFile(new File(getDirectory(), getName()));
    }
    try {
      tabFile = new TabFile(directory, name, fileMode, this, metaData);
      attributeFile = new AttributeDataAccess(directory, name,
          fileMode, this, metaData);
      spatialFile = new ObjectDataAccess(directory, name,
          fileMode, this, metaData);

      // A new TabMetaData is built from the caller's descriptor and bound to the new TabFile, and
      // that object, not the caller's, becomes this table's descriptor.
      if (metaData instanceof TabMetaData) {
        this.metaData = new TabMetaData( (TabMetaData) metaData);
        this.metaData.setTabFile(tabFile);
      }
      else {
        this.metaData = new TabMetaData(metaData, tabFile);
      }
      // Indexes are created only after this.metaData is set, because createIndex calls canWrite,
      // which reads the table type from it. Each indexed column is looked up by name in the new
      // descriptor. In READ_ONLY mode an indexed column makes createIndex throw, and the catch
      // below turns that into a failed creation.
      Iterator columns = metaData.getColumnMetaDatas();
      while (columns.hasNext()) {
        ColumnDescriptor column = (ColumnDescriptor) columns.next();
        if (column.isIndexed()) {
          createIndex(this.metaData.getColumnMetaData(column.getName()));
        }
      }
      // Headers are written last, after the indexes exist, in header, attribute, spatial order.
      tabFile.writeHeader(this.metaData);
      attributeFile.writeHeader(this.metaData);
      spatialFile.writeHeader(this.metaData);
    }
    catch (Exception e) {
      if (fileMode == EXCLUSIVE_READ_WRITE) {
        unlockFile(new File(getDirectory(), getName()));
      }
      throw e;
    }
  }

  /**
   * for copyTo
   */
  private MapInfoTable() {}

  /**
   * Raster tables (TAB type 4) are never writable, whatever the mode; a failure reading the type
   * is rethrown unchecked.
   */
  public boolean canWrite() {
    boolean file_protected = false;
    try {
      file_protected =
          (getMetaData().getTABType() == TableDescriptor.TAB_TYPE_RASTER);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return mode != READ_ONLY && !file_protected;
  }

  /**
   * Delegates to the spatial part, so the table must still be open.
   */
  public boolean isMappable() {
    return spatialFile.isMappable();
  }

  public int getMode() {
    return mode;
  }

  /**
   * Shared by the opening constructor and copyTo. Directory and name are stored before locking
   * because the lock path is built from getDirectory and getName.
   */
  private void initialize(String directory, String name, int fileMode) throws
      IOException, TABException, TABException, IllegalAccessException {
    this.directory = directory;
    this.name = name;
    mode = fileMode;
    // strip the .tab extension from the table name
    if (this.name.toLowerCase().endsWith(".tab")) {
      this.name = name.substring(0, this.name.length() - 4);
    }
    // As when creating, the lock is taken before any file is opened and given back on a failure.
    if (fileMode == EXCLUSIVE_READ_WRITE) {
      lockFile(new File(getDirectory(), getName()));
    }
    try {
      // The parts are opened with the extensionless name, in header, attribute, spatial order.
      tabFile = new TabFile(directory, this.name, fileMode, this);
      attributeFile = new AttributeDataAccess(directory, this.name, fileMode, this);
      spatialFile = new ObjectDataAccess(directory, this.name, fileMode, this);
    }
    catch (Exception e) {
      if (fileMode == EXCLUSIVE_READ_WRITE) {
        unlockFile(new File(getDirectory(), getName()));
      }
      throw e;
    }
  }

  /**
   * Releases the lock first, then disposes every part even if an earlier one throws. All fields
   * are cleared, so isOpen returns false afterwards, and only then is the last IOException
   * rethrown.
   */
  public void dispose() throws IOException {
    TabLogger.getLog().debug("Disposing MITable " + this.getName());
    // Only the instance that took the exclusive lock gives it back.
    if (mode == EXCLUSIVE_READ_WRITE) {
      unlockFile(new File(getDirectory(), getName()));
    }
    IOException error = null;
    try {
      if (tabFile != null) {
        tabFile.dispose();
      }
    }
    catch (IOException e) {
      error = e;
    }
    try {
      if (attributeFile != null) {
        attributeFile.dispose();
      }
    }
    catch (IOException e) {
      error = e;
    }
    try {
      if (spatialFile != null) {
        spatialFile.dispose();
      }
    }
    catch (IOException e) {
      error = e;
    }
    tabFile = null;
    attributeFile = null;
    spatialFile = null;
    metaData = null;
    if (error != null) {
      throw error;
    }
  }

  public boolean isOpen() {
    return tabFile != null;
  }

  /**
   * Refuses read-only and raster tables, then deletes all three parts, attempting each even if an
   * earlier one threw. The result is true only when every part that completed reports success; the
   * last IOException, if any, is rethrown after all three attempts.
   */
  public boolean delete() throws IOException, IllegalAccessException {
    if (!canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    // The cached descriptor is dropped only after canWrite has read the table type from it.
    metaData = null;
    IOException error = null;
    boolean success = true;

    try {
      success &= tabFile.delete();
    }
    catch (IOException e) {
      error = e;
    }
    try {
      success &= attributeFile.delete();
    }
    catch (IOException e) {
      error = e;
    }
    try {
      success &= spatialFile.delete();
    }
    catch (IOException e) {
      error = e;
    }
    if (error != null) {
      throw error;
    }
    return success;
  }

  /**
   * Copies the three parts under the new extensionless name, then opens the copy as a separate
   * READ_WRITE instance that holds no exclusive lock.
   */
  public MapInfoTable copyTo(String newDirectory, String newTableName) throws
      IOException, TABException, IllegalAccessException {
    if (newTableName.toLowerCase().endsWith(".tab")) {
      newTableName = newTableName.substring(0, newTableName.length() - 4);
    }
    tabFile.copyTo(newDirectory, newTableName);
    attributeFile.copyTo(newDirectory, newTableName);
    spatialFile.copyTo(newDirectory, newTableName);
    MapInfoTable newTable = new MapInfoTable();
    newTable.initialize(newDirectory, newTableName, READ_WRITE);
    return newTable;
  }

  /**
   * On the first call, builds the descriptor from the header and the spatial part's coordinate
   * system and caches it. The else branch runs on later calls and fills a still-missing coordinate
   * system from the spatial part, except for raster tables.
   */
  public TableDescriptor getMetaData() throws IOException, TABException {
    if (metaData == null) {
      metaData = new TabMetaData(tabFile, spatialFile == null ? null : spatialFile.getCoordSys());
      // Without an attribute part the descriptor is returned but not cached, so each call rebuilds
      // it.
      if (attributeFile == null) {
        TabMetaData retMeta = metaData;
        metaData = null;
        return retMeta;
      }

      // Row ids start at 1. The loop reads each row's first column as a path and stops at the
      // first listed table that exists. If none exists, or the table has no rows, i ends at
      // recordCount + 1 (for example 4 for three rows), and the check below throws.
      if (metaData.getTABType() == TableDescriptor.TAB_TYPE_SEAMED) {
        // open the first internal table listed in the seamless table
        // that exists and use its meta data
        int i = 1;
        for (; i <= getRecordCount(); i++) {
          TableRecord record = new TableRecord(i);
          attributeFile.getRecord(i, record);
          // This sets the column used by every seamless search; each of those searches calls
          // getMetaData before reading pathColumnName.
          pathColumnName = metaData.getColumnMetaData(0).getName();
          Attribute a = record.getColumnValue(pathColumnName);
          if (a == null) {
            continue;
          }

          File f = resolveSeamlessFile(a);
          if (f.exists()) {
            try {
              String innerTable = f.getName();
              // The inner table's descriptor replaces this one. Its autoWrite is turned off before
              // its type is changed to seamless, and that type keeps searches on this table in
              // their seamless branch.
              metaData = (TabMetaData) MapInfoTable.open(
                  f.getParentFile().getPath(),
                  innerTable, READ_ONLY).getMetaData();
              metaData.setAutoWrite(false);
              metaData.setTABType(TableDescriptor.TAB_TYPE_SEAMED);
              break;
            }
            catch (IllegalAccessException iae) {
              throw new RuntimeException(iae);
            }
          }
        } // end of for loop
        if (i > getRecordCount()) {
          throw new TABException("Could not retrieve file path from the table column in the " +
              getName() + " seamless tab file.");
        }
      } // end of if seamless
    }
    else if (metaData.getCoordSys() == null && spatialFile != null &&
        metaData.getTABType() != TableDescriptor.TAB_TYPE_RASTER) {
      CoordSys c = spatialFile.getCoordSys();
      if (c != null) {
        metaData.setCoordSys(c);
      }
    }
    return metaData;
  }

  /**
   * Absolute paths are used as they are. Relative ones are resolved against this table's
   * directory, so "sub/a.tab" in directory "/maps" gives "/maps/sub/a.tab".
   */
  private File resolveSeamlessFile(final Attribute fileName) {
    String relFile = fileName.toString();
    File f = new File(relFile);
    if (f.isAbsolute()) {
      return f;
    }
    return new File(directory + File.separatorChar + relFile);

  }

  /**
   * Returns zero when there is no attribute part, which makes the seamless loop in getMetaData
   * throw.
   */
  int getRecordCount() {
    if (attributeFile != null) {
      return attributeFile.getRecordCount();
    }
    return 0;
  }

  /**
   * createIndex
   *
   * @param column ColumnDescriptor
   * @throws IOException
   * @throws TABException
   * @throws IllegalAccessException
   */
  public synchronized void createIndex(ColumnDescriptor column) throws
      IOException, TABException, IllegalAccessException {
    if (canWrite()) {
      attributeFile.createIndex(column);
    }
    else {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
  }

  /**
   * dropIndex
   *
   * @param column ColumnDescriptor
   * @throws IOException
   * @throws TABException
   * @throws IllegalAccessException
   */
  public synchronized void dropIndex(ColumnDescriptor column) throws
      IOException, TABException, IllegalAccessException {
    if (canWrite()) {
      attributeFile.dropIndex(column);
    }
    else {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
  }

  /**
   * True only when the column exists in the current descriptor with an index number above zero; an
   * unknown column gives false rather than an error.
   */
  public synchronized boolean indexExists(ColumnDescriptor column) throws
      IOException, TABException {
    boolean exists = false;
    ColumnDescriptor columnMetaData = getMetaData().getColumnMetaData(column.
        getName());
    if (columnMetaData != null) {
      if (columnMetaData.getIndex() > 0) {
        exists = true;
      }
    }
    return exists;
  }

  /**
   * Only simple tables give an editable cursor. Writability is checked before the table type is
   * read.
   */
  public EditableRecordCursor getUpdateableRecordSet() throws IOException,
      TABException, IllegalAccessException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    int tabType = getMetaData().getTABType();
    switch (tabType) {
      case TableDescriptor.TAB_TYPE_SIMPLE:
        return new EmptyRecordIterator(this);
      default:
        throw new UnsupportedTableException(tabType);
    }
  }

  /**
   * Reads the descriptor before checking the mode, so it can throw even on a read-only table.
   */
  public boolean isUpdateable() throws IOException, TABException {
    return getMetaData().getTABType() ==
        TableDescriptor.TAB_TYPE_SIMPLE && canWrite();
  }

  /**
   * Each part that is present stores the record, the attribute part first and then header and
   * spatial; deletes and updates below go header first instead.
   */
  void addRecord(final TableRecord record) throws IllegalAccessException,
      IOException, TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (attributeFile != null) {
      attributeFile.addRecord(record);
    }
    if (tabFile != null) {
      tabFile.addRecord(record);
    }
    if (spatialFile != null) {
      spatialFile.addRecord(record);
    }
  }

  /**
   * An empty list touches no part.
   */
  void addRecords(final List records) throws IllegalAccessException,
      IOException, TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (records.size() > 0) {
      if (attributeFile != null) {
        attributeFile.addRecords(records);
      }
      if (tabFile != null) {
        tabFile.addRecords(records);
      }
      if (spatialFile != null) {
        spatialFile.addRecords(records);
      }
    }
  }

  /**
   * Flushes whichever parts are still present, in header, attribute, spatial order.
   */
  void flush() throws IOException {
    if (tabFile != null) {
      tabFile.flush();
    }
    if (attributeFile != null) {
      attributeFile.flush();
    }
    if (spatialFile != null) {
      spatialFile.flush();
    }
  }

  /**
   * deleteRecord
   *
   * @param row int
   * @param record TableRecord
   * @throws IllegalAccessException
   * @throws IOException
   * @throws TABException
   */
  void deleteRecord(final int row, final TableRecord record) throws
      IllegalAccessException, IOException, TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (tabFile != null) {
      tabFile.deleteRecord(row, record);
    }
    if (attributeFile != null) {
      attributeFile.deleteRecord(row, record);
    }
    if (spatialFile != null) {
      spatialFile.deleteRecord(row, record);
    }
  }

  void deleteRecords(final List rows) throws IllegalAccessException, IOException,
      TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (rows.size() > 0) {
      if (tabFile != null) {
        tabFile.deleteRecords(rows);
      }
      if (attributeFile != null) {
        attributeFile.deleteRecords(rows);
      }
      if (spatialFile != null) {
        spatialFile.deleteRecords(rows);
      }
    }
  }

  void updateRecord(final int row, final TableRecord record) throws
      IllegalAccessException, IOException, TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (tabFile != null) {
      tabFile.updateRecord(row, record);
    }
    if (attributeFile != null) {
      attributeFile.updateRecord(row, record);
    }
    if (spatialFile != null) {
      spatialFile.updateRecord(row, record);
    }
  }

  void updateRecords(final List records) throws IllegalAccessException, IOException,
      TABException {
    if (! canWrite()) {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
    if (records.size() > 0) {
      if (tabFile != null) {
        tabFile.updateRecords(records);
      }
      if (attributeFile != null) {
        attributeFile.updateRecords(records);
      }
      if (spatialFile != null) {
        spatialFile.updateRecords(records);
      }
    }
  }

  /**
   * The same record object is passed to each present part in turn, header first, so one call
   * gathers what every part supplies for that row.
   */
  void getRecord(final int row, final TableRecord record) throws IOException {
    if (tabFile != null) {
      tabFile.getRecord(row, record);
    }
    if (attributeFile != null) {
      attributeFile.getRecord(row, record);
    }
    if (spatialFile != null) {
      spatialFile.getRecord(row, record);
    }
  }

  /**
   * Reads attribute values only, leaving geometry and tab-file fields unset.
   */
  void getAttributeRecord(final int row, final TableRecord record) throws
      IOException {
    if (attributeFile != null) {
      attributeFile.getRecord(row, record);
    }
  }

  public RecordCursor searchByAttributes(final String[] columnNames,
      final Attribute[][] values) throws TABException, IOException,
      IllegalAccessException {
    return searchByAttributes(columnNames, values, true);
  }

  /**
   * Simple tables query the attribute part. Seamless tables scan every row of this table and chain
   * the results of each listed inner table, opened read-only. Unlike the other searches, a row
   * with no path is logged and skipped here rather than thrown.
   */
  public RecordCursor searchByAttributes(final String[] columnNames,
      final Attribute[][] values, final boolean getGeometryAlso) throws
      TABException, IOException, IllegalAccessException {
    RecordCursor rt = null;
    int tabType = getMetaData().getTABType();
    switch (tabType) {
      case TableDescriptor.TAB_TYPE_SIMPLE: {
        FilteredRecordIterator result = attributeFile.queryByAttribute(
            columnNames, values);
        result.setReturnGeometry(getGeometryAlso);
        rt = result;
        break;
      }
      case TableDescriptor.TAB_TYPE_SEAMED: {
        // seamless table: search every table it lists
        RecordCursor cursor = new RowScanReader(this, getGeometryAlso);
        ChainedRecordReader reader = new ChainedRecordReader();
        // Rows whose inner file is missing are logged and skipped, so the chained result can cover
        // fewer tables than are listed.
        while (cursor.hasNext()) {
          cursor.nextRecord();
          Attribute a = cursor.getColumnValue(this.pathColumnName);
          if (a == null) {
            TabLogger.getLog().error(
                "Could not retrieve file path from the table column in the " +
                getName() + " seamless tab file.");
            continue;
          }
          File f = resolveSeamlessFile(a);
          if (f.exists()) {
            String innerTable = f.getName();
            reader.addReader( (MapInfoTable.open(f.getParentFile().getPath(),
                innerTable, READ_ONLY)).searchByAttributes(columnNames,
                values, getGeometryAlso));
          }
          else {
            TabLogger.getLog().error("Seamless file " + f + " doesn't exist.");
          }
        }
        rt = reader;
        break;
      }
      case TableDescriptor.TAB_TYPE_VIEW:
      case TableDescriptor.TAB_TYPE_RASTER:
      case TableDescriptor.TAB_TYPE_GRID:
        throw new UnsupportedTableException(tabType);
      default:
        throw new UnsupportedTableException(tabType);
    }
    return rt;
  }

  public RecordCursor searchByAttribute(final String columnName,
      final Attribute[] controlValue)
      throws
      TABException, IOException, IllegalAccessException {
    return searchByAttribute(columnName, controlValue, true);
  }

  /**
   * Same dispatch as searchByAttributes, but on a seamless table a row with no path throws a
   * TABException.
   */
  public RecordCursor searchByAttribute(final String columnName,
      final Attribute[] controlValue,
      final boolean getGeometryAlso)
      throws TABException, IOException, IllegalAccessException {
    RecordCursor rt = null;
    int tabType = getMetaData().getTABType();
    switch (tabType) {
      case TableDescriptor.TAB_TYPE_SIMPLE: {
        // Each control value becomes its own one-element row for the single column, so {a, b}
        // gives [[a], [b]] against the names {columnName}.
        Attribute values[][] = new Attribute[controlValue.length][1];

        for(int i = 0; i < controlValue.length; i++)
          values[i][0] = controlValue[i];

        FilteredRecordIterator result = attributeFile.queryByAttribute(
            new String[] {columnName}, values);
        result.setReturnGeometry(getGeometryAlso);
        rt = result;
        break;
      }
      case TableDescriptor.TAB_TYPE_SEAMED: {
        RecordCursor cursor = new RowScanReader(this, getGeometryAlso);
        ChainedRecordReader reader = new ChainedRecordReader();
        while (cursor.hasNext()) {
          cursor.nextRecord();
          Attribute a = cursor.getColumnValue(this.pathColumnName);
          if (a == null) {
            throw new TABException(
                "Could not retrieve file path from the table column in the " +
                getName() + " seamless tab file.");
          }
          File f = resolveSeamlessFile(a);
          if (f.exists()) {
            String innerTable = f.getName();
            reader.addReader( (MapInfoTable.open(f.getParentFile().getPath(),
                innerTable, READ_ONLY)).searchByAttribute(columnName,
                controlValue, getGeometryAlso));
          }
          else {
            TabLogger.getLog().error("Seamless file " + f + " doesn't exist.");
          }
        }
        rt = reader;
        break;
      }
      case TableDescriptor.TAB_TYPE_VIEW:
      case TableDescriptor.TAB_TYPE_RASTER:
      case TableDescriptor.TAB_TYPE_GRID:
        throw new UnsupportedTableException(tabType);
      default:
        throw new UnsupportedTableException(tabType);
    }
    return rt;
  }

  /**
   * A non-mappable table throws before its table type is read.
   */
  public RecordCursor searchWithinRectangle(final DoubleRect rect,
      final SpatialFilter spatialFilter) throws TABException, IOException,
      IllegalAccessException {
    if (! isMappable()) {
      throw new NonMappableTableException(new File(directory, name));
    }
    RecordCursor rt = null;
    int tabType = getMetaData().getTABType();
    switch (tabType) {
      case TableDescriptor.TAB_TYPE_SIMPLE: {
        rt = spatialFile.queryWithinRect(rect, spatialFilter);
        break;
      }
      case TableDescriptor.TAB_TYPE_SEAMED: {
        // The seamless table's own objects are filtered with INTERSECT to choose which inner
        // tables to search; the caller's filter is applied only inside each inner table.
        RecordCursor cursor = spatialFile.queryWithinRect(rect,
            SpatialFilter.INTERSECT);
        ChainedRecordReader reader = new ChainedRecordReader();
        while (cursor.hasNext()) {
          cursor.nextRecord();
          Attribute a = cursor.getColumnValue(this.pathColumnName);
          if (a == null) {
            throw new TABException(
                "Could not retrieve file path from the table column in the " +
                getName() + " seamless tab file.");
          }
          File f = resolveSeamlessFile(a);
          if (f.exists()) {
            String innerTable = f.getName();
            reader.addReader( (MapInfoTable.open(
                f.getParentFile().getPath(),
                innerTable, READ_ONLY)).searchWithinRectangle(rect,
                spatialFilter));
          }
          else {
            TabLogger.getLog().error("Seamless file " + f + " doesn't exist.");
          }
        }
        rt = reader;
        break;
      }
      case TableDescriptor.TAB_TYPE_GRID:
        throw new UnsupportedTableException(tabType);
      // The rectangle and filter are not passed to the raster cursor.
      case TableDescriptor.TAB_TYPE_RASTER: {
        // Raster tables return a RasterRecordIterator instead of a spatial query.
        rt = new RasterRecordIterator(this);
        break;
      }
      case TableDescriptor.TAB_TYPE_VIEW: {
        throw new UnsupportedTableException(tabType);
      }
      default:
        throw new UnsupportedTableException(tabType);
    }
    return rt;
  }

  public RecordCursor searchAll() throws TABException, IOException,
      IllegalAccessException {
    return searchAll(true);
  }

  /**
   * Simple tables get a cursor that scans rows in order and raster tables a raster cursor.
   * Seamless tables get a chain built as in the other searches, which throws on a row with no
   * path.
   */
  public RecordCursor searchAll(final boolean getGeometryAlso) throws
      TABException, IOException, IllegalAccessException {
    RecordCursor rt = null;
    int tabType = getMetaData().getTABType();
    switch (tabType) {
      case TableDescriptor.TAB_TYPE_SIMPLE:
        rt = new RowScanReader(this, getGeometryAlso);
        break;
      case TableDescriptor.TAB_TYPE_SEAMED: {
        RecordCursor cursor = new RowScanReader(this, getGeometryAlso);
        ChainedRecordReader reader = new ChainedRecordReader();
        while (cursor.hasNext()) {
          cursor.nextRecord();
          Attribute a = cursor.getColumnValue(this.pathColumnName);
          if (a == null) {
            throw new TABException(
                "Could not retrieve file path from the table column in the " +
                getName() + " seamless tab file.");
          }
          File f = resolveSeamlessFile(a);
          if (f.exists()) {
            String innerTable = f.getName();
            reader.addReader( (MapInfoTable.open(f.getParentFile().getPath(),
                innerTable, READ_ONLY)).searchAll(getGeometryAlso));
          }
          else {
            TabLogger.getLog().error("Seamless file " + f + " doesn't exist.");
          }
        }
        rt = reader;
        break;
      }
      case TableDescriptor.TAB_TYPE_GRID:
        throw new UnsupportedTableException(tabType);
      case TableDescriptor.TAB_TYPE_RASTER:
        rt = new RasterRecordIterator(this);
        break;
      case TableDescriptor.TAB_TYPE_VIEW:
        throw new UnsupportedTableException(tabType);
      default:
        throw new UnsupportedTableException(tabType);
    }
    return rt;
  }

  /**
   * No table type or mappability check is made; the row id list goes straight to a filtered cursor
   * over this table.
   */
  public RecordCursor searchByRowIds(final List recordIds) throws TABException,
      IOException, IllegalAccessException {
    return new FilteredRecordIterator(this, recordIds);
  }

  /**
   * These getters forward to the spatial part and need an open table.
   */
  public StyleTable getStyleTable() {
    return spatialFile.getStyleTable();
  }

  public CoordSys getCoordSys() {
    return spatialFile.getCoordSys();
  }

  public String getDirectory() {
    return directory;
  }

  public String getName() {
    return name;
  }

  public DoubleRect getBounds() {
    return spatialFile.getBounds();
  }

  public DoubleRect getViewBounds() {
    return spatialFile.getViewBounds();
  }

  /**
   * Throws when the table is read-only or a raster table.
   */
  public void setViewBounds(DoubleRect bound) throws IllegalAccessException {
    if (canWrite()) {
      spatialFile.setViewBounds(bound);
    }
    else {
      throw new IllegalAccessException(WRITE_DENIED_MESSAGE);
    }
  }
}
