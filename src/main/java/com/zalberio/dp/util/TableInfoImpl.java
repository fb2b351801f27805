package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

/**
 * A TableInfo that holds its values.
 */
public class TableInfoImpl implements TableInfo {

    protected String m_name;
    protected ParamList m_params;
    protected CoordSys m_coordSys;
    protected String[] m_columnNames;
    protected int[] m_columnTypes;
    protected int m_columnCount;
    protected int[] m_primaryKeyInfo;
    protected boolean m_hasRaster;
    protected DoubleRect m_bounds;

    /**
     * @param names the column names; null with a count of 0
     * @param types the column type codes, as in TableInfo
     * @param primaryKeyInfo the indexes of the key columns, or null
     */
    public TableInfoImpl(String name, CoordSys coordSys, String[] names, int[] types, int count,
            int[] primaryKeyInfo, boolean hasRaster, DoubleRect bounds) {
        m_name = name;
        m_coordSys = coordSys;
        m_columnNames = names;
        m_columnTypes = types;
        m_columnCount = count;
        m_primaryKeyInfo = primaryKeyInfo;
        m_hasRaster = hasRaster;
        m_bounds = bounds;
    }

    /**
     * A TableInfo without bounds, named by the "tablename" entry of params.
     */
    public TableInfoImpl(ParamList params, CoordSys coordSys, String[] names, int[] types,
            int count, int[] primaryKeyInfo, boolean hasRaster) {
        this(params == null ? null : params.getString("tablename"), coordSys, names, types, count,
                primaryKeyInfo, hasRaster, null);
        m_params = params;
    }

    public String getName() {
        return m_name;
    }

    public CoordSys getCoordSys() {
        return m_coordSys;
    }

    /**
     * A copy of the bounds, or null when they are not known.
     */
    public DoubleRect getBounds() {
        return m_bounds == null ? null : new DoubleRect(m_bounds);
    }

    public int getColumnCount() throws Exception {
        return m_columnCount;
    }

    public String getColumnName(int index) throws Exception {
        return m_columnNames[index];
    }

    public String[] getColumnNames() {
        return m_columnNames;
    }

    public int getColumnType(int index) throws Exception {
        return m_columnTypes[index];
    }

    /**
     * The index of the column of that name in any case, -1 when there is none.
     */
    public int getColumnIndex(String name) throws Exception {
        for (int i = 0; i < m_columnCount; i++) {
            if (m_columnNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int[] getPrimaryKeyInfo() {
        return m_primaryKeyInfo;
    }

    public boolean hasRaster() {
        return m_hasRaster;
    }
}
