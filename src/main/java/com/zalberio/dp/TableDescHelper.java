package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

/**
 * Names the table a query or edit is about, with the settings that go with it.
 */
public interface TableDescHelper {

    String getTableName();

    /**
     * The table's coordinate system when the caller supplies one; otherwise null.
     */
    CoordSys getCoordSys();

    /**
     * The column that holds each feature's label rendition, or null.
     */
    String getLabelRenditionColumn();

    RenditionType getLabelRenditionColumnType();
}
