package com.zalberio.tab;

import com.zalberio.dp.Attribute;

import java.io.IOException;
import java.util.List;

/**
 * Iterates over a list of row ids, skipping deleted records. You may add
 * filter attributes to dynamically filter the records based on column values.
 * If filter attributes are present, any row ids not meeting the filter are
 * excluded.
 */
public class FilteredRecordIterator extends BufferedRecordWriter
                                    implements EditableRecordCursor
{

  /**
   * Each row of columnValues is one alternative, aligned with columnNames by position.
   */
  private String[] columnNames = null;
  private Attribute[][] columnValues = null;
  /**
   * When set, rowId counts list entries consumed. When null, rowId is the last 1-based table row
   * read.
   */
  private List rowIds = null;

  // the record to recycle
  private TableRecord pendingRecord = null;
  private boolean returnGeometry = true;

  /**
   * Create an iterator for a list a row ids with geometry
   * @param table MapInfoTable to return row ids for
   * @param rowIds List of row ids
   * @throws IOException
   * @throws TABException
   */
  public FilteredRecordIterator(MapInfoTable table,
                                List rowIds) throws IOException, TABException
  {
    TabLogger.getLog().debug("Search by row id on " + table.getName());
    attachTable(table);
    this.rowIds = rowIds;
    this.pendingRecord = new TableRecord(super.table.getMetaData());
  }

  /**
   * Create an iterator for a list a row ids with geometry, filtering out row
   * ids that don't match any value for a given attribute.
   * @param table MapInfoTable to return row ids for
   * @param rowIds List of row ids
   * @param columnNames String[]
   * @param columnValues Attribute[][]
   * @throws IOException
   * @throws TABException
   */
  public FilteredRecordIterator(MapInfoTable table,
                                List rowIds,
                                String[] columnNames,
                                Attribute[][] columnValues)
    throws IOException, TABException
  {
    TabLogger.getLog().debug("Index used for attribute search on " + table.getName());
    attachTable(table);
    this.rowIds = rowIds;
    this.columnNames = columnNames;
    this.columnValues = columnValues;
    this.pendingRecord = new TableRecord(super.table.getMetaData());
  }

  /**
   * Create an iterator with geometry, filtering out row ids that don't match any
   * value for a given attribute.
   * @param table MapInfoTable to return row ids for
   * @param columnNames String[]
   * @param columnValues Attribute[][]
   * @throws IOException
   * @throws TABException
   */
  public FilteredRecordIterator(MapInfoTable table,
                                String[] columnNames,
                                Attribute[][] columnValues)
    throws IOException, TABException
  {
    TabLogger.getLog().debug("Brute force attribute search on " + table.getName());
    attachTable(table);
    this.columnNames = columnNames;
    this.columnValues = columnValues;
    this.pendingRecord = new TableRecord(super.table.getMetaData());
  }

  /**
   * Set to false is you don't want geometries returned - return just attributes
   * @param returnGeometry boolean
   */
  public void setReturnGeometry(boolean returnGeometry)
  {
    this.returnGeometry = returnGeometry;
  }

  /**
   * Reposition & block for next record. Move cursor forward until first
   * non-deleted record or end of table.
   */
  public boolean hasNext() throws IOException
  {
    // With no rowIds, every table row is scanned through the filter. With rowIds, reaching the end
    // of the list ends iteration, and an empty list returns false at once.
    if (rowIds == null || super.rowId >= rowIds.size())
    {
      if (rowIds != null || super.rowId >= super.table.getRecordCount())
      {
        // we're at the end...
        return false;
      }
      else
      {
        // they asked for an iterator with no row ids
        // and attribute search is being run...we'll
        // iterate over all rows with the filter
        return hasAttributeNext();
      }
    }

    // peek ahead to find the next row
    super.nextRowId = super.rowId;
    // Peeks ahead from rowId without moving it; nextRecord commits the position found here.
    boolean keep = false;
    int rowId = -1;
    Object obj = null;

    do
    {
      keep = false;
      super.nextRowId++;
      pendingRecord.clear();
      obj = rowIds.get(super.nextRowId-1);
      // Entries that are not Numbers, or fall outside 1 to the record count, are skipped.
      if (obj instanceof Number)
      {
        rowId = ((Number)rowIds.get(super.nextRowId-1)).intValue();
        if (0 < rowId && rowId <= super.table.getRecordCount())
        {
          pendingRecord.setRowId(rowId);
          if (this.returnGeometry)
          {
            super.table.getRecord(rowId, pendingRecord);
          }
          else
          {
            super.table.getAttributeRecord(rowId, pendingRecord);
          }
          keep = matchesFilter(pendingRecord);
        }
        else
        {
          keep = false;
        }
      }
      // loop back if (1) deleted or (2) no keep is true and we're not at the end
    }
    while ((pendingRecord.isDeleted() || !keep) && super.nextRowId < rowIds.size());
    // Repeats the checks because the loop also stops at the end of the list on a rejected or
    // deleted record.
    return !pendingRecord.isDeleted() && keep&& super.nextRowId <= rowIds.size() &&
           obj instanceof Number;
  }

  private boolean hasAttributeNext() throws IOException
  {
    // peek ahead to find the next row
    super.nextRowId = super.rowId;
    boolean keep = false;

    do
    {
      // Rows are 1-based, so the scan starts at rowId + 1 and row 0 is never read.
      super.nextRowId++;
      pendingRecord.clear();
      pendingRecord.setRowId(super.nextRowId);
      if (this.returnGeometry)
      {
        super.table.getRecord(super.nextRowId, pendingRecord);
      }
      else
      {
        super.table.getAttributeRecord(super.nextRowId, pendingRecord);
      }
      keep = matchesFilter(pendingRecord);
      // loop back if (1) deleted or (2) no keep is true and we're not at the end
    }
    while ((pendingRecord.isDeleted() || !keep) &&
           super.nextRowId < super.table.getRecordCount());
    return super.nextRowId <= super.table.getRecordCount() &&
           !pendingRecord.isDeleted() && keep;
  }


  public void nextRecord() throws IllegalAccessException, IOException,
                                  TABException
  {
    boolean found = true;

    // check and load next, unless hasNext() has already peeked ahead
    if (super.nextRowId == super.rowId)
    {
      // Skipped when hasNext already ran and advanced nextRowId.
      found = hasNext();
    }
    if (!found)
    {
      throw new InvalidRecordException(super.nextRowId,
                                       (rowIds != null) ? rowIds.size() :
                                       super.table.getRecordCount());
    }

    // Swaps the two buffers instead of allocating. The peeked record becomes current and the old
    // current is reused for the next peek, so a record a caller still holds gets overwritten
    // later.
    super.rowId = super.nextRowId;
    TableRecord tmp = super.record;
    super.record = pendingRecord;
    pendingRecord = tmp;
  }

  protected boolean matchesFilter(TableRecord record)
  {
    boolean keep = false;

    if (this.columnNames != null && this.columnValues != null)
    {
      // Alternatives are ORed and the columns within one alternative ANDed, compared as
      // case-insensitive strings. Example: names {STATE, CITY} and values {{NY, Albany}, {CA,
      // Fresno}} keep a row matching either pair. An empty values array rejects every row.
      for (int i = 0; i < this.columnValues.length && !keep; i++)
      {
        keep = true;
        for (int j = 0; j < this.columnNames.length && keep; j++)
        {
          // keep flags whether the row matches this attribute
          String value = record.getColumnValue(this.columnNames[j]).toString();
          keep = this.columnValues[i][j].toString().equalsIgnoreCase(value);
        }
      }
    }
    else
    {
      // no filter exists, all rows are acceptable
      keep = true;
    }
    return keep;
  }
}
