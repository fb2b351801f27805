package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

import java.util.List;

/**
 * A data provider with region queries that also filter on attributes.
 */
public interface DataProviderEX extends DataProvider {

    /**
     * The features in region that match one of the AttTuples in values, as in queryByAttributes.
     */
    FeatureSet queryInRegion(TableDescHelper table, String[] columns, CoordSys coordSys,
            Geometry region, List searchColumns, List operators, List values, QueryParams params)
            throws Exception;

    /**
     * The features in region that match a filter expression.
     */
    FeatureSet queryInRegion(TableDescHelper table, String[] columns, CoordSys coordSys,
            Geometry region, String filter, QueryParams params) throws Exception;
}
