/*
 * Streams the features of a seamed table by querying each of its sub-tables in turn through the
 * wrapped provider of a SeamedDataProvider. Each constructor records one query kind and builds the
 * result's TableInfo. For every kind except primary key, it also opens a base set of TABLE names
 * filtered the same way. getNextFeature then alternates between reading a name from the base set
 * and draining the sub-table query that name starts; a primary key query instead takes the
 * sub-table name from each key's last attribute. Every feature is returned through one reused
 * SeamedFeature, which can add the sub-table name as the table_name column and key part.
 */
package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * A FeatureSet used by the Seamed table handling code
 */
public class SeamedFeatureSet implements FeatureSet  {

    private static final Log log = MXJLog.getLog();

    /**
     * Supplies both the wrapped provider used for every query and the seamed TableInfo used by
     * buildTableInfo.
     */
    private SeamedDataProvider provider;

    /**
     * Set of TABLE names for the seamed table. It is null for primary key queries and after it is
     * exhausted or disposed.
     */
    private FeatureSet baseSet = null;
    /**
     * Query result of the sub-table being read. At most one is open at a time, and it is disposed
     * before the next one is opened.
     */
    private FeatureSet currentSet = null;
    /**
     * The single view returned for every feature. setFeature refills it on each call, so a caller
     * must copy what it needs before asking for the next feature.
     */
    private SeamedFeature featureView = new SeamedFeature();
    /**
     * Rendition of the current sub-table set. It is handed to the view with each feature and
     * cleared when that set is exhausted.
     */
    private Rendition rendition = null;
    /**
     * State switch for nextQueryFeature: true means the next step reads a TABLE name, false means
     * it reads from currentSet.
     */
    private boolean baseActive;
    private CoordSys coordSys;
    private CoordSys pointCoordSys = null;
    
    private DoubleRect rect = null;

    private Geometry region = null;

    private DoublePoint point = null;

    private Attribute attribute = null;

    private String attributeColumn = null;

    private List attrTuples = null;

    private List attrColumns = null;

    private List attrOps = null;
    
    private List attrKeys = null;

    private TableInfoImpl tableInfo = null;
    
    private QueryParams params = null;
    
    private PrimaryKey[] primaryKeys = null;
    
    /**
     * Position of the next key to look up in primaryKeys. It only moves forward.
     */
    private int keyIndex = 0;
    
    /**
     * Set by buildTableInfo when table_name is among the final columns. It controls both the
     * column stripping in getNextFeature and whether the view adds the name.
     */
    private boolean includeTableName = false;

    /**
     * Sub-table name of currentSet, kept so that every feature from that set can carry it.
     */
    private String currentTableName = null;
    
    /**
     * Fixed options for the base TABLE queries of the attribute, attributes, rectangle and region
     * constructors. The point constructor passes the caller's params instead.
     */
    private static final QueryParams BASE_QUERY_PARAMS = 
        new QueryParams(true,
                        false,
                        true,
                        false,
                        false,
                        false,
                        SearchType.partial);
    
