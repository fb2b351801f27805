package com.zalberio.dp.dat;

/**
 * One column of a TAB table's Fields clause. The type is the column's letter: 'C' char, 'N'
 * decimal, 'I' integer, 'S' smallint, 'F' float, 'D' date, 'L' logical; 0 when unknown.
 */
public class ColumnInfo {
	private String m_name;
	private int m_type;
	private int m_size;
	private int m_decimalSize;
	private int m_indexNum;

	/**
	 * @param indexNum number of the column's index in the .IND file, starting at 1; 0 when the
	 *        column has no index
	 */
	public ColumnInfo(String name, int type, int size, int decimalSize, int indexNum) {
		m_name = name;
		m_type = type;
		m_size = size;
		m_decimalSize = decimalSize;
		m_indexNum = indexNum;
	}

	public String getName() {
		return m_name;
	}

	public int getType() {
		return m_type;
	}

	public int getSize() {
		return m_size;
	}

	public int getDecimalSize() {
		return m_decimalSize;
	}

	public int getIndexNum() {
		return m_indexNum;
	}

	/**
	 * Maps a column letter to the TableInfo column type: 1 logical, 4 integer (smallint too),
	 * 5 float, 7 char, 8 date, 9 decimal; 0 for an unknown letter.
	 */
	public static int convertToTableInfoType(int type) {
		switch (type) {
			case 'L': return 1;
			case 'I':
			case 'S': return 4;
			case 'F': return 5;
			case 'C': return 7;
			case 'D': return 8;
			case 'N': return 9;
			default: return 0;
		}
	}
}
