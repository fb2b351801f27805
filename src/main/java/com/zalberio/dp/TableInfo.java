package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

/**
 * The description of a table or query result: columns, key, coordinate system and bounds.
 * Column types: 1 logical, 4 integer, 5 float, 6 grid cell value, 7 character, 8 date,
 * 9 decimal.
 */
public interface TableInfo {

    String getName() throws Exception;

    CoordSys getCoordSys() throws Exception;

    DoubleRect getBounds() throws Exception;

    int getColumnCount() throws Exception;

    String getColumnName(int index) throws Exception;

    int getColumnType(int index) throws Exception;

    /**
     * The index of the named column, -1 when there is none.
     */
    int getColumnIndex(String name) throws Exception;

    /**
     * The indexes of the key columns, or null when the table has no key.
     */
    int[] getPrimaryKeyInfo() throws Exception;

    boolean hasRaster() throws Exception;
}
