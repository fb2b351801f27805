/*
 * Presents a seamed table, whose rows name sub-tables in a TABLE column, as one table by wrapping
 * another DataProvider. Each query method builds a SeamedFeatureSet from this provider and the
 * query's arguments. That set later reads the TABLE rows and runs the matching query against each
 * named sub-table through the wrapped provider. getTableInfo derives the seamed table's schema
 * from the first readable sub-table, appends a table_name column and key part, and keeps the
 * result in a static cache shared by all instances. Column statistics always raise an exception.
 */
package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dataprovider.tab.ReadOnlyTABDataProvider;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.SearchGeometryUtil;
import com.zalberio.mapj.MXJLog;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.util.HashMap;
import java.util.List;

 /**
  * A wrapper around a dataProvider to provide support for seamed tables, which
  * are tab documents containing a column called 'TABLE', which can be treated
  * as a series of tables, 
  * each with an associated MapInfo TAB table.
  *
  */
public class SeamedDataProvider implements com.zalberio.dp.DataProvider {

    /**
     * Maps the directory name plus the table name to the TableInfo built by getTableInfo. It is
     * static, so entries are shared by every provider instance and stay until clearTableInfoCache
     * runs. Each access synchronizes on the map itself.
     */
    private static final HashMap tableInfoCache = new HashMap(53);
    
    /**
     * This SeamedDataProvider's 'real' dataProvider
     */
    DataProvider wrapped;

    /**
     * the 'conceptual' column in each result Feature which contains the 
     * TABLE name for the set.
     */
    protected static final String tableNameColumn = "table_name";

