package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * A source of tables. Each query returns the features with the given columns, with geometries in
 * the given coordinate system; a null coordinate system is the table's own.
 */
public interface DataProvider {

    TableInfo getTableInfo(TableDescHelper table) throws Exception;

    FeatureSet queryAll(TableDescHelper table, String[] columns, CoordSys coordSys,
            QueryParams params) throws Exception;

    FeatureSet queryInRect(TableDescHelper table, String[] columns, CoordSys coordSys,
            DoubleRect rect, QueryParams params) throws Exception;

    /**
     * The features within radius (in unit) of center, which is in coordSys.
     */
    FeatureSet queryInRadius(TableDescHelper table, String[] columns, CoordSys coordSys,
            DoublePoint center, double radius, Unit unit, QueryParams params) throws Exception;

    /**
     * The features in a region geometry (type 3).
     */
    FeatureSet queryInRegion(TableDescHelper table, String[] columns, CoordSys coordSys,
            Geometry region, QueryParams params) throws Exception;

    /**
     * The features at a point of coordSys; pixelCoordSys maps coordinates to device pixels and
     * sets the size of the pick box.
     */
    FeatureSet queryAtPoint(TableDescHelper table, String[] columns, CoordSys coordSys,
            DoublePoint point, CoordSys pixelCoordSys, QueryParams params) throws Exception;

    FeatureSet queryByPrimaryKey(TableDescHelper table, String[] columns, CoordSys coordSys,
            PrimaryKey[] keys, QueryParams params) throws Exception;

    /**
     * The features whose column equals value.
     */
    FeatureSet queryByAttribute(TableDescHelper table, String[] columns, CoordSys coordSys,
            Attribute value, String column, QueryParams params) throws Exception;

    /**
     * The features that match one of the AttTuples in values: every search column equals the
     * tuple's attribute at the same position.
     */
    FeatureSet queryByAttributes(TableDescHelper table, CoordSys coordSys, List columns,
            List searchColumns, List operators, List values, QueryParams params) throws Exception;

    ColumnStatistics queryForColumnStatistics(TableDescHelper table, String column,
            QueryParams params) throws Exception;

    void dispose() throws Exception;
}
