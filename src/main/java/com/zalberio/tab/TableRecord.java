/*
 * Holds one row's values keyed by lowercased column name, together with its geometry, row id and
 * deleted flag. Because both the setter and the getter lowercase the name, lookups ignore case.
 * When the record was given a descriptor, each value is checked against it before being stored.
 */
package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.AbstractGeometry;

import java.util.HashMap;

public class TableRecord {
  private HashMap columnValues = new HashMap(17);
  private AbstractGeometry geometry = null;
  /**
   * -1 marks a record with no row yet; clear resets it to this value.
   */
  private int rowId = -1;
  private TableDescriptor metaData = null;

  private boolean deleted = false;

  public TableRecord(TableDescriptor metaData) {
    this.metaData = metaData;
  }

  TableRecord(int rowId, TableDescriptor metaData) {
    this.rowId = rowId;
    this.metaData = metaData;
  }

  TableRecord(int rowId) {
    this.rowId = rowId;
  }

  /**
   * Leaves the deleted flag and the descriptor unchanged.
   */
  public void clear() {
    columnValues.clear();
    geometry = null;
    rowId = -1;
  }

  public int getRowId() {
    return rowId;
  }

  /**
   * setRowId
   *
   * @param rowId int
   */
  public void setRowId(int rowId) {
    this.rowId = rowId;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * setDeleted
   *
   * @param deleted boolean
   */
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public Attribute getColumnValue(String columnName) {
    return (Attribute) columnValues.get(columnName.toLowerCase());
  }

  public void setColumnValue(String columnName, Attribute value) throws
      InvalidRecordException {
    validateColumnValue(columnName, value);
    columnValues.put(columnName.toLowerCase(), value);
  }

  public AbstractGeometry getGeometry() {
    if (geometry != null) {
      // Every call notifies a non-null geometry before returning it.
      geometry.notifyBlockWrite();
    }
    return geometry;
  }

  public void setGeometry(AbstractGeometry geometry) {
    this.geometry = geometry;
  }

  public TableDescriptor getMetaData() {
    return metaData;
  }

  private void validateColumnValue(String columnName, Attribute value) throws
      InvalidRecordException {
    // Records built without a descriptor accept any column name and value.
    if (metaData != null) {
      // seamless tables are not validated
      if (metaData.getTABType() == TableDescriptor.TAB_TYPE_SEAMED) {
        return;
      }
      ColumnDescriptor columnDescriptor = metaData.getColumnMetaData(
          columnName);
      if (columnDescriptor == null) {
        throw new InvalidRecordException(columnName, value,
            "Column doesn't exist in table.");
      }
      // For char columns the string length is bounded by the first precision value, e.g. with
      // precision 10 an 11-character value is rejected.
      if (columnDescriptor.getType() == ColumnDescriptor.TYPE_CHAR &&
          value.getString().length() > columnDescriptor.getPrecision()[0]) {
        throw new InvalidRecordException(columnName, value,
            "column width exceeds " + columnDescriptor.getPrecision()[0]);
      }
    }
  }
}