    /**
     * Only stores the provider. SeamedFeatureSet reads this field directly for both the seamed
     * table and its sub-tables, so it must be non-null before any query runs.
     */
    public SeamedDataProvider(DataProvider wrapped) throws Exception {
        this.wrapped = wrapped;
    }


    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#init(com.zalberio.util.ParamList)
     */
    public void init(ParamList connectionParams) throws Exception {
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#dispose()
     */
    public void dispose() throws Exception {
        // Disposal is passed on to the wrapped provider. init does nothing, so the wrapped
        // provider is used in whatever state it had when given to the constructor.
        wrapped.dispose();
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryAll(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, QueryParams queryParams)
        throws Exception {
        // The two nulls fill the Attribute and column slots of the attribute-query constructor.
        // With a null column and no rect, region, point or attribute list, each sub-table is later
        // read with queryAll.
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            outCoordSys,
            null,
            null,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryInRect(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoubleRect, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryInRect(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, DoubleRect rect,
        QueryParams queryParams) throws Exception {
        // Goes to the rectangle constructor, which applies the same rectangle first to the TABLE
        // rows and then to each chosen sub-table.
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            rect,
            outCoordSys,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryInRadius(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, DoublePoint center,
        double radius, Unit units, QueryParams queryParams) throws Exception {
        Geometry region;
        // The circle is built in outCoordSys from center, radius and units, so a radius search
        // becomes a region search and follows that path from here on.
        region = SearchGeometryUtil.CreateCircularRegion(outCoordSys,
            center,
            radius,
            units);
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            region,
            outCoordSys,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, Geometry region,
        QueryParams queryParams) throws Exception {
        // The region is applied twice: once to pick TABLE rows of the seamed table, then to each
        // picked sub-table.
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            region,
            outCoordSys,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, DoublePoint point,
        CoordSys pointCoordSys, QueryParams queryParams) throws Exception {
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            point,
            outCoordSys,
            pointCoordSys,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, PrimaryKey[] primaryKeys,
        QueryParams queryParams) throws Exception {
        // No TABLE rows are read for this query. Each key's last attribute names its sub-table,
        // which matches the key layout that getTableInfo builds.
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            outCoordSys,
            primaryKeys,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
        String[] columnNames, CoordSys outCoordSys, Attribute attr,
        String attrColumn, QueryParams queryParams) throws Exception {
        return new SeamedFeatureSet(this,
            tableDescHelper,
            columnNames,
            outCoordSys,
            attr,
            attrColumn,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper,
        CoordSys outCoordSys, List attrKeys, List attrColumns, List attrOps,
        List attrTuples, QueryParams queryParams) throws Exception {
        // The column list of the resulting set is taken from attrKeys, not from a separate column
        // array.
        return new SeamedFeatureSet(this,
            tableDescHelper,
            outCoordSys,
            attrKeys,
            attrColumns,
            attrOps,
            attrTuples,
            queryParams);
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
     */
    public ColumnStatistics queryForColumnStatistics(
        TableDescHelper tableDescHelper, String columnName,
        QueryParams queryParams) throws Exception {
        // Always throws, whatever the arguments.
        throw new Exception("Can't get column statistics for a column in a seamed table.");
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
     */
    public TableInfo getTableInfo(TableDescHelper tableDescHelper)
        throws Exception {
            
        TableInfo wrappedTI = null;
        String key = null;
        String tableName = tableDescHelper.getTableName();
        // Caching is used only when the wrapped provider is a ReadOnlyTABDataProvider. The key
        // joins its directory name directly to the table name, e.g. "/maps/" and "roads" give
        // "/maps/roads". Other providers rebuild the info on every call.
        if (wrapped instanceof ReadOnlyTABDataProvider) {
            key = ((ReadOnlyTABDataProvider)wrapped).getDirName() + tableName;
            // The lookup and the later put are separate synchronized blocks. Two threads that both
            // miss will build the info twice, and the later put replaces the earlier entry.
            synchronized (tableInfoCache) {
                wrappedTI = (TableInfo)tableInfoCache.get(key);
            }
            if (wrappedTI != null) {
                return wrappedTI;
            }
        }
        // get the table info for the seamed table: query all for the 'TABLE'
        // column and use the table info of the first sub-table whose
        // table info can be read
        QueryParams qp = new QueryParams(QueryParams.ALL_PARAMS);
        qp.setGeometry(false);
        FeatureSet fs = wrapped.queryAll(tableDescHelper,new String[] {"TABLE"},CoordSys.longLatDatumless,qp);
        
        String [] columns;
        int [] types;
        int [] keyInfo;

        int i;
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
        {
            // Column 0 is TABLE, the only column requested above.
            Attribute sub_table_name = f.getAttribute(0);
            TABTableDescHelper subtd = new TABTableDescHelper();
            subtd.setTableName(sub_table_name.getString());
            // A sub-table whose info cannot be read is logged at debug level, and the next row is
            // tried. The loop stops at the first non-null info.
            try {
                wrappedTI = wrapped.getTableInfo(subtd);
            }
            catch (Exception e) {
                if (MXJLog.getLog().isDebugEnabled()) {
                    MXJLog.getLog().debug(e.getMessage());
                }
            }
            finally {
                if (wrappedTI != null) {
                    // found a valid table info!
                    break;
                }
            }            
        }
        fs.dispose();
        if (wrappedTI != null) {
            int nc = wrappedTI.getColumnCount();
            // The schema is the sub-table's columns followed by table_name at index nc. For
            // example, sub-table columns NAME, ID, POP give NAME, ID, POP, table_name.
            columns = new String[nc + 1];
            types = new int[nc + 1];
            for (i=0;i<nc;i++)
            {
                columns[i] = wrappedTI.getColumnName(i);
                types[i] = wrappedTI.getColumnType(i);
            }
            columns[nc] = tableNameColumn;
            // table_name's type code is fixed here, not copied from any sub-table column.
            types[nc] = 7;
            
            int [] wrappedKeyInfo = wrappedTI.getPrimaryKeyInfo();
            int nk = wrappedKeyInfo != null ? wrappedKeyInfo.length : 0;
            // The key is the sub-table key extended by table_name's index. A sub-table key {1}
            // with three columns becomes {1, 3}, and a sub-table without key info gets {nc}, which
            // is table_name alone.
            keyInfo = new int[nk+1];
            for (i=0;i<nk;i++)
                keyInfo[i] = wrappedKeyInfo[i];
            keyInfo[nk] = nc;
            
            // The bounds come from the seamed table itself but are converted into the sub-table's
            // coordinate system, which the returned info also reports.
            TableInfo realTI = wrapped.getTableInfo(tableDescHelper);
            CoordSys realCS = realTI.getCoordSys();
            CoordSys wrappedCS = wrappedTI.getCoordSys();
            CoordTransform realCTF = new CoordTransform(realCS,wrappedCS);
            
            DoubleRect oldBounds = realTI.getBounds();
            // transforms the bounds in place
            realCTF.forward(oldBounds);
            
            TableInfoImpl ti = new TableInfoImpl(tableName,
                wrappedCS,
                columns,
                types,
                nc+1,
                keyInfo,
                wrappedTI.hasRaster(),
                oldBounds);
            // key is non-null only on the ReadOnlyTABDataProvider path, so only those results are
            // cached.
            if (key != null) {
                synchronized (tableInfoCache) {
                    tableInfoCache.put(key, ti);
                }
            }
            return ti;
        }            
        else
        {
            // Reached when there are no TABLE rows or when no sub-table info could be read. The
            // table name is appended when it is known.
            String msg = "cannot get TableInfo for seamed table";
            if (tableName != null) 
                msg += " " + tableName;
            throw new Exception(msg);
        }
    }

    /**
     * Drops every cached entry for all instances. The next getTableInfo call for any seamed table
     * rereads the sub-tables.
     */
    public static final void clearTableInfoCache() {
        synchronized (SeamedDataProvider.tableInfoCache) {
            SeamedDataProvider.tableInfoCache.clear();
        }
    }
}