    /**
     * Construct a new SeamedFeatureSet by attribute query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, String[] columnNames,
        CoordSys outCoordSys, Attribute attr, String attrColumn,
        QueryParams queryParams) throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;

        this.attribute = attr;
        // The column to search is stored in attributeColumn. A non-null column is what selects the
        // attribute query for each sub-table.
        this.attributeColumn = attrColumn;
        // Every TABLE row is read here. The attribute test is applied only to each sub-table
        // query.
        baseSet = this.provider.wrapped.queryAll(tableDescHelper,
            new String[] {"TABLE"},
            this.coordSys,
            BASE_QUERY_PARAMS);
        baseActive = true;
        // buildTableInfo also sets includeTableName and the view's tableNameIndex, and
        // getNextFeature relies on both.
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            columnNames,
            queryParams);
        params = queryParams;
    }

    /**
     * construct a new SeamedFeatureSet by attributes query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, CoordSys outCoordSys, List attrKeys,
        List attrColumns, List attrOps, List attrTuples, QueryParams queryParams)
        throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;

        this.attrColumns = attrColumns;
        this.attrTuples = attrTuples;
        this.attrOps = attrOps;
        this.attrKeys = attrKeys;
        
        baseSet = this.provider.wrapped.queryAll(tableDescHelper,
            new String[] {"TABLE"},
            this.coordSys,
            BASE_QUERY_PARAMS);
        baseActive = true;
        // The result's columns are the names in attrKeys. Every element must be a String for this
        // array conversion to succeed.
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            (String[])attrKeys.toArray(new String[0]),
            queryParams);
        params = queryParams;
    }

    /**
     * construct a new SeamedFeatureSet by primary key query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, String[] columnNames,
        CoordSys outCoordSys, PrimaryKey[] primaryKeys, QueryParams queryParams)
        throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;
        this.primaryKeys = primaryKeys;
        params = queryParams;
        // No base set is opened. Because primaryKeys is non-null, getNextFeature takes the key
        // path.
        baseActive = false;
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            columnNames,
            queryParams);
    }

    /**
     * construct a new SeamedFeatureSet by rectangle query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, String[] columnNames, DoubleRect rect,
        CoordSys outCoordSys, QueryParams queryParams) throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;

        this.rect = rect;
        params = queryParams;
        // Only sub-tables whose TABLE rows this rectangle query returns are opened later.
        baseSet = this.provider.wrapped.queryInRect(tableDescHelper,
            new String[] {"TABLE"},
            this.coordSys,
            this.rect,
            BASE_QUERY_PARAMS);
        baseActive = true;
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            columnNames,
            queryParams);
    }

    /**
     * construct a new SeamedFeatureSet by region query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, String[] columnNames,
        Geometry region, CoordSys outCoordSys, QueryParams queryParams)
        throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;

        this.region = region;
        params = queryParams;
        
        baseSet = this.provider.wrapped.queryInRegion(tableDescHelper,
            new String[] {"TABLE"},
            this.coordSys,
            this.region,
            BASE_QUERY_PARAMS);
        baseActive = true;
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            columnNames,
            queryParams);
    }

    /**
     * construct a new SeamedFeatureSet by point query
     */
    public SeamedFeatureSet(SeamedDataProvider provider,
        TableDescHelper tableDescHelper, String[] columnNames,
        DoublePoint point, CoordSys outCoordSys, CoordSys pointCoordSys,
        QueryParams queryParams) throws Exception {
        this.provider = provider;
        this.coordSys = outCoordSys;

        this.pointCoordSys = pointCoordSys;

        // A missing params object is replaced before use. Unlike the other kinds, the point query
        // passes params to the base TABLE query as well as to each sub-table query.
        if (queryParams == null) {
            queryParams = new QueryParams();
        }
        params = queryParams;
        this.point = point;
        baseSet = this.provider.wrapped.queryAtPoint(tableDescHelper,
            new String[] {"TABLE"},
            this.coordSys,
            this.point,
            this.pointCoordSys,
            params);
        baseActive = true;
        this.tableInfo = this.buildTableInfo(tableDescHelper,
            columnNames,
            queryParams);
    }

    /**
     * dispose of this FeatureSet
     */
    public void dispose() throws Exception {
        // Each field is nulled after disposal, so a second call, such as the one from finalize,
        // does nothing.
        if (baseSet != null) {
            baseSet.dispose();
            baseSet = null;
        }
        if (currentSet != null) {
            currentSet.dispose();
            currentSet = null;
        }
    }

    /**
     * finalize this SeamedFeatureSet, guaranteeing disposal
     */
    protected void finalize() throws Throwable {
        // Relies on dispose being repeatable, so a set the caller already disposed is not disposed
        // again.
        this.dispose();
        super.finalize();
    }

