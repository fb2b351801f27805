/*
 * Reads and edits features stored in TAB tables through MapInfoTable. Most queries open the table
 * read-only (access mode 1) and check its TAB type. Type 1 tables, and type 3 tables that have
 * columns, are searched here, and the resulting cursor is wrapped in a TABFeatureSet together with
 * the still-open table. Types 2, 4 and 5, and type 3 tables without columns, are disposed and
 * handed to ReadOnlyTABDataProvider, while any other type throws UnsupportedTableException. Edits
 * open the table in mode 3, write attributes by column position, the label rendition and the
 * converted geometry, then dispose everything and call invalidateCache so the cached TableInfo and
 * map header of that file are dropped.
 */
package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProviderEX;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dataprovider.tab.ReadOnlyTABDataProvider;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dataprovider.tab.TableInfoCache;
import com.zalberio.dp.tab.map.MapHeaderCache;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.SearchGeometryUtil;
import com.zalberio.dp.util.RegionFilterFeatureSet;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.UnsupportedTableException;
import com.zalberio.tab.RecordCursor;
import com.zalberio.tab.EditableRecordCursor;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.RenditionXmlWriter;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TAB data provider that queries and edits features stored in TAB files.
 */
public class TABDataProvider implements UpdateableDataProvider, DataProviderEX {
	// column name whose values are the row ids used as primary keys
	public static final String KEY_COLUMN_NAME = "MapInfo_ID";
	/**
	 * Directory holding the tables. When it is null, openTable and createTable use the working
	 * directory ("user.dir"), and the cache keys are built from the bare file name.
	 */
	private String basePath = null;

	/**
	 * Leaves basePath null, so tables are resolved against the working directory.
	 */
	public TABDataProvider() {}

	public TABDataProvider(String basePath) {
		this.basePath= basePath;
	}

	/**
	 * Nothing is released here, because each method opens and disposes its own MapInfoTable, or
	 * hands it to the feature set it returns.
	 */
	public void dispose() throws Exception {
	}
	
	/**
	 * Opens the table under basePath, or like createTable the working directory without one, by its
	 * name without extension: the name is cut at the first ".tab" in any case, so "Roads.TAB" opens
	 * "Roads" and "a.tab.b" opens "a"; a name without ".tab" is used as is.
	 */
	private MapInfoTable openTable(TableDescHelper table, int accessMode) throws Exception {
		String libname;
		// The test lower-cases the name, so any letter case of ".tab" is found. The cut is made at
		// the same index in the original name, so the name's own case is kept.
		if (table.getTableName().toLowerCase().indexOf(".tab") != -1){
			libname = table.getTableName().substring(0, table.getTableName().toLowerCase().indexOf(".tab"));
		}
		else
			libname= table.getTableName();
		// Callers in this class pass access mode 1 for queries and 3 for edits.
		return MapInfoTable.open(((basePath != null) ? basePath : System.getProperty("user.dir")), libname, accessMode);
	}
	
	public FeatureSet queryAll(TableDescHelper table, String[] columns, CoordSys varCS,
			QueryParams queryParms) throws Exception {
		// The table opened here is not disposed on the searched path. It goes to the TABFeatureSet
		// together with the cursor that reads from it.
		final int tabAccessMode = 1;
		MapInfoTable mijTable = openTable(table, tabAccessMode);
		TableDescriptor metadata = mijTable.getMetaData();
		final int type = metadata.getTABType();

		// type 1 is searched here, other types are handed to the read-only provider
		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				// The opened table is disposed before delegating, since the delegate receives only
				// the descriptor and the base path.
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryAll(table, columns, varCS, queryParms);
			// With no columns, type 3 falls through to the same read-only delegation as types 2, 4
			// and 5.
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!= 0 ){
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryAll(table, columns, varCS, queryParms);
			default:
				// The table is disposed before throwing, so an unsupported type leaves nothing
				// open.
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}

