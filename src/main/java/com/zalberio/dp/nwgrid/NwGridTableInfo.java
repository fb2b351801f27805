package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

public class NwGridTableInfo extends RasterTableInfo implements GridTableInfo {

    /**
     * There is a single column. COLUMN_NAMES and COLUMN_TYPES are parallel arrays, so an index
     * must mean the same column in both.
     */
    private static final String[] COLUMN_NAMES = { "GridCellValue" };
    private static final int[] COLUMN_TYPES = { 6 };
    /** The inflection table. */
    private InflectionTable m_inflectionTable;

    public NwGridTableInfo( String name,
                            CoordSys coordSys,
                            boolean isReadonly,
                            DoubleRect mapDimensions,
                            InflectionTable iTable,
                            Dimension pixelDimensions,
                            RasterRendition rasterRendition,
                            double[] mapPoints,
                            double[] rasterPoints,
                            int numPoints,
                            String tableName,
                            String rasterUrl )
                throws Exception {
        super( name,
               mapDimensions,
               coordSys,
               isReadonly,
               pixelDimensions,
               rasterRendition,
               mapPoints,
               rasterPoints,
               numPoints,
               tableName,
               rasterUrl );
        // The inflection table is stored as given. It is not checked for null.
        m_inflectionTable = iTable;
    }

    /**
     * Returns the inflection table for the grid.
     *
     * @return InflectionTable an inflection table for providing an initial implementation of value data for the grid.
     */
    public InflectionTable getInflectionTable() {
        return m_inflectionTable;
    }

    /**
     * Returns the number of columns on the table.
     *
     * @return the number of columns in the table
     */
    public int getColumnCount() throws Exception {
        return COLUMN_NAMES.length;
    }

    /**
     * Returns the name of the column indexed by columnIndex.
     *
     * @param columnIndex the index of the column
     *
     * @return the column name
     */
    public String getColumnName( int columnIndex ) throws Exception {
        // Any index other than 0 throws ArrayIndexOutOfBoundsException.
        return COLUMN_NAMES[columnIndex];
    }

    /**
     * Returns the index of the column named <code>columnName</code>.  Column names start at index 0.
     *
     * @param columnName name of a column in the table.
     *
     * @return the index
     * @throws Exception if <code>columnName</code> was not the name of any column in this table.
     */
    public int getColumnIndex( String columnName ) throws Exception {
        int len = COLUMN_NAMES.length;

        for ( int i = 0; i < len; i++ ) {
            // The match is case-sensitive. A null name matches nothing and ends in the exception
            // below.
            if ( COLUMN_NAMES[i].equals( columnName ) ) {
                return i;
            }
        }
        throw new Exception( "Column not found: " + columnName );
    }

    /**
     * Returns the MiConnection column type at the given index
     *
     * @param columnIndex the column index
     */
    public int getColumnType( int columnIndex ) throws Exception {
        // Any index other than 0 throws ArrayIndexOutOfBoundsException.
        return COLUMN_TYPES[columnIndex];
    }

}