    /**
     * get the rendition for this SeamedFeatureSet
     */
    public Rendition getRendition() throws Exception {
        // use the feature's rendition
        return null;
    }

    /*
     * Private method to get next feature using the primary key
     */
    private Feature nextPrimaryKeyFeature(String[] columnNames) throws Exception
    {
        Feature ret = null;
        // we have to find the parent table for this key,
        // so get the last attribute
        while (keyIndex < primaryKeys.length)
        {
            TABTableDescHelper tableDesc = new TABTableDescHelper();
            int nc = primaryKeys[keyIndex].getAttributeCount();
            // Each key is the sub-table key plus the sub-table name as its last attribute. For
            // example, key (42, "roads_a") queries sub-table roads_a for key (42).
            String tableName = primaryKeys[keyIndex].getAttribute(nc-1).getString();
            tableDesc.setTableName(tableName);
            // A key holding only the name part has nothing to look up, and it fails the whole read
            // with an exception.
            if (nc > 1)
            {
                Attribute[] keyCols = new Attribute[nc-1];
                for (int i=0;i<nc-1;i++)
                    keyCols[i] = new Attribute(primaryKeys[keyIndex].getAttribute(i));
                PrimaryKey[] targetKey = new PrimaryKey[1];
                targetKey[0] = new PrimaryKey(keyCols);
                // The previous key's set is released before querying for this key.
                if (currentSet != null) {
                    currentSet.dispose();
                }
                currentSet = this.provider.wrapped.queryByPrimaryKey(tableDesc,
                    columnNames,
                    this.coordSys,
                    targetKey,
                    params);
                // keyIndex moves on before any feature is read. A key that matches nothing is
                // passed over, and each key yields at most its first feature.
                keyIndex++;
                if (currentSet != null) {
                    this.rendition = currentSet.getRendition();
                    
                    Feature f = currentSet.getNextFeature();
                    if (f != null) {
                        featureView.setFeature(f,this.rendition,tableName, includeTableName);
                        return featureView;
                    }
                }
            }
            else
                throw new Exception ("seamedDataProvider::queryByPrimaryKey key column <= 1");
        }
        // When the keys run out, the last set is disposed and null signals the end.
        if (currentSet != null) 
            currentSet.dispose();
        return ret;
    }

