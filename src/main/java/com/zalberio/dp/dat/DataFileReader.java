package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads the records of a native .DAT file or a .DBF file. Both start with a dBase header (record
 * count at byte 4, header size at 8, record size at 10, 32-byte field descriptors from byte 32);
 * each record starts with a flag byte that is '*' for a deleted record. Column types come from
 * the TAB's field list and text is decoded in the TAB's charset. A native file stores integer,
 * smallint, float and date fields in binary, little-endian; a DBF file stores every field as text.
 */
public class DataFileReader implements DataReader {
	private static final byte DELETED_FLAG = 0x2A;

	private RandomAccessFile m_file;
	private ColumnInfo[] m_columns;
	private String m_encoding;
	private boolean m_dbf;
	private int m_recordCount;
	private int m_headerSize;
	private int m_recordSize;
	private int[] m_offsets;
	private int[] m_widths;
	private byte[] m_record;
	private int m_cachedRecord = -1;

	public DataFileReader(String path, ColumnInfo[] columns, String encoding) throws IOException {
		m_columns = columns;
		m_encoding = encoding;
		m_dbf = path.toLowerCase().endsWith(".dbf");
		m_file = new RandomAccessFile(path, "r");
		byte[] h = new byte[32];
		m_file.readFully(h);
		m_recordCount = intAt(h, 4);
		m_headerSize = (h[8] & 0xFF) | ((h[9] & 0xFF) << 8);
		m_recordSize = (h[10] & 0xFF) | ((h[11] & 0xFF) << 8);
		m_record = new byte[m_recordSize];

		int n = columns.length;
		m_offsets = new int[n];
		m_widths = new int[n];
		byte[] d = new byte[32];
		int offset = 1;
		for (int i = 0; i < n; i++) {
			m_file.readFully(d);
			m_offsets[i] = offset;
			m_widths[i] = d[16] & 0xFF;
			offset += m_widths[i];
		}
	}

	private static int intAt(byte[] b, int i) {
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8) | ((b[i + 2] & 0xFF) << 16) | (b[i + 3] << 24);
	}

	public int getRecordCount() {
		return m_recordCount;
	}

	private synchronized void load(int record) throws IOException {
		if (record != m_cachedRecord) {
			if (record < 1 || record > m_recordCount)
				throw new IOException("Record " + record + " out of range 1.." + m_recordCount);
			m_file.seek(m_headerSize + (long) m_recordSize * (record - 1));
			m_file.readFully(m_record);
			m_cachedRecord = record;
		}
	}

	public synchronized boolean isDeleted(int record) throws IOException {
		load(record);
		return m_record[0] == DELETED_FLAG;
	}

	public synchronized Attribute getValue(int record, int column, Attribute reuse) throws IOException {
		load(record);
		Attribute a = reuse != null ? reuse : new Attribute();
		int off = m_offsets[column];
		int width = m_widths[column];
		int type = m_columns[column].getType();
		if (m_dbf || type == 'C' || type == 'N') {
			String s = new String(m_record, off, width, m_encoding).trim();
			switch (type) {
				case 'N':
				case 'F':
					a.setDouble(s.length() == 0 ? 0.0 : Double.parseDouble(s));
					break;
				case 'I':
					a.setInt(s.length() == 0 ? 0 : (int) Double.parseDouble(s));
					break;
				case 'S':
					a.setShort(s.length() == 0 ? 0 : (short) Double.parseDouble(s));
					break;
				case 'D':
					a.setDate(s.length() < 8 ? Attribute.DATE_NULL_VALUE : date(Integer.parseInt(s.substring(0, 4)),
							Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6, 8))));
					break;
				case 'L':
					a.setBoolean(s.length() > 0 && "TtYy".indexOf(s.charAt(0)) >= 0);
					break;
				default:
					a.setString(s);
			}
		} else {
			switch (type) {
				case 'I':
					a.setInt(intAt(m_record, off));
					break;
				case 'S':
					a.setShort((short) ((m_record[off] & 0xFF) | (m_record[off + 1] << 8)));
					break;
				case 'F':
					long bits = (intAt(m_record, off) & 0xFFFFFFFFL) | ((long) intAt(m_record, off + 4) << 32);
					a.setDouble(Double.longBitsToDouble(bits));
					break;
				case 'D':
					a.setDate(date((m_record[off] & 0xFF) | ((m_record[off + 1] & 0xFF) << 8), m_record[off + 2],
							m_record[off + 3]));
					break;
				case 'L':
					byte b = m_record[off];
					a.setBoolean(b == 1 || b == 'T' || b == 't' || b == 'Y' || b == 'y');
					break;
				default:
					a.setString(new String(m_record, off, width, m_encoding).trim());
			}
		}
		return a;
	}

	/** A date with any part zero is the null date. */
	private static Date date(int year, int month, int day) {
		if (year == 0 || month == 0 || day == 0)
			return Attribute.DATE_NULL_VALUE;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	public ColumnInfo getColumnInfo(int column) {
		return m_columns[column];
	}

	public int getColumnInfoCount() {
		return m_columns.length;
	}

	public synchronized void dispose() throws IOException {
		if (m_file != null) {
			m_file.close();
			m_file = null;
		}
	}
}
