package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamList;

/**
 * A TableDescHelper that holds its values; by default it names no label rendition column.
 */
public class TableDescHelperImpl implements TableDescHelper {

    protected String m_tableName;
    protected CoordSys m_coordSys;
    protected String m_labelRenditionColumn;
    protected RenditionType m_labelRenditionColumnType = RenditionType.none;

    public String getTableName() {
        return m_tableName;
    }

    public void setTableName(String tableName) {
        m_tableName = tableName;
    }

    public CoordSys getCoordSys() {
        return m_coordSys;
    }

    public void setCoordSys(CoordSys coordSys) {
        m_coordSys = coordSys;
    }

    public String getLabelRenditionColumn() {
        return m_labelRenditionColumn;
    }

    public RenditionType getLabelRenditionColumnType() {
        return m_labelRenditionColumnType;
    }

    /**
     * Names the column that holds each feature's label rendition and how it is stored.
     */
    public void setLabelRenditionColumn(String column, RenditionType type) {
        m_labelRenditionColumn = column;
        m_labelRenditionColumnType = type;
    }

    /**
     * The parameters that describe the table: its name under "tablename".
     */
    public ParamList getParamList() {
        ParamList params = new ParamList();
        if (m_tableName != null) {
            params.put("tablename", m_tableName);
        }
        return params;
    }
}
