/*
 * Serves read-only queries over TAB tables in one directory by opening a new TabFileGroup for each
 * call and choosing a path from the TAB type that group reports. Seamed tables are passed to a
 * SeamedDataProvider built on first use, which wraps a second instance of this class with seamed
 * checking turned off. Raster and grid tables go to a raster provider built from the group's
 * raster URL and registration points. All other tables are answered from the group's DAT, TAB and
 * index readers. Table info is kept in the shared TableInfoCache, keyed by file.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DataReader;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.ViewDataReader;
import com.zalberio.dp.tab.map.SearchFeatureSet;
import com.zalberio.dp.tab.map.TabFeatureIterator;
import com.zalberio.dp.seamed.SeamedDataProvider;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.RasterDataProviderFactory;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.SearchGeometryUtil;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  This dataprovider is implicitly read-only, i.e. it doesn't provide any methods to
 *  change data in tables.
 */
public class ReadOnlyTABDataProvider
		implements DataProvider
{
	/**
	 * Pseudo-column name accepted by attribute search when the name matches no stored column; the
	 * searched value is then used directly as the row number.
	 */
	public static final String KEY_COLNAME  = "MapInfo_ID";

	protected String m_dirName;
	/**
	 * When false, seamed tables are read like any other table and getTableInfo neither reads nor
	 * writes TableInfoCache; only the inner provider made by getSeamedDataProvider is built with
	 * false.
	 */
	protected boolean m_bCheckSeamed = true;
    /**
     * Created on first seamed query by getSeamedDataProvider and released by dispose.
     */
    protected DataProvider m_seamedDP;
    protected DataProvider m_rasterDP;

	public ReadOnlyTABDataProvider()
	{
	}

	public ReadOnlyTABDataProvider( final String dirName )
	{
		// Made absolute so the File keys built in getTableInfo for TableInfoCache do not depend on
		// the working directory. Null, as for the provider made without a directory, stays null.
		m_dirName = (dirName == null) ? null : new File(dirName).getAbsolutePath();
	}

	/**
	 * Used only to build the provider wrapped by the seamed provider, which keeps the same
	 * directory.
	 */
	private ReadOnlyTABDataProvider( final String dirName, final boolean bCheckSeamed )
	{
		this(dirName);
		m_bCheckSeamed = bCheckSeamed;
	}

	/**
	 * Replaces the directory with the "directory" parameter as given, without the absolute-path
	 * step of the one-argument constructor.
	 */
	public void init(ParamList paramList) throws Exception
	{
		m_dirName = paramList.getString("directory");
	}

	// table type 3: seamless table
	private boolean useSeamedDataProvider( final TabFileGroup tabFileGroup )
	{
		// Checked before every other branch, so a seamed table reaches the raster, grid or native
		// paths only when m_bCheckSeamed is false.
		return ( m_bCheckSeamed &&
				tabFileGroup.getTABReader().getType() == TabFileReader.TAB_TYPE_SEAMED );
	}

	private DataProvider getSeamedDataProvider() throws Exception
	{
		// Built once and reused by later seamed queries until dispose. The wrapped provider has
		// seamed checking off, so when it opens a seamed TAB it reads it as a native table instead
		// of handing it to another SeamedDataProvider.
		if(m_seamedDP == null)
		{
			m_seamedDP = new SeamedDataProvider(
								new ReadOnlyTABDataProvider( m_dirName, false ));
		}
		return m_seamedDP;
	}

	// table type 4: raster image
	private boolean useRasterDataProvider( final TabFileGroup tabFileGroup )
	{
		// Raster and grid types share one branch in every method, both mapped through
		// getRasterTableDescHelper and getRasterDataProvider.
		return ( tabFileGroup.getTABReader().getType() == TabFileReader.TAB_TYPE_RASTER );
	}

	// table type 2: view
	private boolean isView( final TabFileGroup tabFileGroup )
	{
		return ( tabFileGroup.getTABReader().getType() == TabFileReader.TAB_TYPE_VIEW );
	}

	// table type 5: grid
	private boolean useGridDataProvider( final TabFileGroup tabFileGroup )
	{
		return ( tabFileGroup.getTABReader().getType() == TabFileReader.TAB_TYPE_GRID );
	}

	/**
	 * Table info is cached per TAB file and dropped from the cache once the file's timestamp
	 * changes. Seamed and native results are cached; raster and grid results are not. The inner
	 * provider of a seamed table does not use the cache, where the file's key holds the seamed info.
	 */
	public TableInfo getTableInfo( TableDescHelper tdh ) throws Exception
	{
		// tdh must be a TABTableDescHelper; the key joins the directory and the name with
		// extension, so the same table reached through different helper objects shares one cache
		// entry.
		File file = new File(m_dirName, ((TABTableDescHelper)tdh).getNameWithExtension());
		// A null from the cache means either no entry or a stale one, and both cases rebuild the
		// info below.
		TableInfo ti = m_bCheckSeamed ? TableInfoCache.get( file ) : null;
		if (ti == null)
		{
			TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tdh );
			if (useSeamedDataProvider(tabFileGroup))
			{
				ti = getSeamedDataProvider().getTableInfo( tdh );
			}
			else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
			{
					// Returns straight from here, so raster and grid info never reaches the put
					// below; the finally disposes the group whether the raster lookup succeeds or
					// throws.
					try
    				{
    					TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
    					DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
    					return rasterDP.getTableInfo(rasterTDH);
    				}
    				finally
    				{
						tabFileGroup.dispose();
    				}
			}
			else
			{
				ti = tabFileGroup.getTableInfo();
			}
			if (m_bCheckSeamed)
				TableInfoCache.put(file, ti);

			// The group was needed only to build ti, so in the seamed and native cases it is
			// disposed before returning.
			tabFileGroup.dispose();
		}
		return ti;
	}

	/**
	 * Each provider is disposed and its field set to null, so a second call does nothing and a
	 * later seamed query builds a new wrapper.
	 */
	public void dispose() throws Exception
	{
		if(m_seamedDP != null)
		{
			m_seamedDP.dispose();
			m_seamedDP = null;
		}
		if(m_rasterDP != null)
		{
			m_rasterDP.dispose();
			m_rasterDP = null;
		}
    }

	public FeatureSet queryAll(TableDescHelper tableDescHelper,
			String[] includeCols, CoordSys coordSys, QueryParams queryParams)
			throws Exception
	{
		// Every query method follows this pattern: seamed tables dispose the group and delegate
		// with the caller's helper; raster and grid tables map the group to a raster helper and
		// provider and dispose it in finally; native tables hand the open group to the returned
		// feature set and do not dispose it here.
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryAll( tableDescHelper, includeCols, coordSys, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryAll( rasterTDH, includeCols, coordSys, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// every row, also those without a map object
			int[] rows = new int[tabFileGroup.getDATReader().getRecordCount()];
			// Row numbers are 1-based, so a DAT with 3 records yields {1, 2, 3}. Deleted records
			// are not filtered out at this point.
			for (int i = 0; i < rows.length; i++)
				rows[i] = i + 1;
			return new TabFeatureIterator( tabFileGroup, includeCols, coordSys, queryParams, rows );
		}
	}

	public FeatureSet queryInRect(	TableDescHelper tableDescHelper,
									String[] aIncColNames,
									CoordSys coordSys,
									DoubleRect queryRegion,
									QueryParams queryParams )
			throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryInRect( tableDescHelper, aIncColNames, coordSys, queryRegion, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryInRect( rasterTDH, aIncColNames, coordSys, queryRegion, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// The rectangle search over the open group is done by SearchFeatureSet.
			return new SearchFeatureSet( tabFileGroup, aIncColNames, coordSys, queryRegion, queryParams );
		}
	}

	public FeatureSet queryInRadius(TableDescHelper tableDescHelper,
			String[] includeColumns, CoordSys coordinateSystem,
			DoublePoint centrePoint, double radius, Unit radiusUnit,
			QueryParams queryParams) throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryInRadius( tableDescHelper, includeColumns, coordinateSystem, centrePoint, radius, radiusUnit, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryInRadius( rasterTDH, includeColumns, coordinateSystem, centrePoint, radius, radiusUnit, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// The radius, in radiusUnit, is turned into a circular region in the query's
			// coordinate system, so the native path reuses the same SearchFeatureSet region search
			// as queryInRegion.
			GeometryImpl circleRegion = SearchGeometryUtil.CreateCircularRegion( coordinateSystem, centrePoint, radius, radiusUnit );
			return new SearchFeatureSet( tabFileGroup, includeColumns, coordinateSystem, circleRegion, queryParams );
		}
	}

	public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
			String[] includeColumns, CoordSys coordinateSystem, Geometry region,
			QueryParams queryParams) throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryInRegion( tableDescHelper, includeColumns, coordinateSystem, region, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryInRegion( rasterTDH, includeColumns, coordinateSystem, region, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			return new SearchFeatureSet( tabFileGroup, includeColumns, coordinateSystem, region, queryParams );
		}
	}

	public FeatureSet queryAtPoint(TableDescHelper tableDescHelper,
			String[] includeColumns, CoordSys coordSys, DoublePoint queryPoint,
			CoordSys querySys, QueryParams queryParams) throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryAtPoint( tableDescHelper, includeColumns, coordSys, queryPoint, querySys, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryAtPoint( rasterTDH, includeColumns, coordSys, queryPoint, querySys, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// The point comes with its own system, querySys, passed separately from coordSys,
			// which is the system the features are returned in.
			return new SearchFeatureSet( tabFileGroup, includeColumns, coordSys, queryParams, queryPoint, querySys );
		}
	}

	public FeatureSet queryByPrimaryKey(	TableDescHelper tableDescHelper,
											String[] includeColumns,
											CoordSys coordinateSystem,
											PrimaryKey[] primaryKeys,
											QueryParams properties)
			throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryByPrimaryKey( tableDescHelper, includeColumns, coordinateSystem, primaryKeys, properties );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryByPrimaryKey( rasterTDH, includeColumns, coordinateSystem, primaryKeys, properties );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// Each key's first attribute is read as an int row number, so keys must carry the row
			// at attribute 0 and any further attributes are ignored; keys {7} and {12} become rows
			// {7, 12}.
			int pkcnt = primaryKeys.length;
			int[] primaryKeysInt = new int[pkcnt];

			for (int i = 0; i < pkcnt; i++)
				primaryKeysInt[i] = primaryKeys[i].getAttribute(0).getInt();

			return new TabFeatureIterator( tabFileGroup, includeColumns, coordinateSystem, properties, primaryKeysInt );
		}
	}

	public FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
			String[] includeColumns, CoordSys coordSys, Attribute att,
			String searchColumn, QueryParams queryParams) throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryByAttribute( tableDescHelper, includeColumns, coordSys, att, searchColumn, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryByAttribute( rasterTDH, includeColumns, coordSys, att, searchColumn, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// The private overload chooses between index, join and scan lookup. For non-view
			// tables, an unknown column name throws IllegalArgumentException there.
			int[] rows = queryByAttribute( tabFileGroup, searchColumn, att );

			return new TabFeatureIterator( tabFileGroup, includeColumns, coordSys, queryParams, rows );
		}
	}

	/**
	 * Returns row numbers of records whose searchColName value equals searchValue. Views search
	 * the geo table's index directly, or, for a column held in the joined table, search the join
	 * table first. Other tables use the column's index when it has one and scan every record
	 * otherwise.
	 */
	private int[] queryByAttribute( TabFileGroup tabFileGroup, String searchColName, Attribute searchValue )
		throws Exception
	{
		int indLen = 0;
		int[] rows = null;

		if(isView( tabFileGroup ))
		{
			// For views the column index from the table info addresses the view's combined
			// columns, and the view reader tells whether that column belongs to the join table.
			int cIndex = tabFileGroup.getTableInfo().getColumnIndex( searchColName );
			ColumnInfo cInfo = tabFileGroup.getDATReader().getColumnInfo( cIndex );
			ViewDataReader joinReader = (ViewDataReader)tabFileGroup.getDATReader();

			if(joinReader.isInJoinTable( cIndex ))
			{
				//Search the join table for the requested value
				Set joinSearchValues = new HashSet();
				// Matches in the join table are found through its own index, then mapped back to
				// geo rows through the join column values.
				int [] joinTableRecords = joinReader.getJoinTableINDReader().queryByAttribute( searchValue, cInfo );
				DataReader joinReaderJoinTableDatReader = joinReader.getJoinTableDATReader();
				int joinTableJoinCol = joinReader.getJoinTableJoinIndex();
				//Collect the join column values from the joined table
				for(int i = 0; i < joinTableRecords.length; i++)
				{
					int jtKey = joinTableRecords[i];
					if(!joinReaderJoinTableDatReader.isDeleted( jtKey ))
					{
						// Join values go into a Set, so two join rows with the same key lead to
						// one geo search, not two.
						joinSearchValues.add( joinReaderJoinTableDatReader.getValue( jtKey, joinTableJoinCol, null ) );
					}
				}

				//Get the join column column info from the geo table
				ColumnInfo ci = joinReader.getGeoTableDATReader().getColumnInfo( joinReader.getGeoTableJoinIndex() );
				//Search for each join column value in turn, and collect the resulting primary keys
				List searchResults = new ArrayList();
				// Each distinct join value is looked up in the geo index on the geo table's join
				// column, and indLen sums the hits so the final array can be sized.
				Iterator iter = joinSearchValues.iterator();
				while(iter.hasNext())
				{
					Attribute joinSearchValue = (Attribute)iter.next();
					int[] results = tabFileGroup.getINDReader().queryByAttribute( joinSearchValue, ci );
					searchResults.add( results );
					indLen += results.length;
				}
				//Copy the results to a primitive array
				rows = new int[indLen];
				// The result arrays are concatenated in the Set's iteration order; two values
				// hitting 2 and 3 geo rows give a 5-element array.
				int index = 0;
				for(Iterator resultsIterator = searchResults.iterator(); resultsIterator.hasNext();)
				{
					int[] resultRows = (int[])resultsIterator.next();
					System.arraycopy( resultRows, 0, rows, index, resultRows.length );
					index += resultRows.length;
				}
			}
			else
			{
				// A view column stored in the geo table is looked up directly in the geo index.
				rows = tabFileGroup.getINDReader().queryByAttribute( searchValue, cInfo );
			}
		}
		else
		{
			int cIndex = tabFileGroup.getTableInfo().getColumnIndex( searchColName );
			// An unknown name (-1) or an index at or past the DAT column count is no stored column;
			// only KEY_COLNAME is accepted there.
			if(cIndex >= 0 && cIndex < tabFileGroup.getDATReader().getColumnInfoCount())
			{
				// An index number of zero or less marks a column with no index; the TAB reader's
				// column info is read at the same position as the DAT column.
				if(tabFileGroup.getTABReader().getColumnInfos()[cIndex].getIndexNum() <= 0)
				{
					//No Index so we have to iterate over the data.
					List rv = new ArrayList();
					Attribute recordValue = new Attribute();
					DataReader datReader = tabFileGroup.getDATReader();
					// Records are numbered from 1 to getRecordCount inclusive, and deleted ones
					// are skipped.
					for(int e = 1; e <= datReader.getRecordCount(); e++)
					{
						if(datReader.isDeleted( e ))continue;

						// recordValue is reused for every record and overwritten by getValue.
						datReader.getValue(e, cIndex, recordValue);
						// Matches are found by Attribute.equals against the value just read and
						// are collected in record order.
						if(searchValue.equals( recordValue ))rv.add( new Integer(e) );
					}

					rows = new int[rv.size()];
					for(int idx= 0; idx < rv.size(); idx++)
					{
						rows[idx] = ((Integer) rv.get(idx)).intValue();
					}

				}
				else
				{
					ColumnInfo colInfo = tabFileGroup.getDATReader().getColumnInfo( cIndex );
					rows = tabFileGroup.getINDReader().queryByAttribute( searchValue, colInfo );
				}

			}
			else if (ReadOnlyTABDataProvider.KEY_COLNAME.equals( searchColName ))
			{
				// The value is taken as the row number without checking that such a record exists
				// or is not deleted.
				rows = new int[] { searchValue.getInt() };
			}
			else
			{
				// Reached for a name that is neither a stored column nor KEY_COLNAME.
				throw new IllegalArgumentException( "Unable to find column: " + searchColName );
			}
		}

		return rows;
	}

	/**
	 * Each AttTuple in searchValues is one alternative holding one value per entry of
	 * searchColumns at the same position. A row matches a tuple when every column matches, and the
	 * result is the union over all tuples.
	 */
	public FeatureSet queryByAttributes(TableDescHelper tableDescHelper,
			CoordSys coordSys, List includeColumns, List searchColumns,
			List operators, List searchValues, QueryParams queryParams)
			throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryByAttributes( tableDescHelper, coordSys, includeColumns, searchColumns, operators, searchValues, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryByAttributes( rasterTDH, coordSys, includeColumns, searchColumns, operators, searchValues, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			tabFileGroup.getTableInfo();

			//Create a List of unique result row indexes (using a Set)
			Set searchResults = new HashSet();

			for(int searchValuesIndex = 0; searchValuesIndex < searchValues.size(); searchValuesIndex++)
			{
				AttTuple searchValue = (AttTuple)searchValues.get( searchValuesIndex );

				//Search for each search column in turn, collecting the resulting primary keys in sortedSearchResults

				//Orders the results based on the size of the result, smallest first
				ArrayList sortedSearchResults = new ArrayList();

				for(int columnIndex = 0; columnIndex < searchColumns.size(); columnIndex++)
				{
					// Each column's rows are sorted so they can be binary searched, then inserted
					// before the first list that is not shorter, which keeps the lists in
					// ascending length.
					int[] currentSearchResults = queryByAttribute( tabFileGroup, (String)searchColumns.get( columnIndex ), searchValue.get( columnIndex ) );

					//Sort the results so that binarySearch can be used later
					Arrays.sort( currentSearchResults );

					//Add the current search results in the correct position based on the size of the result
					int sortedSearchResultsIndex = 0;
					boolean isLargestSoFar = true;
					// For lists of lengths 4 and 9 and a new list of length 6, the walk stops at
					// index 1 and the order becomes 4, 6, 9.
					while(sortedSearchResultsIndex < sortedSearchResults.size() && isLargestSoFar)
					{
						int[] sortedSearchResult = (int[])sortedSearchResults.get( sortedSearchResultsIndex );
						if(currentSearchResults.length > sortedSearchResult.length)
						{
							sortedSearchResultsIndex++;
						}
						else
						{
							isLargestSoFar = false;
						}
					}
					sortedSearchResults.add( sortedSearchResultsIndex, currentSearchResults );
				}

				//Calculate the intersection of all the results
				for(int smallestResultIndex = 0; smallestResultIndex < ( (int[])sortedSearchResults.get( 0 ) ).length; smallestResultIndex++)
				{
					// Only the shortest list is walked, and each of its rows is binary searched in
					// the others; with A = {3, 5, 9} and B = {5}, B comes first and 5 is found in
					// A, so only row 5 is kept. At least one search column is required, since the
					// list at index 0 is read.
					int primaryKey = ( (int[])sortedSearchResults.get( 0 ) )[smallestResultIndex];

					boolean isPresentInAllSearchResults = true;
					for(int searchIndex = 1; searchIndex < sortedSearchResults.size(); searchIndex++)
					{
						int[] sortedSearchResult = (int[])sortedSearchResults.get( searchIndex );
						if(!( Arrays.binarySearch( sortedSearchResult, primaryKey ) >= 0 ))
						{
							isPresentInAllSearchResults = false;
							break;
						}
					}
					if(isPresentInAllSearchResults)
					{
						// The Set merges rows matched by several tuples, so each row appears once
						// in the result.
						searchResults.add( new Integer( primaryKey ) );
					}
				}
			}

			//Copy the data from the Set to the correct format

			int[] rows = new int[searchResults.size()];

			// Rows are copied in the HashSet's iteration order, which is undefined, so the
			// returned features are not in row order.
			Iterator iterator = searchResults.iterator();
			int i = -1;
			while(iterator.hasNext())
			{
				i++;
				rows[i] = ((Integer)iterator.next()).intValue();
			}

            // includeColumns must hold Strings for the toArray cast, and the open group passes to
            // the iterator.
            return new TabFeatureIterator( tabFileGroup, (String[])includeColumns.toArray( new String[0] ), coordSys, queryParams, rows );
		}
	}

	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String columnName, QueryParams queryParams)
			throws Exception
	{
		TabFileGroup tabFileGroup = new TabFileGroup( m_dirName, tableDescHelper );
		if (useSeamedDataProvider(tabFileGroup))
		{
			tabFileGroup.dispose();
			return getSeamedDataProvider().queryForColumnStatistics( tableDescHelper, columnName, queryParams );
		}
		else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup))
		{
			try
			{
				TableDescHelper rasterTDH = getRasterTableDescHelper(tabFileGroup);
				DataProvider rasterDP = getRasterDataProvider(tabFileGroup);
				return rasterDP.queryForColumnStatistics( rasterTDH, columnName, queryParams );
			}
			finally
			{
				tabFileGroup.dispose();
			}
		}
		else
		{
			// Statistics for native tables are computed by BruteForceColumnStatistics through this
			// provider, which opens the table again.
			tabFileGroup.dispose();
			return new BruteForceColumnStatistics(this, tableDescHelper, columnName);
		}
	}

	public String getDirName()
	{
		return m_dirName;
	}

	/**
	 * Builds a raster descriptor from the group's TAB filename, raster URL, coordinate system,
	 * rendition and registration points. It reads from the group, so it must run before the
	 * caller's finally disposes it.
	 */
	private TableDescHelper getRasterTableDescHelper( TabFileGroup tabFileGroup )
	{
		String tabFilename = tabFileGroup.getTabFilename();
		String rasterURL = tabFileGroup.getRasterURL();
		RasterRendition rasterRendition = tabFileGroup.getRasterRendition();
		CoordSys regionCS = tabFileGroup.getCoordSys();
		return new RasterTableDescHelper(
									tabFilename,
									rasterURL,
									regionCS,
									rasterRendition,
									tabFileGroup.getMapRegistrationPoints(),
									tabFileGroup.getRasterRegistrationPoints(),
									tabFileGroup.getNumberOfRegistrationPoints(),
									true );
	}

	private DataProvider getRasterDataProvider( TabFileGroup tabFileGroup )
			throws Exception
	{
		// The raster location must parse as a URL, or MalformedURLException propagates while the
		// caller's finally still disposes the group. The provider is looked up by
		// getRasterDataProviderBySuffix from the TAB filename and that URL on each call.
		URL rasterURL = new URL(tabFileGroup.getRasterURL());
		return RasterDataProviderFactory.getRasterDataProviderBySuffix(tabFileGroup.getTabFilename(), rasterURL);
	}
}
