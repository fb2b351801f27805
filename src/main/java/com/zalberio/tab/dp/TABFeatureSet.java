/*
 * Exposes a MapInfo table's records, read through a forward-only RecordCursor, as a data provider
 * feature set, optionally filtered by a point, a geometry or a rectangle. The constructor fixes
 * the column list, adding MapInfo_ID when the query asks for a primary key. It also resolves the
 * output coordinate system and builds one FeatureRecord that carries a transform when that system
 * differs from the table's. getNextFeature advances the cursor, rebinds that single record to the
 * new row and tests its geometry against whichever filter was given, so each match is returned as
 * the same FeatureRecord instance. getTableInfo derives column types from the table metadata once
 * and caches them, while rewind is not supported and dispose releases both the cursor and the
 * table.
 */
package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.InvalidRecordException;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.RecordCursor;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.geom.UnsupportedGeometryException;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.io.IOException;

/**
 * MapInfo table FeatureSet.
 * <p/>
 * Makes TAB library data accessible via MapInfo Java's data provider API.
 */
public class TABFeatureSet
        implements com.zalberio.dp.FeatureSet {
    private FeatureRecord record = null;
    private TableInfo tableInfo = null;
    private RecordCursor reader = null;
    private TableDescriptor metaData = null;
    private String[] columnNames = null;
    private MapInfoTable table = null;
    private CoordSys coordSys = null;
    /**
     * Search type code taken from the query; in getNextFeature, 1 accepts a row under a geometry
     * or rectangle filter without any spatial test.
     */
    private int searchType = 1;
    /**
     * Point, geometry and rectangle filters; when all three are null, every row the cursor yields
     * is returned.
     */
    private DoublePoint point = null;
    private Geometry geometry = null;
    private DoubleRect rect = null;
    private QueryParams queryParams = null;
    private TableDescHelper tableDesc = null;

    /**
     * The caller passes null for any filter it does not want, and a null coordSys to get
     * geometries in the table's own coordinate system.
     */
    protected TABFeatureSet(RecordCursor reader,
                            TableDescriptor metaData,
                            String[] columnNames,
                            MapInfoTable table,
                            CoordSys coordSys,
                            QueryParams queryParams,
                            TableDescHelper tableDesc,
                            DoublePoint point,
                            Geometry geometry,
                            DoubleRect rect) {
        super();
        this.reader = reader;
        this.metaData = metaData;
        this.queryParams = queryParams;
        this.tableDesc = tableDesc;

        // add the primary key column to the queried column names when it is requested
        this.columnNames = columnNames;
        // Appends MapInfo_ID only if it is absent, so {"NAME","POP"} becomes
        // {"NAME","POP","MapInfo_ID"} while a list already holding it is kept as is; a null list
        // becomes {"MapInfo_ID"}.
        if (this.queryParams.getPrimaryKey()) {
            if (this.columnNames != null) {
                boolean containsPrimaryKey = false;
                for (int i = 0; i < this.columnNames.length; i++) {
                    if ("MapInfo_ID".equals(this.columnNames[i])) {
                        containsPrimaryKey = true;
                        break;
                    }
                }
                if (!containsPrimaryKey) {
                    String[] newColumnNames = new String[this.columnNames.length + 1];
                    System.arraycopy(this.columnNames, 0, newColumnNames, 0, this.columnNames.length);
                    newColumnNames[this.columnNames.length] = "MapInfo_ID";
                    this.columnNames = newColumnNames;
                }
            } else {
                this.columnNames = new String[1];
                this.columnNames[0] = "MapInfo_ID";
            }
        }
        this.table = table;
        this.coordSys = coordSys;
        // A query without a search type falls back to 1.
        this.searchType = (queryParams.getSearchType() != null) ? queryParams.getSearchType().getValue() : 1;
        this.point = point;
        this.geometry = geometry;
        this.rect = rect;

        CoordTransform trans = null;
        // No transform is created when the output system is null or equal to the table's, leaving
        // trans null so the record passes geometries through untransformed.
        if (this.coordSys == null) {
            this.coordSys = this.table.getCoordSys();
        } else {
            if (!this.table.getCoordSys().equals(this.coordSys)) {
                trans = new CoordTransform(this.table.getCoordSys(), this.coordSys);
            }
        }

        // configure the FeatureRecord to deliver geometries in the output coordinate system
        this.record = new FeatureRecord(this.columnNames, trans, this.coordSys,
          (this.queryParams.getLabelRendition() ? this.tableDesc.getLabelRenditionColumn() : null),
          this.tableDesc.getLabelRenditionColumnType(), this.queryParams);
    }

    public void dispose() throws Exception {
        // Closes the cursor before the table it reads from.
        this.reader.dispose();
        this.table.dispose();
    }

    /**
     * @see com.zalberio.dp.FeatureSet#getNextFeature
     */
    public com.zalberio.dp.Feature getNextFeature() throws Exception {
        boolean found = false;
        // Keeps reading rows until one passes the filter or the cursor runs out.
        while (this.hasNextSupported() && !found) {
            this.reader.nextRecord();
            this.record.setReader(this.reader);
            if (this.point != null || this.geometry != null || this.rect != null) {
                // Rows without geometry go on to the tests, but a row whose geometry is present
                // and loads as null is skipped.
                if (this.reader.getGeometry() == null || this.record.loadGeometry(true) != null) {
                    if (this.point != null) {
                        // A point filter takes precedence over the search type, and the rectangle,
                        // possibly null, is passed along with it.
                        found = GeoUtilities.isGeometryAtPoint(this.record.loadGeometry(true), this.point, this.rect);
                    } else if (this.searchType == 1) {
                        found = true;
                    } else if (this.geometry != null) {
                        found = GeoUtilities.isGeometryInFeature(this.record.loadGeometry(true), (VectorGeometry) this.geometry, this.searchType);
                    } else if (this.rect != null) {
                        found = GeoUtilities.isGeometryInRect(this.record.loadGeometry(true), this.rect, this.searchType);
                    } else {
                        // The enclosing condition already requires one of the three filters to be
                        // set, so one of the branches above normally applies.
                        throw new IllegalStateException();
                    }
                }
            } else {
                found = true;
            }
        }
        // Reaching the end of the cursor without a match clears the shared record and returns
        // null.
        if (found == false) {
            this.record = null;
        }

        return this.record;
    }

    /**
     * Wraps hasNext so rows whose geometry raises UnsupportedGeometryException are logged and
     * stepped over instead of ending the iteration; any other exception propagates.
     */
    private final boolean hasNextSupported()
            throws IllegalAccessException, TABException, IOException, InvalidRecordException {
        for (; ;) {
            try {
                return this.reader.hasNext();
            } catch (UnsupportedGeometryException e) {
                // Row ids are reported one-based, so a failure at getRowId() 0 is logged as row 1.
                TabLogger.getLog().warn("Unsupported geometry encountered at row " + (this.reader.getRowId() + 1));
                // Moves past the failing row so the retry starts from the following one.
                this.reader.nextRecord();
            }
        }
    }

    /**
     * @see com.zalberio.dp.FeatureSet#getRendition
     */
    public Rendition getRendition() throws Exception {
        // Builds a new rendition on each call from the style table's defaults, in the order pen,
        // brush, font, symbol.
        StyleTable styleTable = this.table.getStyleTable();
        Style[] styles = {
            styleTable.getPen(styleTable.getDefaultPen()),
            styleTable.getBrush(styleTable.getDefaultBrush()),
            styleTable.getFont(styleTable.getDefaultFont()),
            styleTable.getSymbol(styleTable.getDefaultSymbol()),
        };
        return new TABRendition(styles);
    }

    /**
     * @see com.zalberio.dp.FeatureSet#getTableInfo
     */
    public TableInfo getTableInfo() throws Exception {
        // Computed on first call and cached; later calls return the same TableInfo.
        if (this.tableInfo == null) {
            DoubleRect bounds = this.table.getBounds();

            // The bounds are always run through a transform to the output system, even when it
            // equals the table's.
            CoordTransform trans = new CoordTransform(this.table.getCoordSys(), this.coordSys);
            trans.forward(bounds);

            TableInfo tableInfo = null;
            if (this.columnNames != null) {
                int[] columnTypes = new int[this.columnNames.length];
                int[] primaryKeys = null;
                for (int i = 0; i < this.columnNames.length; i++) {
                    // MapInfo_ID is typed 4 and its index becomes the only primary key, wherever
                    // it sits in the column list.
                    if ("MapInfo_ID".equals(this.columnNames[i])) {
                        columnTypes[i] = 4;
                        primaryKeys = new int[1];
                        primaryKeys[0] = i;
                    } else {
                        // Uses the same type codes as TabTableConverter.toTableInfo, except that
                        // an unrecognized column type throws here instead of mapping to 0.
                        switch (this.metaData.getColumnMetaData(this.columnNames[i]).getType()) {
                            case ColumnDescriptor.TYPE_CHAR:
                                columnTypes[i] = 7;
                                break;
                            case ColumnDescriptor.TYPE_DECIMAL:
                                columnTypes[i] = 9;
                                break;
                            case ColumnDescriptor.TYPE_INT:
                            case ColumnDescriptor.TYPE_SMALLINT:
                                columnTypes[i] = 4;
                                break;
                            case ColumnDescriptor.TYPE_FLOAT:
                                columnTypes[i] = 5;
                                break;
                            case ColumnDescriptor.TYPE_DATE:
                                columnTypes[i] = 8;
                                break;
                            case ColumnDescriptor.TYPE_LOGICAL:
                                columnTypes[i] = 1;
                                break;
                            default:
                                throw new TABRuntimeException("Unexpected column type encountered.");
                        }
                    }
                }

                // Column count equals the length of the possibly extended name list.
                tableInfo = new TableInfoImpl("TABFeatureSet",
                                              this.coordSys,
                                              this.columnNames,
                                              columnTypes,
                                              this.columnNames.length,
                                              primaryKeys,
                                              false,
                                              bounds);
            } else {
                // Without column names the info still carries the coordinate system and
                // transformed bounds, with zero columns.
                tableInfo = new TableInfoImpl("TABFeatureSet",
                                              this.coordSys,
                                              null,
                                              null,
                                              0,
                                              null,
                                              false,
                                              bounds);
            }
            this.tableInfo = tableInfo;
        }
        return this.tableInfo;
    }

    /**
     * Returns false, as a TABFeatureSet is not rewindable.
     */
    public boolean isRewindable() {
        // Callers must not rely on rewind, which throws.
        return false;
    }

    public void rewind() throws Exception {
        throw new UnsupportedOperationException();
    }
}
