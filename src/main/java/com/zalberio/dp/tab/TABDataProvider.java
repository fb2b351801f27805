package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dataprovider.tab.ReadOnlyTABDataProvider;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;
import com.zalberio.util.VMInfo;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Data provider for MapInfo TAB files.
 * All queries are forwarded to a read/write provider when one is available,
 * otherwise to the read only provider.
 */

public class TABDataProvider implements DataProvider
{
    private static boolean initialized = false;

    /**
     * Chosen once in the static initializer and shared by every instance, so all providers in a VM
     * use the same implementation.
     */
    private static Class providerClass = null;
    /**
     * Parameter type lists used to look up the delegate's public constructors by reflection.
     */
    private static Class noArgTypes[] = new Class[] {};
    private static Class stringArgTypes[] = new Class[] {(new String()).getClass()};
    /**
     * Must match a (String, boolean) constructor; a Boolean wrapper parameter would not match.
     */
    private static Class stringBooleanArgTypes[] = new Class[]{(new String()).getClass(), boolean.class};

    /**
     * Each constructor either assigns this or throws, so a constructed instance never holds a null
     * delegate.
     */
    private DataProvider delegate = null;

    static
    {
        // The read/write provider is only tried on a 1.4 compatible VM; on older VMs the lookup is
        // skipped entirely.
        if (VMInfo.is14Compatible())
        {
            try
            {
                // Loaded by name so this class compiles and loads even when the read/write
                // provider is absent; a direct reference would fail at link time instead of
                // falling back.
                providerClass = Class.forName("com.zalberio.tab.dp.TABDataProvider");
                Logger.log("Using read/write data provider...", Logger.LOG_LEVEL_DEBUG);
            }
            catch (ClassNotFoundException e) 
            {
                Logger.log("Using read only data provider...", Logger.LOG_LEVEL_DEBUG);
            }
        }
        
        // Still null here when the VM check failed or the read/write class was not found.
        if (providerClass == null)
        {
            // This runs the no-arg constructor of ReadOnlyTABDataProvider once, at class load, just to obtain its
            // Class. Whichever class is chosen must offer public constructors matching the three
            // argument type arrays, or the matching TABDataProvider constructor throws
            // NoSuchMethodException.
            providerClass = (new ReadOnlyTABDataProvider()).getClass();
        }
    }
        
    /**
     * Constructs a TABDataProvider without a table
     */
    public TABDataProvider() throws Exception
    {
        // getConstructor only finds public constructors. A failure inside the delegate's
        // constructor arrives wrapped in an InvocationTargetException.
        Constructor constructor = providerClass.getConstructor(noArgTypes);
        // A null argument array is accepted by reflection as "no arguments" for a no-arg
        // constructor.
        delegate = (DataProvider) constructor.newInstance(null);
    }
    
    /**
     * Constructs a TABDataProvider for the specified table
     * 
     * @param tabFilePath a String containing the path to the TAB file
     */
    public TABDataProvider(String tabFilePath) throws Exception
    {
        Constructor constructor = providerClass.getConstructor(stringArgTypes);
        // The single String becomes the one constructor argument; the path is passed on as given,
        // without checks here.
        delegate = (DataProvider) constructor.newInstance(tabFilePath);
    }
    
    /*
     * Not exposed to callers
     */
    private TABDataProvider(String tabFilePath, boolean readWrite) throws Exception
    {
        Constructor constructor = providerClass.getConstructor(stringBooleanArgTypes);
        // The boolean is boxed for reflection and unboxed again to match the primitive parameter
        // in stringBooleanArgTypes.
        delegate = (DataProvider) constructor.newInstance(new Object[]{tabFilePath, new Boolean(readWrite)});
    }
    
    /**
     * Disposes the delegate provider.
     */
    public void dispose() throws Exception
    {
        delegate.dispose();
    }
    
