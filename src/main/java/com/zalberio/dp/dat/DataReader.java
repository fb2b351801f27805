package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;

import java.io.IOException;

/**
 * Random access to the rows and columns of a table's data. Records are numbered from 1 to
 * getRecordCount.
 */
public interface DataReader {

	int getRecordCount();

	boolean isDeleted(int record) throws IOException;

	/**
	 * Returns the value of one column of one record. When reuse is given it is filled and returned,
	 * otherwise a new Attribute is returned.
	 */
	Attribute getValue(int record, int column, Attribute reuse) throws IOException;

	ColumnInfo getColumnInfo(int column);

	int getColumnInfoCount();

	void dispose() throws IOException;
}
