package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

/**
 * TableInfo of a native table, with its bounds and label rendition column. A query's info is
 * built from the table's own info, with the bounds in the query's coordinate system, and lists
 * the requested columns, followed by the MapInfo_ID key when the query asks for keys; it
 * remembers which table column each of its columns reads.
 */
public class DatTableInfo extends TableInfoImpl {
	private static final String KEY_COLUMN = "MapInfo_ID";

	private String m_labelColumn;
	private int m_labelColumnType;
	/** The table's own info; this for a table's info. */
	private DatTableInfo m_base;
	/** For each column, the column of the table's own info. */
	private int[] m_baseColumns;

	public DatTableInfo(ParamList params, CoordSys coordSys, String[] names, int[] types, int count,
			int[] keyColumns, boolean raster, String labelColumn, int labelColumnType, DoubleRect bounds) {
		super(params, coordSys, names, types, count, keyColumns, raster);
		m_bounds = bounds;
		m_labelColumn = labelColumn;
		m_labelColumnType = labelColumnType;
		m_base = this;
		m_baseColumns = new int[count];
		for (int i = 0; i < count; i++)
			m_baseColumns[i] = i;
	}

	/**
	 * @param coordSys the query's coordinate system; null keeps the table's
	 * @param columns the requested columns, null for none
	 * @param queryParams null asks for keys
	 */
	public DatTableInfo(DatTableInfo table, CoordSys coordSys, String[] columns, QueryParams queryParams)
			throws Exception {
		this(table, coordSys, withKey(columns, queryParams == null || queryParams.getPrimaryKey()));
	}

	private DatTableInfo(DatTableInfo table, CoordSys coordSys, String[] columns) throws Exception {
		super(table.m_params, coordSys != null ? coordSys : table.getCoordSys(), columns,
				types(table, columns), columns.length, keyOf(columns), table.hasRaster());
		m_bounds = table.getBounds();
		if (m_bounds != null && coordSys != null)
			new CoordTransform(table.getCoordSys(), coordSys).forward(m_bounds);
		m_labelColumn = table.m_labelColumn;
		m_labelColumnType = table.m_labelColumnType;
		m_base = table.m_base;
		m_baseColumns = new int[columns.length];
		for (int i = 0; i < columns.length; i++)
			m_baseColumns[i] = m_base.getColumnIndex(columns[i]);
	}

	private static String[] withKey(String[] columns, boolean key) {
		if (columns == null)
			columns = new String[0];
		if (!key || keyOf(columns) != null)
			return columns;
		String[] all = new String[columns.length + 1];
		System.arraycopy(columns, 0, all, 0, columns.length);
		all[columns.length] = KEY_COLUMN;
		return all;
	}

	private static int[] keyOf(String[] columns) {
		for (int i = 0; i < columns.length; i++)
			if (KEY_COLUMN.equalsIgnoreCase(columns[i]))
				return new int[] { i };
		return null;
	}

	private static int[] types(DatTableInfo table, String[] columns) throws Exception {
		int[] types = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			int c = table.m_base.getColumnIndex(columns[i]);
			if (c < 0)
				throw new IllegalArgumentException("Unable to find column: " + columns[i]);
			types[i] = table.m_base.getColumnType(c);
		}
		return types;
	}

	/** The column of the table's own info that column reads. */
	int getBaseColumn(int column) {
		return m_baseColumns[column];
	}

	/** The label rendition column's index in the table's own info, or -1. */
	int getLabelColumn() throws Exception {
		return m_labelColumn == null ? -1 : m_base.getColumnIndex(m_labelColumn);
	}

	int getLabelColumnType() {
		return m_labelColumnType;
	}
}
