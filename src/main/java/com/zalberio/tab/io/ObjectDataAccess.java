package com.zalberio.tab.io;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.io.FileUtil;
import com.zalberio.tab.GeometryListReader;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.RecordCursor;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TableRecord;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.io.map.IdFile;
import com.zalberio.tab.io.map.MapFile;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <code>ObjectDataAccess</code> provides a wrapper around the .MAP and .ID files of a TAB file:
 * the geometry of each row, found through its offset in the .ID file, and the rectangle search
 * over the .MAP's R-tree. A table without these files is not mappable; its record operations do
 * nothing and its coordinate system, bounds and style table are null.
 *
 * @see com.zalberio.tab.io.map.MapFile
 * @see com.zalberio.tab.io.map.IdFile
 * @see com.zalberio.tab.io.AttributeDataAccess
 */
public class ObjectDataAccess implements RecordStore {

    private File mapFileName = null;
    private File idFileName = null;
    private MapFile mapFile = null;
    private IdFile idFile = null;
    private MapInfoTable table = null;
    private int mode;

    /**
     * Opens the .MAP and .ID files of an existing table, when both exist.
     */
    public ObjectDataAccess(String path, String tableName, int mode, MapInfoTable table)
            throws IOException {
        TabLogger.getLog().debug("Opening ObjectDataAccess...");
        this.table = table;
        this.mode = mode;
        String pathBase = path + File.separatorChar + tableName;
        String mapName = FileUtil.addExtension(pathBase, ".map", false);
        String idName = FileUtil.addExtension(pathBase, ".id", false);
        mapFileName = (mapName == null) ? new File(path, tableName + ".map") : new File(mapName);
        idFileName = (idName == null) ? new File(path, tableName + ".id") : new File(idName);
        if (mapFileName.exists() && idFileName.exists()) {
            idFile = new IdFile(idFileName, mode, table);
            mapFile = new MapFile(mapFileName, mode, table, idFile);
        }
    }

    /**
     * Creates empty .MAP and .ID files for a new table in the descriptor's coordinate system.
     */
    public ObjectDataAccess(String path, String tableName, int mode, MapInfoTable table,
            TableDescriptor desc) throws IOException {
        TabLogger.getLog().debug("Creating new ObjectDataAccess...");
        this.table = table;
        this.mode = mode;
        mapFileName = new File(path, tableName + ".map");
        idFileName = new File(path, tableName + ".id");
        mapFileName.createNewFile();
        idFileName.createNewFile();
        idFile = new IdFile(idFileName, mode, table, desc);
        mapFile = new MapFile(mapFileName, mode, table, idFile, desc);
    }

    public boolean isMappable() {
        return mapFile != null;
    }

    /**
     * Writes the .MAP header, then reopens the file so it is read back like any existing one, with
     * the style table's defaults in place.
     */
    public void writeHeader(TableDescriptor desc) throws IOException {
        if (mapFile != null) {
            mapFile.writeHeader();
            mapFile.dispose();
            mapFile = new MapFile(mapFileName, mode, table, idFile);
        }
    }

    /**
     * Every row gets an .ID entry, 0 when it has no geometry, so the entries stay in row order.
     */
    public void addRecord(TableRecord record) throws IOException {
        if (mapFile != null) {
            idFile.setOffset(record.getRowId(), 0);
            AbstractGeometry geometry = record.getGeometry();
            if (geometry != null) {
                geometry.setRowId(record.getRowId());
                mapFile.addGeometry(geometry);
            }
        }
    }

    public void addRecords(List records) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            addRecord((TableRecord) records.get(i));
        }
    }

    /**
     * Marks the row's stored geometry deleted and clears its .ID entry.
     */
    public void deleteRecord(int rowId, TableRecord record) throws IOException {
        int offset = getOffset(rowId);
        if (offset > 0) {
            AbstractGeometry old = mapFile.getGeometry(offset);
            if (old != null) {
                mapFile.deleteGeometry(offset, old);
            }
        }
    }

    public void deleteRecords(List records) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            TableRecord record = (TableRecord) records.get(i);
            deleteRecord(record.getRowId(), record);
        }
    }

    /**
     * Replaces the row's stored geometry with the record's.
     */
    public void updateRecord(int rowId, TableRecord record) throws IOException {
        if (mapFile != null) {
            deleteRecord(rowId, record);
            AbstractGeometry geometry = record.getGeometry();
            if (geometry != null) {
                geometry.setRowId(rowId);
                mapFile.addGeometry(geometry);
            }
        }
    }

    public void updateRecords(List records) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            TableRecord record = (TableRecord) records.get(i);
            updateRecord(record.getRowId(), record);
        }
    }

    /**
     * Sets the record's geometry, null when the row has none.
     */
    public void getRecord(int rowId, TableRecord record) throws IOException {
        if (mapFile != null) {
            int offset = getOffset(rowId);
            record.setGeometry(offset > 0 ? mapFile.getGeometry(offset) : null);
        }
    }

    /**
     * The row's offset in the .MAP, 0 for none or for a row past the end of the .ID file.
     */
    private int getOffset(int rowId) throws IOException {
        if (mapFile == null || rowId < 1 || idFile.getFileSize() < rowId * 4) {
            return 0;
        }
        return idFile.getOffset(rowId);
    }

    public RecordCursor queryWithinRect(DoubleRect rect, SpatialFilter filter) throws IOException {
        return new GeometryListReader(table, mapFile.queryWithinRect(rect, filter), rect);
    }

    public void flush() throws IOException {
        if (mapFile != null) {
            mapFile.flush();
            idFile.flush();
        }
    }

    public void copyTo(String path, String tableName) throws IOException {
        if (mapFile != null) {
            mapFile.copyTo(new File(path, tableName + ".map"));
            idFile.copyTo(new File(path, tableName + ".id"));
        }
    }

    public void dispose() throws IOException {
        try {
            if (mapFile != null) {
                mapFile.dispose();
            }
        } finally {
            if (idFile != null) {
                idFile.dispose();
            }
            mapFile = null;
            idFile = null;
        }
    }

    /**
     * Deletes the .MAP and .ID files; true when neither is left.
     */
    public boolean delete() throws IOException {
        boolean map = mapFileName.delete() || !mapFileName.exists();
        return (idFileName.delete() || !idFileName.exists()) && map;
    }

    public CoordSys getCoordSys() {
        return (mapFile != null) ? mapFile.getCoordSys() : null;
    }

    public StyleTable getStyleTable() {
        return (mapFile != null) ? mapFile.getStyleTable() : null;
    }

    public DoubleRect getBounds() {
        return (mapFile != null) ? mapFile.getBounds() : null;
    }

    public DoubleRect getViewBounds() {
        return (mapFile != null) ? mapFile.getViewBounds() : null;
    }

    public void setViewBounds(DoubleRect bounds) {
        if (mapFile != null) {
            mapFile.setViewBounds(bounds);
        }
    }
}