		// The geometry held in the query parameters is passed to searchAll along with the scan.
		final RecordCursor searchAll = mijTable.searchAll(queryParms.getGeometry());
		return new TABFeatureSet(searchAll, metadata, columns, mijTable, varCS, queryParms, table, null, null, null);
	}

	public FeatureSet queryInRect(TableDescHelper table, String[] columns, CoordSys varCS,
			DoubleRect rect, QueryParams queryParms) throws Exception {
		final int tabAccessMode = 1;
		MapInfoTable mijTable = openTable(table, tabAccessMode);
		TableDescriptor metadata = mijTable.getMetaData();
		final int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryInRect(table, columns, varCS, rect, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount() != 0 ) {
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryInRect(table, columns, varCS, rect, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}

		// The search rectangle is given in varCS, but the table is searched in its own coordinate
		// system. forward writes the projected bounds into tempRect and leaves rect unchanged.
		final CoordTransform projection = new CoordTransform(varCS, mijTable.getCoordSys());
		final DoubleRect tempRect = new DoubleRect();
		projection.forward(rect, tempRect);
			
		final RecordCursor searchWithinRectangle = mijTable.searchWithinRectangle(tempRect, SpatialFilter.INTERSECT);
		// The untransformed rect, still in varCS, is the one handed to the feature set. The
		// projected tempRect is used only for the index search.
		return new TABFeatureSet(searchWithinRectangle, metadata, columns, mijTable, varCS, queryParms, table, null, null, rect);
	}

	public FeatureSet queryInRadius(TableDescHelper table, String[] columns,
			CoordSys varCS, DoublePoint pCenter, double radius, Unit unit,
			QueryParams queryParams) throws Exception {
		// The circle is built in varCS from the centre, the radius and its unit, so a radius of 5
		// in kilometres becomes a region in varCS. The rest of the work is the region search.
		final Geometry region = SearchGeometryUtil.CreateCircularRegion(varCS, pCenter, radius, unit);
		return queryInRegion(table, columns, varCS, region, queryParams);
	}

	/**
     * Returns features that meet the criteria specified by the parameters.
     *
     * @param table the <code>TableDescHelper</code> specifying the table to query
     * @param columns the <code>String[]</code> specifying the columns in the features that need to be retrieved
     * @param destCS the required <code>CoordSys</code> such that the output <code>Feature</code>'s geometries are projected according to this
     * @param region the <code>Geometry</code> to restrict the search of the table according to
     * @param columnNames the <code>List</code> specifying the column's in the table that need to be searched against
     * @param columnValueTypes the <code>List</code> of value types handed to the attribute search
     * @param columnValues the <code>List</code> of <code>AttTuple</code>s holding the values searched for
     * @param queryParams the <code>QueryParams</code> of the query
     * @return a <code>FeatureSet</code> the <code>Feature</code>'s that 
     * satisfy the query parameters
     * @throws Exception 
     */
    public final FeatureSet queryInRegion(final TableDescHelper table, 
    		final String[] columns, 
    		final CoordSys destCS, 
    		final Geometry region,
    		final List columnNames, final List columnValueTypes,
    		final List columnValues, 
    		final QueryParams queryParams) 
    				throws Exception {
    	// The attribute search runs first, through queryByAttributes with the same type checks.
    	// The region is then applied on top by RegionFilterFeatureSet, which also receives the
    	// query parameters.
    	final FeatureSet fs = this.queryByAttributes(table, destCS, Arrays.asList(columns), columnNames, columnValueTypes, columnValues, queryParams);
    	return new RegionFilterFeatureSet(fs, queryParams, region);
    }

	public FeatureSet queryInRegion(TableDescHelper table, String[] columns, CoordSys varCS,
			Geometry region, String filterString, QueryParams queryParams)
			throws Exception {
		// The variant that takes a filter string is not supported and always throws.
		throw new UnsupportedOperationException("Data Provider does not implement this method");
	}
	
	public FeatureSet queryInRegion(TableDescHelper table, String[] columns, CoordSys varCS,
			Geometry region, QueryParams queryParms) throws Exception {
		final int tabAccessMode = 1;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryInRegion(table, columns, varCS, region, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!=0 ){
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryInRegion(table, columns, varCS, region, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}
		
		// Only the bounding box of the region is projected and searched, so the rectangle search
		// can return rows that meet the bounds without lying in the region. The region itself is
		// passed on in varCS.
		final CoordTransform projection = new CoordTransform(varCS, mijTable.getCoordSys());
		final DoubleRect tempRect = new DoubleRect();

		projection.forward(region.getBounds(), tempRect);

		final RecordCursor searchWithinRectangle = mijTable.searchWithinRectangle(tempRect, SpatialFilter.INTERSECT);
		return new TABFeatureSet(searchWithinRectangle, metadata, columns, mijTable, varCS, queryParms, table, null, region, null);
	}


	public FeatureSet queryAtPoint(TableDescHelper table, String[] columns, CoordSys varCS,
			DoublePoint point, CoordSys pixelCS, QueryParams queryParms)
			throws Exception {
		final int tabAccessMode = 1;
		MapInfoTable mijTable = openTable(table, tabAccessMode);
		TableDescriptor metadata = mijTable.getMetaData();
		final int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryAtPoint(table, columns, varCS, point, pixelCS, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!=0) {
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryAtPoint(table, columns, varCS, point, pixelCS, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}

		// The clicked point is moved into the table's coordinate system first, because the search
		// box is built around the projected point.
		CoordSys varTablePcs = mijTable.getCoordSys();
	
		CoordTransform trans = new CoordTransform(varCS, varTablePcs);
		DoublePoint pixelCenter = new DoublePoint();
		trans.forward(point, pixelCenter);

		// The box is sized by SearchGeometryUtil from the table and pixel coordinate systems and
		// the value 6.
		DoubleRect tempRect = SearchGeometryUtil.CreateBoxForPoint(pixelCenter, varTablePcs, pixelCS, 6);
    
		final RecordCursor searchWithinRectangle = mijTable.searchWithinRectangle(tempRect, SpatialFilter.INTERSECT);
		// The box is converted back into varCS only after the search has used it in table
		// coordinates. The feature set then receives it together with the original point.
		trans.inverse(tempRect);
		return new TABFeatureSet(searchWithinRectangle, metadata, columns, mijTable, varCS, queryParms, table, point, null, tempRect);
	}

	public FeatureSet queryByPrimaryKey(TableDescHelper table, String[] columns, 
			CoordSys varCS, PrimaryKey[] varKeys, QueryParams queryParms)
			throws Exception {
		final int tabAccessMode = 1;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByPrimaryKey(table, columns, varCS, varKeys, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!=0) {
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByPrimaryKey(table, columns, varCS, varKeys, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}
		// Each key's first attribute is read as an integer row id. For example, keys holding 17
		// and 42 become searchByRowIds([17, 42]).
		final List keyVals = new ArrayList();
	 	for (int iKey=0; iKey<varKeys.length; iKey++) {
	 		keyVals.add(new Integer(varKeys[iKey].getAttribute(0).getInt()));
	 	}
		final RecordCursor tabFs = mijTable.searchByRowIds(keyVals);
		return new TABFeatureSet(tabFs, metadata, columns, mijTable, varCS, queryParms, table, null, null, null);
	}

	public FeatureSet queryByAttribute(TableDescHelper table, String[] columns,
			CoordSys varCS, Attribute value, String columnName, QueryParams queryParms)
			throws Exception {
		final int tabAccessMode = 1;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByAttribute(table, columns, varCS, value, columnName, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!=0) {
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByAttribute(table, columns, varCS, value, columnName, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}

		RecordCursor selection = null; 
		// MapInfo_ID is not searched as an attribute column. Its value is taken as a row id, so
		// value 17 selects at most the row with id 17.
		if (KEY_COLUMN_NAME.equals(columnName)) {
			final List rowIds = new ArrayList();
 			rowIds.add(new Integer(value.getInt()));
			selection = mijTable.searchByRowIds(rowIds);
		} else {
			// For every other column, the single value and the query geometry go to the attribute
			// search.
			selection = mijTable.searchByAttribute(columnName, new Attribute[] { value }, queryParms.getGeometry());
		}
		return new TABFeatureSet(selection, metadata, columns, mijTable, varCS, queryParms, table, null, null, null);
	}

	public FeatureSet queryByAttributes(TableDescHelper table, CoordSys varCS,
			List columns, List columnNames,
			List columnValueTypes, List columnValues, QueryParams queryParms)
			throws Exception {
		final int tabAccessMode = 1;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		int type = metadata.getTABType();

		switch( type) {
			case 1:
				break;
			case 2:
			case 4:
			case 5:
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByAttributes(table, varCS, columns, columnNames, columnValueTypes, columnValues, queryParms);
			case 3:	// searched here only if the table has columns
				if (metadata.getColumnCount()!=0) {
					break;
				}
				mijTable.dispose();
				return new ReadOnlyTABDataProvider(basePath).queryByAttributes(table, varCS, columns, columnNames, columnValueTypes, columnValues, queryParms);
			default:
				mijTable.dispose();
				throw new UnsupportedTableException(type);
		}
		// The key column cannot be searched as an attribute. It is taken out of columnNames before
		// the search and put back at the same index afterwards, so the caller's list is changed in
		// between. When it contains the key, it must be a modifiable list, or remove and add throw
		// UnsupportedOperationException.
		int keyIndex = columnNames.indexOf(KEY_COLUMN_NAME);
        Map keyVals = new HashMap();
        if (keyIndex != -1) {
        	columnNames.remove(KEY_COLUMN_NAME);
        	keyVals = new HashMap();
        }
        Attribute[][] values = new Attribute[columnValues.size()][];
        for (int x = 0; x < columnValues.size(); x++) {
        	final AttTuple tuple = (AttTuple)columnValues.get(x);
            // Each tuple is read in columnNames order. When the key column is present, the value
            // array is one shorter, because the key position is skipped.
            values[x] = new Attribute[tuple.size() - (keyIndex != -1 ? 1 : 0)];
            int valx = 0;
            for (int y = 0; y < tuple.size(); y++) {
                if (y != keyIndex) {
                    values[x][valx] = tuple.get(y);
                    valx++;
                } else {
                    // The tuple is stored under its key value. If two tuples share a key, the
                    // later one replaces the earlier.
                    keyVals.put(new Integer(tuple.get(y).getInt()), tuple);
                }
            }
        }
        RecordCursor selection = mijTable.searchByAttributes((String[]) 
        		columnNames.toArray(new String[0]), values, queryParms.getGeometry());
        // Example: names [Name, MapInfo_ID] and a tuple ("Oak", 5) give keyIndex 1, values
        // [["Oak"]] and keys {5 → tuple}. The search runs on Name only, and a returned row is kept
        // only if its row id is 5.
        if (keyIndex != -1) {
            // Re-inserting the key name realigns columnNames with the tuple indexes, which the
            // comparison loop below relies on when it reads column y.
            columnNames.add(keyIndex, KEY_COLUMN_NAME);
            
            final List matchingRowIds = new ArrayList();
            // This loop consumes the attribute cursor, so the rows that survive are fetched again
            // through a new row-id cursor.
            while (selection.hasNext()) {
                selection.nextRecord();
                final AttTuple key = (AttTuple) keyVals.get(new Integer(selection.getRowId()));
                if (key != null) {
                    boolean match = true;
                    // A row is kept only if its row id is one of the key values and each non-key
                    // column's value equals that of the tuple, compared as the search compares
                    // them, as strings ignoring case (here also surrounding spaces).
                    for (int y = 0; y < key.size() && match; y++) {
                    	if (y != keyIndex){
	                    	// the row's value of the column
	                    	final Attribute value = selection.getColumnValue((String)columnNames.get(y));
	                    	// the tuple's search value
	                    	final String searched = key.get(y).toString();
	                    	// For example, a searched value "Oak" matches a stored " oak ". A row
	                    	// whose id has no tuple is dropped before any comparison.
	                    	match &= searched.trim().equalsIgnoreCase(value.toString().trim());
                    	}
                    }
                    if (match) {
                        matchingRowIds.add(new Integer(selection.getRowId()));
                    }
                }
            }
            selection = mijTable.searchByRowIds(matchingRowIds);
        }
		// The result carries the caller's columns list, not columnNames, as the columns to return.
		return new TABFeatureSet(selection, metadata, (String[]) 
        		columns.toArray(new String[0]), mijTable, varCS, queryParms, table, null, null, null);
	}
	
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String columnName, QueryParams queryParams )
			throws Exception {
		final int tabAccessMode = 1;
		// The table is opened only to check its type. The statistics object receives this provider
		// and works through it.
		final MapInfoTable mijTable = openTable(tableDescHelper, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		int type = metadata.getTABType();
		
		try {
			switch( type) {
				case 1:
					break;
				case 2:
				case 4:
				case 5:
					mijTable.dispose();
					return new ReadOnlyTABDataProvider(basePath).queryForColumnStatistics(tableDescHelper, columnName, queryParams);
				case 3:	// searched here only if the table has columns
					if (metadata.getColumnCount()!=0) {
						break;
					}
					mijTable.dispose();
					return new ReadOnlyTABDataProvider(basePath).queryForColumnStatistics(tableDescHelper, columnName, queryParams);
				default:
					mijTable.dispose();
					throw new UnsupportedTableException(type);
			}
			
			return new BruteForceColumnStatistics(this,tableDescHelper,columnName);
		} finally {
			// The finally block disposes the table on every path, including those that returned or
			// threw after disposing it in the switch.
			mijTable.dispose();
		}
	}
		
	public TableInfo getTableInfo(TableDescHelper table) throws Exception {
		// The cache key must be built the same way as in invalidateCache and in the reader, or
		// edits would leave stale entries.
		final File fTab = new File(basePath, ((TABTableDescHelper) table).getNameWithExtension());

		TableInfo ti = TableInfoCache.get(fTab);
		if (null == ti) {
			final int tabAccessMode = 1;
			MapInfoTable mijTable = openTable(table, tabAccessMode);
			TableDescriptor metadata = mijTable.getMetaData();
			int type = metadata.getTABType();
	
			// Unlike the queries, only type 1 is described here. Type 3 throws even when it has
			// columns.
			switch( type) {
				case 1:
					break;
				case 2:
				case 4:
				case 5:
				case 3:
				default:
					mijTable.dispose();
					throw new UnsupportedTableException(type);
			}
			
			// The table is disposed once it has been converted and before the result is cached, so
			// the cached TableInfo does not hold the table open.
			ti = TabTableConverter.toTableInfo(mijTable);
			mijTable.dispose();
			TableInfoCache.put(fTab, ti);
		}
		return ti;
	}
	
	public void createTable(TableInfo ti) throws Exception {
		// The table name is used exactly as given here. It is not cut at ".tab" as openTable does.
		final TableDescriptor tableDesc = TabTableConverter.fromTableInfo(ti);
		// Opening in mode 3 with a descriptor writes the new table. It is disposed at once, so no
		// handle stays open.
		MapInfoTable.open(((basePath != null) ? basePath : System.getProperty("user.dir")), ti.getName(), 3, tableDesc).dispose();
	}

	/**
	 * Resolves a named rendition to its underlying one. Any rendition that is not a TABRendition
	 * is replaced by the default TAB rendition, and a rendition marked dirty throws
	 * IllegalStateException.
	 */
	private static final TABRendition toTabRendition(Feature f) throws Exception {
		Rendition r = f.getRendition();
		if( r instanceof NamedRendition) {
			r = ((NamedRendition) r).getResolvedRendition();
		}
		if (! (r instanceof TABRendition)) {
			r = TABRendition.getDefaultRendition();
		}
		
		final TABRendition result = (TABRendition) r;
		if( result.isDirty()) {
			throw new IllegalStateException(UNMODIFIED_RENDITION_MESSAGE);
		}
		return result;
	}

	private static  final String UNMODIFIED_RENDITION_MESSAGE = "Renditions created from TABStyleFactory must remain unmodified in order to be saved in a TAB file.";

	public PrimaryKey addFeature(TableDescHelper table, Feature feature) throws Exception {
		final int tabAccessMode = 3;
		MapInfoTable mijTable = openTable(table, tabAccessMode);
		// The editable cursor starts as a new record, which insertRecord adds after the values and
		// geometry are set.
		final EditableRecordCursor cursor = mijTable.getUpdateableRecordSet();
		final TableDescriptor metadata = mijTable.getMetaData();
		// Attributes are matched to columns by position, up to the smaller of the two counts. With
		// 4 attributes and 3 columns the fourth is ignored, and with 2 attributes the third column
		// is not set.
		for (int i = 0; i < feature.getAttributeCount() && i < metadata.getColumnCount(); i ++) {
			cursor.setColumnValue(metadata.getColumnMetaData(i).getName(), feature.getAttribute(i));
		}
		
		// The label rendition is written before the try block, so an error here leaves the cursor
		// and table without the disposal done in finally.
		writeLabelRendition(table, feature, cursor);
		try {
			final Geometry fg = feature.getGeometry();
			// A feature without geometry is stored with a null geometry. Otherwise the geometry is
			// converted with the feature's TAB rendition, which can throw for a dirty rendition.
			cursor.setGeometry(fg == null ? null : GeometryConverter.getGeometry(fg, toTabRendition(feature), mijTable));
			cursor.insertRecord();
		} finally {
			// The cursor and table are disposed and the cache entries dropped even when the insert
			// fails.
			cursor.dispose();
			mijTable.dispose();
			invalidateCache(table);
		}
		// The new key is the row id read from the cursor after the insert.
		return new PrimaryKey(new Attribute(cursor.getRowId()));
	}

	public PrimaryKey updateFeature(TableDescHelper table, PrimaryKey key, Feature feature)
			throws Exception {
		final int tabAccessMode = 3;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final TableDescriptor metadata = mijTable.getMetaData();
		final List keyVals = new ArrayList();
		keyVals.add(new Integer(key.getAttribute(0).getInt()));
		// The cast relies on a table opened in mode 3 returning an editable cursor from
		// searchByRowIds.
		EditableRecordCursor cursor = (EditableRecordCursor) mijTable.searchByRowIds(keyVals);
		if (cursor.hasNext()){
			cursor.nextRecord();
		}
	    else {
	    	// A missing row disposes the table and throws, so nothing is written.
	    	mijTable.dispose();
	    	throw new TABException("Feature not found in table: " + key.toString());
	    }
		// Attributes are copied by position, as in addFeature.
		for (int i = 0; i < feature.getAttributeCount() && i < metadata.getColumnCount(); i ++) {
			cursor.setColumnValue(metadata.getColumnMetaData(i).getName(), feature.getAttribute(i));
		}
		writeLabelRendition(table, feature, cursor);
		try {
			final Geometry fg = feature.getGeometry();
			cursor.setGeometry(fg == null ? null : GeometryConverter.getGeometry(fg, toTabRendition(feature), mijTable));
			// The record found above is rewritten with the new values and geometry. The caller's
			// key is returned unchanged, since the row id does not change.
			cursor.updateRecord();
		} finally {
			cursor.dispose(); 
			mijTable.dispose();
			invalidateCache(table);
		}
		return key;
	}

	/*
	 * This method deletes the record/feature from the tab file.
	 */
	public void deleteFeature(TableDescHelper table, PrimaryKey key)
			throws Exception {
		// A single row is looked up by the integer row id held in the key's first attribute.
		final int tabAccessMode = 3;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		final List keyVals = new ArrayList();
		keyVals.add(new Integer(key.getAttribute(0).getInt()));
		EditableRecordCursor cursor = (EditableRecordCursor) mijTable.searchByRowIds(keyVals);
		if (cursor.hasNext()){
			cursor.nextRecord();
			// The cache is invalidated only after a row has actually been deleted. Both branches
			// dispose the cursor and table.
			cursor.deleteRecord();
		    invalidateCache(table);
		    cursor.dispose();
		    mijTable.dispose();
	    }
	    else {
	    	cursor.dispose();
	    	mijTable.dispose();
	    	throw new TABException("Feature not found in table: " + key.toString());
	    }
		
	}

	public void destroyTable(TableDescHelper table) throws Exception {
		final int tabAccessMode = 3;
		final MapInfoTable mijTable = openTable(table, tabAccessMode);
		// The table is deleted through the opened handle and then disposed.
		mijTable.delete();
		mijTable.dispose();
		
	}

	private void invalidateCache(TableDescHelper table) {
		// The key is built the same way as in getTableInfo, so it finds the entry that
		// getTableInfo stored.
		final File fTab = new File(basePath, ((TABTableDescHelper) table).getNameWithExtension());
		TableInfoCache.remove(fTab);
		// The map file path replaces the last three characters of the table path. With basePath
		// "/data" and table "Roads.TAB", the path "/data/Roads.TAB" gives "/data/Roads.map".
		MapHeaderCache.remove(new File(fTab.getPath().substring(0, fTab.getPath().length() - 3) + "map"));
	}
	
    // writes the label rendition of the feature into the label rendition column
	private void writeLabelRendition(TableDescHelper table, Feature feature, EditableRecordCursor cursor) throws Exception {
		// The descriptor must be a TABTableDescHelper, which is used through its
		// TableDescHelperImpl type to read the label column name and its rendition type.
		final TableDescHelperImpl tdh = (TABTableDescHelper) table;
		String labelRenditionColumn = tdh.getLabelRenditionColumn();
		RenditionType rType = tdh.getLabelRenditionColumnType();

		// The mapbasic type stores a text string of the form
		// FONT("name",attributes,size,foreground[,background]), built from either kind of
		// rendition below.
		if (rType == RenditionType.mapbasic) 
		{	// try to get compatible text rendition from the label rendition.

			StringBuffer buff = null;
			Rendition labelRend = feature.getLabelRendition();
			if (labelRend instanceof TABRendition)
			{	// if feature rendition is TABRendition, get the font description from there.
				TABRendition fRend = (TABRendition) labelRend;
				FontName fName = fRend.getFont();
				if (fName==null)	
				{	// can not create rendition without font object.
					throw new RuntimeException("Font object expected.");
				}  
				// FONT(<font-name>, <attributes>, <font-size>, foreground_color_rgb[, background_color_rgb]);
				FontStyle fPen = fRend.getFontPen();
				if (fPen==null)
				{	// can not create rendition without FontPen object
					throw new RuntimeException("FontPen object expected.");
				} 
 				buff = new StringBuffer("FONT(\"");
				buff.append(fName.getName());
				buff.append('\"');
				buff.append(',');
				// The attributes value is a sum of flags. For example, bold + italic + halo gives
				// 1 + 2 + 256 = 259.
				int fArg = 0;
				if (fPen.isBold()) fArg += 1;
				if (fPen.getItalics()) fArg += 2;
				if (fPen.getUnderline()) fArg += 4;
				if (fPen.hasDropShadow()) fArg += 32;
				if (fPen.hasHalo()) fArg += 256; 
				if (fPen.isAllCaps()) fArg += 512;
				if (fPen.isDoubleSpace()) fArg += 1024;
				buff.append(Integer.toString(fArg));
				buff.append(',');
				buff.append(Integer.toString(fPen.getPointSize()));
				buff.append(',');
				// The mask drops the alpha byte and keeps the low 24 bits of the colour. For
				// example, opaque red 0xFFFF0000 is written as 16711680.
				buff.append(fPen.getForegroundColor().getRGB() & 0x00FFFFFF);
				Color bg = fPen.getBackgroundColor(); 
				if (bg!=null)
				{
					buff.append(',');
					buff.append(bg.getRGB() & 0x00FFFFFF);
				}
				buff.append(')');
			} else
			if (labelRend instanceof com.zalberio.graphics.Rendition) {
				com.zalberio.graphics.Rendition fRend = labelRend;
				// a) <font-name> = fRend.getString(com.zalberio.graphics.Rendition.FONT_FAMILY)
				String fName = fRend.getString(com.zalberio.graphics.Rendition.FONT_FAMILY);
				if (fName==null) 	
				{	// can not create rendition without font name.
					throw new RuntimeException("Rendition.FONT_FAMILY missing.");
				}  
				// FONT(<font-name>, <attributes>, <font-size>, foreground_color_rgb[, background_color_rgb]);
 				buff = new StringBuffer("FONT(\"");
				buff.append(fName);
				buff.append('\"');
				buff.append(',');
				// b) <attribute> - fill in...
				int fArg = 0;
				Number n = (Number) fRend.getValue(com.zalberio.graphics.Rendition.FONT_WEIGHT);
				// Only a FONT_WEIGHT equal to 2.0 adds the bold flag, and only bit 1 of
				// TEXT_DECORATIONS adds the underline flag, 4.
				if (n!=null && 2.0F == n.floatValue()) fArg += 1;
				Object o = fRend.getValue(com.zalberio.graphics.Rendition.FONT_STYLE);
				if (o == com.zalberio.graphics.Rendition.FontStyle.ITALIC) fArg += 2;
				n = (Number) fRend.getValue(com.zalberio.graphics.Rendition.TEXT_DECORATIONS);
				if (n!=null) {
					int mask = n.intValue();
					if ((mask & 1) != 0) fArg += 4;
				}
				o = (com.zalberio.graphics.Rendition.FilterEffects) fRend.getValue(com.zalberio.graphics.Rendition.FILTER_EFFECTS);
				if (o!=null && o == com.zalberio.graphics.Rendition.FilterEffects.HALO) fArg += 256;
				buff.append(Integer.toString(fArg));
				buff.append(',');
				// c) <font-size> = (int) fRend.getValue(com.zalberio.graphics.Rendition.FONT_SIZE)
       			com.zalberio.unit.Distance fSize = fRend.getDistance(com.zalberio.graphics.Rendition.FONT_SIZE);
       			if (fSize == null) {
       				throw new RuntimeException("Rendition.FONT_SIZE missing.");
       			}
				// The font size is truncated to an integer, so 9.7 is written as 9.
				buff.append(Integer.toString((int) fSize.getScalarValue()));
				buff.append(',');
				// d) foreground_color_rgb = <color-from> fRend.getColor(com.zalberio.graphics.Rendition.SYMBOL_FOREGROUND).getRGB()
				Color fg = fRend.getColor(com.zalberio.graphics.Rendition.SYMBOL_FOREGROUND);
       			if (fg == null) {
       				throw new RuntimeException("Rendition.SYMBOL_FOREGROUND missing.");
       			}
				// As above, only the low 24 bits of the colour are kept.
				buff.append(Integer.toString(fg.getRGB() & 0x00FFFFFF));
				// e) [background_color_rgb] = <color-from> fRend.getColor(com.zalberio.graphics.Rendition.SYMBOL_BACKGROUND).getRGB()
				Color bg = fRend.getColor(com.zalberio.graphics.Rendition.SYMBOL_BACKGROUND); 
				if (bg!=null)
				{
					buff.append(',');
					buff.append(Integer.toString(bg.getRGB() & 0x00FFFFFF));
				}
				buff.append(')');
			}
			if (buff==null) {
				// An empty string is written when there is no label rendition, so a previous value
				// in the column is overwritten.
				cursor.setColumnValue(labelRenditionColumn, new Attribute(""));  // no label rendition
			} else {
				cursor.setColumnValue(labelRenditionColumn, new Attribute(buff.toString()));
			}

		} else
		if (rType == RenditionType.mapxtreme) {// to use the XML format of the rendition...
			// The mapxtreme type stores the whole label rendition as an XML string.
			String xmlString = RenditionXmlWriter.createXmlString( feature.getLabelRendition()); 
			cursor.setColumnValue(labelRenditionColumn, new Attribute(xmlString));
		} else
		if (rType == RenditionType.none ||
			rType == RenditionType.determine) {
			// nothing to write
		} else {
			// The none and determine types leave the column untouched. Any other type throws
			// before the feature is written.
			throw new IllegalArgumentException("Unknown RenditionType: " + rType);
		}
	}

	public PrimaryKey addFeature(TableDescHelper table, Feature feature,
			boolean ignore) throws Exception {
		// The boolean flag is not used. The call behaves exactly like addFeature(table, feature).
		return addFeature(table, feature);
	}

}