    /*
     * Private method to get the next feature using any other query type.
     */
    private Feature nextQueryFeature(String[] columnNames) throws Exception
    {
        Feature ret = null;
        // Loops between the two states until a feature is found or the TABLE names run out. For
        // example, with names A and B where A matches nothing, it opens A, finds it empty,
        // disposes it, opens B and returns B's first feature.
        while (true)
        {
            if (baseActive)
            {
                Feature f = baseSet.getNextFeature();
                // Running out of TABLE names ends the whole set, and baseSet is released here.
                if (f == null)
                {
                    ret = null;
                    baseSet.dispose();
                    baseSet = null;
                    break;
                }
                else
                {
                    // get the sub-table name and perform query
                    Attribute subTableAtt = f.getAttribute(0);
                    
                    // Logs the TABLE row's key parts at debug level only; the result is
                    // unaffected.
                    if (log.isDebugEnabled()) {
                        PrimaryKey pk = f.getPrimaryKey();
                        if (pk != null) {
                            for (int x = 0; x < pk.getAttributeCount(); x++) {
                                log.debug(subTableAtt.getString()+", Feature key"+x+" = "+pk.getAttribute(x).getString());
                            }
                        }
                    
                    }
                    
                    currentTableName = subTableAtt.getString();
                    TABTableDescHelper subTableDesc = new TABTableDescHelper();
                    subTableDesc.setTableName(currentTableName);
                    
                    // a sub-table that fails to query is skipped
                    try {
                        // The query kind is the first non-null field in the order rect, region,
                        // attributeColumn, point, attrColumns, with queryAll as the fallback. Each
                        // constructor sets at most one of these fields.
                        if (rect != null)
                        {
                            currentSet = this.provider.wrapped.queryInRect(subTableDesc,
                                columnNames,
                                this.coordSys,
                                this.rect,
                                params);
                        }
                        else if (region != null)
                        {
                            currentSet = this.provider.wrapped.queryInRegion(subTableDesc,
                                columnNames,
                                this.coordSys,
                                this.region,
                                params);
                        }
                        else if (attributeColumn != null)
                        {
                            currentSet = this.provider.wrapped.queryByAttribute(subTableDesc,
                                columnNames,
                                this.coordSys,
                                this.attribute,
                                this.attributeColumn,
                                params);
                        }
                        else if (point != null)
                        {
                            currentSet = this.provider.wrapped.queryAtPoint(subTableDesc,
                                columnNames,
                                this.coordSys,
                                this.point,
                                this.pointCoordSys,
                                params);
                        }
                        else if (attrColumns != null)
                        {
                            currentSet = this.provider.wrapped.queryByAttributes(subTableDesc,
                                this.coordSys,
                                this.attrKeys,
                                this.attrColumns,
                                this.attrOps,
                                this.attrTuples,
                                params);
                        }
                        else
                        {
                            currentSet = this.provider.wrapped.queryAll(subTableDesc,
                                columnNames,
                                this.coordSys,
                                params);
                        }
                    }
                    catch (Exception e) {
                        // On failure the loop returns to the TABLE names. The failing sub-table
                        // contributes no features, and no error reaches the caller.
                        baseActive = true;
                        continue;
                    }
                    // Captured per sub-table, so every feature from this set is merged with this
                    // rendition.
                    this.rendition = currentSet.getRendition();
                    
                    baseActive = false;
                }                
            }
            else
            {
                // read the next feature of the current sub-table
                Feature f = currentSet.getNextFeature();
                if (f != null)
                {
                    featureView.setFeature(f,this.rendition,currentTableName, includeTableName);
                    ret = featureView;
                    break;
                }
                else
                {
                    // An exhausted sub-table set is released, and the loop returns to the TABLE
                    // names.
                    currentSet.dispose();
                    currentSet = null;
                    this.rendition = null;
                    baseActive = true;
                }
            }
            
        }
        return ret;
    }
    
    /**
     * get the next feature from this SeamedFeatureSet
     */
    public Feature getNextFeature() throws Exception {
        // When table_name was requested, its column name is dropped before the sub-table
        // queries, because sub-tables have no such column. SeamedFeature supplies its value
        // instead.
        String [] columnNames = tableInfo.getColumnNames();
        // Example: columns NAME, table_name, ID become NAME, ID before any sub-table query. The
        // stripping is redone on every call.
        int nc = columnNames != null ? columnNames.length : 0;
        
        if (nc != 0) {
            if (this.includeTableName)
            {
                // remove the table name column
                String [] strippedColumnNames = new String[nc-1];
                for (int i=0, j=0;i<nc;i++)
                    if (!SeamedDataProvider.tableNameColumn.equals(columnNames[i]))
                        strippedColumnNames[j++] = columnNames[i];
                columnNames = strippedColumnNames;
            }
            // primaryKeys alone decides between the key path and the TABLE-driven path.
            if (this.primaryKeys != null)
                return this.nextPrimaryKeyFeature(columnNames);
            else
                return this.nextQueryFeature(columnNames);
        }
        else {
            // no columns
            return this.primaryKeys != null ? this.nextPrimaryKeyFeature(null) : this.nextQueryFeature(null);
        }
    }