    /**
     * Query the entire table and return a feature set.
     * 
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryAll(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, QueryParams queryParams) throws Exception
    {
        // Every query method forwards its arguments unchanged and returns the delegate's result.
        // Nulls, empty arrays and errors are handled, or thrown, by the delegate alone.
        return delegate.queryAll(baseTableDesc, columnNames, desiredCS, queryParams);
    }
    
    /**
     * Query a rectangular boundary area and return a feature set.
     * 
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param box boundary (bounding rect) to query ({@link DoubleRect})
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryInRect(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, DoubleRect box, QueryParams queryParams) throws Exception
    {
        return delegate.queryInRect(baseTableDesc, columnNames, desiredCS, box, queryParams);
    }
    
    /**
     * Query a radial distance area and return a feature set.
     * 
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param center the center of a radius ({@link DoublePoint})
     * @param radius the length of the radius
     * @param unit the unit of the radius ({@link Unit})
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryInRadius(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, DoublePoint center, double radius, 
                    Unit unit, QueryParams queryParams) throws Exception
    {   
        return delegate.queryInRadius(baseTableDesc, columnNames, desiredCS, center, radius, unit, queryParams);
    }
    
    /**
     * Query a geographical region and return a feature set.
     * 
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param region the region geometry
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryInRegion(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, Geometry region, QueryParams queryParams) throws Exception 
    {
        return delegate.queryInRegion(baseTableDesc, columnNames, desiredCS, region, queryParams);
    }
    
    /**
     * Query the features at a specific point.
     * 
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param point the location of the point to query
     * @param pointCS the coordinate system of the query point
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryAtPoint(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, DoublePoint point, CoordSys pointCS, 
                    QueryParams queryParams) throws Exception
    {
        return delegate.queryAtPoint(baseTableDesc, columnNames, desiredCS, point, pointCS, queryParams);
    }
    
    /**
     * Query records based on the primary key and return a feature set.
     *
     * @param baseTableDesc  the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param primaryKeys an array of {@link PrimaryKey} definitions
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, PrimaryKey[] primaryKeys, 
                    QueryParams queryParams) throws Exception
    {
        return delegate.queryByPrimaryKey(baseTableDesc, columnNames, desiredCS, primaryKeys, queryParams);
    }    
        
    /**
     * Query records based on matching an attribute and return a feature set.
     * @param baseTableDesc the base table description to use for the query
     * @param columnNames the names of the columns to return
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param attribute the attribute value to query for
     * @param columnName the column to query
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryByAttribute(TableDescHelper baseTableDesc, String[] columnNames, 
                    CoordSys desiredCS, Attribute attribute, String columnName, 
                    QueryParams queryParams) throws Exception
    {
        return delegate.queryByAttribute(baseTableDesc, columnNames, desiredCS, attribute, columnName, queryParams);
    }
 
    /**
     * Query records based on matching several attributes and return a feature set.
     * @param baseTableDesc the base table description to use for the query
     * @param desiredCS the desired coordinate system of the returned feature set
     * @param columnNames a List containing the names of the columns to return
     * @param searchColumns a List containing the names of the columns to compare
     * @param operators a List containing the comparison operators
     * @param valueTuples a List of AttTuples holding the values to compare against
     * @param queryParams query parameters object ({@link QueryParams})
     * @return a feature set with the query result
     * @throws Exception on unrecoverable error
     */
    public FeatureSet queryByAttributes(TableDescHelper baseTableDesc, CoordSys desiredCS, 
                    List columnNames, List searchColumns, List operators, List valueTuples, 
                    QueryParams queryParams) throws Exception
    {
        // Unlike the single-attribute query, the columns to return come as a List. The four lists
        // are forwarded unchanged, so any rule on their lengths or pairing is the delegate's.
        return delegate.queryByAttributes(baseTableDesc, desiredCS, columnNames, searchColumns, operators, valueTuples, queryParams);
    }

    /**
     * Calculate column statistics.
     * @param baseTableDesc the base table description to use for the query
     * @param columnName the column for calculation
     * @param queryParams query parameters object ({@link QueryParams})
     * @return the column statistics for a specified column
     * @throws Exception on unrecoverable error
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper baseTableDesc, 
                    String columnName, QueryParams queryParams) throws Exception
    {
        return delegate.queryForColumnStatistics(baseTableDesc, columnName, queryParams);
    }
    
    /**
     * Retrieve the table metadata for the base table being used by this provider
     * @param baseTableDesc  the base table description
     * @return the table metadata
     * @throws Exception on unrecoverable error    
     */
    public TableInfo getTableInfo(TableDescHelper baseTableDesc) throws Exception
    {
        return delegate.getTableInfo(baseTableDesc);
    }
}
