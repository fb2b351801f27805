package com.zalberio.dp.dat;

import com.zalberio.dataprovider.tab.IndexFile;
import com.zalberio.dp.Attribute;

import java.io.IOException;

/**
 * The data of a view joining two tables on a join column. Records are those of the geo table,
 * the one holding the geometry; each is matched with the first undeleted join-table row whose
 * join column holds the same value, found through the join table's index when that column is
 * indexed. Columns are the join table's then the geo table's, each without its join column.
 */
public class ViewDataReader implements DataReader {
	private DataReader m_joinDat;
	private IndexFile m_joinInd;
	private DataReader m_geoDat;
	private int m_joinJoinIndex = -1;
	private int m_geoJoinIndex = -1;
	/** For each view column: the column in its table, negative (-1 - index) for the join table. */
	private int[] m_columnMap;
	private ColumnInfo[] m_columns;
	private int m_cachedRecord = -1;
	private int m_cachedJoinRecord;

	public ViewDataReader(DataReader joinDat, IndexFile joinInd, DataReader geoDat, String joinColumn,
			ColumnInfo[] columns) {
		m_joinDat = joinDat;
		m_joinInd = joinInd;
		m_geoDat = geoDat;
		int joinCount = joinDat.getColumnInfoCount();
		int n = 0;
		m_columnMap = new int[columns.length];
		m_columns = new ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++) {
			boolean inJoin = i < joinCount;
			int local = inJoin ? i : i - joinCount;
			if (columns[i].getName().equalsIgnoreCase(joinColumn)) {
				if (inJoin)
					m_joinJoinIndex = local;
				else
					m_geoJoinIndex = local;
				continue;
			}
			m_columnMap[n] = inJoin ? -1 - local : local;
			m_columns[n++] = columns[i];
		}
		int[] map = new int[n];
		System.arraycopy(m_columnMap, 0, map, 0, n);
		m_columnMap = map;
		ColumnInfo[] cols = new ColumnInfo[n];
		System.arraycopy(m_columns, 0, cols, 0, n);
		m_columns = cols;
	}

	public boolean isInJoinTable(int column) {
		return m_columnMap[column] < 0;
	}

	public IndexFile getJoinTableINDReader() {
		return m_joinInd;
	}

	public DataReader getJoinTableDATReader() {
		return m_joinDat;
	}

	public int getJoinTableJoinIndex() {
		return m_joinJoinIndex;
	}

	public DataReader getGeoTableDATReader() {
		return m_geoDat;
	}

	public int getGeoTableJoinIndex() {
		return m_geoJoinIndex;
	}

	public int getRecordCount() {
		return m_geoDat.getRecordCount();
	}

	public boolean isDeleted(int record) throws IOException {
		return m_geoDat.isDeleted(record);
	}

	/**
	 * A join-table column of a record without a matching join row is an empty Attribute.
	 */
	public synchronized Attribute getValue(int record, int column, Attribute reuse) throws IOException {
		int c = m_columnMap[column];
		if (c >= 0)
			return m_geoDat.getValue(record, c, reuse);
		int joinRecord = findJoinRecord(record);
		if (joinRecord > 0)
			return m_joinDat.getValue(joinRecord, -1 - c, reuse);
		Attribute empty = reuse != null ? reuse : new Attribute();
		empty.setNull();
		return empty;
	}

	private int findJoinRecord(int record) throws IOException {
		if (record == m_cachedRecord)
			return m_cachedJoinRecord;
		Attribute key = m_geoDat.getValue(record, m_geoJoinIndex, null);
		int found = 0;
		ColumnInfo joinInfo = m_joinDat.getColumnInfo(m_joinJoinIndex);
		if (joinInfo.getIndexNum() > 0 && m_joinInd != null) {
			int[] rows;
			try {
				rows = m_joinInd.queryByAttribute(key, joinInfo);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
			for (int i = 0; i < rows.length && found == 0; i++)
				if (!m_joinDat.isDeleted(rows[i]))
					found = rows[i];
		} else {
			Attribute value = new Attribute();
			for (int r = 1; r <= m_joinDat.getRecordCount() && found == 0; r++)
				if (!m_joinDat.isDeleted(r) && key.equals(m_joinDat.getValue(r, m_joinJoinIndex, value)))
					found = r;
		}
		m_cachedRecord = record;
		m_cachedJoinRecord = found;
		return found;
	}

	public ColumnInfo getColumnInfo(int column) {
		return m_columns[column];
	}

	public int getColumnInfoCount() {
		return m_columns.length;
	}

	public void dispose() throws IOException {
		m_joinDat.dispose();
		m_geoDat.dispose();
		if (m_joinInd != null)
			m_joinInd.dispose();
	}
}