    /*
     * the following method builds an up to date TableInfo instance
     * so it can be returned later.
     */
    private TableInfoImpl buildTableInfo(TableDescHelper tableDescHelper,
        String[] columnNames, QueryParams queryParams) throws Exception {

        // now examine the columns and determine whether we need to include
        // the primary keys
        int nc = columnNames != null ? columnNames.length : 0;

        // Seamed info from the provider, which caches it for a ReadOnlyTABDataProvider. Its
        // columns and types already include table_name.
        TableInfo baseTableInfo = this.provider.getTableInfo(tableDescHelper);
        // With no columns asked for and no key info, the result has no columns at all, and the key
        // step is skipped.
        if (baseTableInfo.getPrimaryKeyInfo() == null && nc == 0)
        {
            // The helper must be a TableDescHelperImpl for this cast to succeed.
            return new TableInfoImpl(((TableDescHelperImpl)tableDescHelper).getParamList(),// param list 
                coordSys, // coordSys 
                null, //columnNames 
                null, //columnTypes 
                0, // columns 
                null, // primary keys 
                baseTableInfo.hasRaster());
        }
        // Key columns are added unless the params turn primary keys off. Null params count as on.
        boolean ppk = true;
        if (queryParams != null)
            ppk = queryParams.getPrimaryKey();
        ArrayList finalColumns = new ArrayList();
        for (int i=0;i<nc;i++)
            finalColumns.add(columnNames[i]);
        
        
        
        int[] primaryKeyInfo = baseTableInfo.getPrimaryKeyInfo();
        int keyCount = primaryKeyInfo != null ? primaryKeyInfo.length : 0;
        
        // Missing key columns are appended after the requested ones. The key info that
        // SeamedDataProvider.getTableInfo builds ends with table_name's index, so requesting keys
        // also adds table_name, which turns includeTableName on.
        if (ppk) 
        {
            for (int i=0;i<keyCount;i++)
            {
                String colName = baseTableInfo.getColumnName(primaryKeyInfo[i]);
                if (!finalColumns.contains(colName))
                    finalColumns.add(colName);
            }
        }
        
        // Example: requested NAME, table_name with key column ID gives NAME, table_name, ID, with
        // includeTableName true and tableNameIndex 1. Without table_name the index is -1, and the
        // view maps attributes one to one.
        includeTableName = finalColumns.contains(SeamedDataProvider.tableNameColumn);
        featureView.tableNameIndex = finalColumns.indexOf(SeamedDataProvider.tableNameColumn);
        
        int fnc = finalColumns.size();
        String[] finalColumnNames = new String[fnc];
        for (int i=0;i<fnc;i++)
            finalColumnNames[i] = (String)finalColumns.get(i);

        int[] finalColumnTypes = new int[fnc];
        for (int i=0;i<fnc;i++)
        {
            // Types are looked up by name in the seamed info, so each final name must exist there.
            int columnIndex = baseTableInfo.getColumnIndex(finalColumnNames[i]);
            finalColumnTypes[i] = baseTableInfo.getColumnType(columnIndex);
        }
        
        int[] finalPrimaryKeys = null;
        if (ppk) 
        {
            finalPrimaryKeys = new int[keyCount];
            for (int i=0;i<keyCount;i++)
            {
                // Key positions are re-indexed into the final column list. In the example above,
                // ID becomes 2.
                finalPrimaryKeys[i] = finalColumns.indexOf(baseTableInfo.getColumnName(primaryKeyInfo[i]));
            }
        }
        return new TableInfoImpl(((TableDescHelperImpl)tableDescHelper).getParamList(),
            coordSys,
            finalColumnNames,
            finalColumnTypes,
            fnc,
            finalPrimaryKeys,
            baseTableInfo.hasRaster());
    }

    /**
     * get the TableInfo instance for this seamed table
     */
    public TableInfo getTableInfo() {
        // Built once in the constructor; reading features does not change it.
        return tableInfo;
    }
    
    

    /**
     * is this FeatureSet rewindable?
     */
    public boolean isRewindable() {
        // Always false, and rewind always throws, because the base and sub-table sets are disposed
        // as they are used up.
        return false;
    }

    /**
     * rewind this FeatureSet
     */
    public void rewind() throws Exception {
        throw new Exception("FeatureSet is not rewindable");
    }
}
