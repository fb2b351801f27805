package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

/**
 * A feature over the current record of a DataReader, reused for every record of a feature set.
 * Its attributes are the columns of its DatTableInfo; the MapInfo_ID column and the key are the
 * record number.
 */
public class DatFeature implements Feature {
	private DataReader m_reader;
	private DatTableInfo m_tableInfo;
	private int m_record;
	private Geometry m_geometry;
	private Rendition m_rendition;
	private Rendition m_labelRendition;

	public DatFeature(DataReader reader, DatTableInfo tableInfo) {
		m_reader = reader;
		m_tableInfo = tableInfo;
	}

	public void setRecordIndex(int record) {
		m_record = record;
	}

	public void setGeometry(Geometry geometry) {
		m_geometry = geometry;
	}

	public void setRendition(Rendition rendition) {
		m_rendition = rendition;
	}

	public void setLabelRendition(Rendition rendition) {
		m_labelRendition = rendition;
	}

	/**
	 * The label rendition read from the table's label rendition column: a MapBasic style string
	 * for type 1; an empty rendition for other types or when there is no such column.
	 */
	public Rendition computeLabelRendition() throws Exception {
		int c = m_tableInfo.getLabelColumn();
		if (c >= 0 && c < m_reader.getColumnInfoCount() && m_tableInfo.getLabelColumnType() == 1)
			return RenditionFactory.createFromMapBasic(m_reader.getValue(m_record, c, null).getString());
		return new RenditionImpl();
	}

	public PrimaryKey getPrimaryKey() throws Exception {
		if (m_tableInfo.getPrimaryKeyInfo() == null)
			return null;
		return new PrimaryKey(new Attribute[] { new Attribute(m_record) });
	}

	public Geometry getGeometry() throws Exception {
		return m_geometry;
	}

	public int getAttributeCount() {
		return m_tableInfo.getColumnNames().length;
	}

	public Attribute getAttribute(int index) throws Exception {
		int c = m_tableInfo.getBaseColumn(index);
		if (c < m_reader.getColumnInfoCount())
			return m_reader.getValue(m_record, c, null);
		return new Attribute(m_record);
	}

	public Rendition getRendition() throws Exception {
		return m_rendition;
	}

	public Rendition getLabelRendition() throws Exception {
		return m_labelRendition;
	}

	public MIRaster getRaster() throws Exception {
		return null;
	}
}
