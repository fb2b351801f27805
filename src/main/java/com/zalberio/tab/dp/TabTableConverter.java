/*
 * Translates column metadata between the TAB TableDescriptor form and the data provider TableInfo
 * form, using integer type codes on the TableInfo side. toTableInfo lists every table column and
 * appends a synthetic integer MapInfo_ID column as the single primary key. fromTableInfo builds a
 * TabMetaData with one column per TableInfo column, sizing char and decimal columns from system
 * properties read once when the class loads.
 */
package com.zalberio.tab.dp;

import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TabMetaData;
import com.zalberio.util.SystemUtil;

import java.io.IOException;

/**
 * Performs conversion between TAB and MapInfo Java representations of tabular metadata.
 */
class TabTableConverter {
  /**
   * Width for char columns created from type code 7, 64 unless the property overrides it.
   */
  private static final int[] charPrecision;

  static {
    charPrecision = new int[]{SystemUtil.getSystemProperty("com.zalberio.tab.precision.char", 64)};
  }

  private static final int[] decimalPrecision;

  static {
    // Decimal precision and minor digits for type code 9, defaulting to 16 and 4.
    decimalPrecision = new int[]{SystemUtil.getSystemProperty("com.zalberio.tab.precision.decimal", 16),
                                 SystemUtil.getSystemProperty("com.zalberio.tab.precision.decimal.minor", 4)};
  }

  /**
   * Gets the TableInfo representation of the given MapInfoTable.
   */
  final static TableInfo toTableInfo(MapInfoTable table)
          throws IOException, TABException {
    TableDescriptor metaData = table.getMetaData();
    // One extra slot holds MapInfo_ID, so a table with three columns yields four entries with
    // MapInfo_ID at index 3 as the primary key.
    String[] columnNames = new String[metaData.getColumnCount() + 1];
    int[] columnTypes = new int[metaData.getColumnCount() + 1];
    int[] primaryKeys = null;
    for (int i = 0; i < columnNames.length - 1; i++) {
      ColumnDescriptor meta = metaData.getColumnMetaData(i);
      columnNames[i] = meta.getName();
      switch (meta.getType()) {
        case ColumnDescriptor.TYPE_CHAR:
          columnTypes[i] = 7;
          break;
        case ColumnDescriptor.TYPE_DECIMAL:
          columnTypes[i] = 9;
          break;
        case ColumnDescriptor.TYPE_INT:
        case ColumnDescriptor.TYPE_SMALLINT:
          columnTypes[i] = 4;
          break;
        case ColumnDescriptor.TYPE_FLOAT:
          columnTypes[i] = 5;
          break;
        case ColumnDescriptor.TYPE_DATE:
          columnTypes[i] = 8;
          break;
        case ColumnDescriptor.TYPE_LOGICAL:
          columnTypes[i] = 1;
          break;
        default:
          // Unrecognized TAB types map to code 0 rather than failing.
          columnTypes[i] = 0;
          break;
      }
    }
    columnNames[columnNames.length - 1] = "MapInfo_ID";
    columnTypes[columnNames.length - 1] = 4;
    primaryKeys = new int[1];
    primaryKeys[0] = columnNames.length - 1;
    return new TableInfoImpl(table.getName(), table.getCoordSys(), columnNames, columnTypes,
                             columnNames.length, primaryKeys, false, table.getBounds());
  }

  /**
   * Gets the TableDescriptor representation of the given TableInfo.
   */
  final static TableDescriptor fromTableInfo(TableInfo tableInfo) throws Exception {
    TableDescriptor tabMetaData = new TabMetaData(tableInfo.getCoordSys());
    for (int i = 0; i < tableInfo.getColumnCount(); i++) {
      String name = tableInfo.getColumnName(i);
      int origMetaType = tableInfo.getColumnType(i);
      int metaType = 0;
      int[] args = null;
      switch (origMetaType) {
        case 1:
          metaType = ColumnDescriptor.TYPE_LOGICAL;
          break;
        case 2:
        // Codes 2 and 3 both become char columns of width 2, and codes 5 and 6 both become float.
        case 3:
          metaType = ColumnDescriptor.TYPE_CHAR;
          args = new int[]{2};
          break;
        case 4:
          metaType = ColumnDescriptor.TYPE_INT;
          break;
        case 5:
        case 6:
          metaType = ColumnDescriptor.TYPE_FLOAT;
          break;
        case 7:
          metaType = ColumnDescriptor.TYPE_CHAR;
          args = charPrecision;
          break;
        case 8:
          metaType = ColumnDescriptor.TYPE_DATE;
          break;
        case 9:
          metaType = ColumnDescriptor.TYPE_DECIMAL;
          args = decimalPrecision;
          break;
        default:
          // Code 0, which toTableInfo assigns to unrecognized TAB types, also ends up here.
          throw new Exception("Column type " + origMetaType + " not supported.");
      }
      tabMetaData.addColumn(new ColumnMetaData(name, metaType, args));
    }

    return tabMetaData;
  }
}
