package com.zalberio.tab.io;

import com.zalberio.dp.Attribute;
import com.zalberio.io.FileUtil;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.FilteredRecordIterator;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TableRecord;
import com.zalberio.tab.io.dat.DatFile;
import com.zalberio.tab.io.dat.IndexFile;
import com.zalberio.tab.io.dat.IndexKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>AttributeDataAccess</code> provides a wrapper
 * around the data.dat, and index.Ind files for a TAB file :
 * 
 * It provides basic data management routines like :
 * add record, update record, remove record, query by attribute, etc.
 *      
 * @see com.zalberio.tab.io.FileAccess
 * @see com.zalberio.tab.io.dat.DatFile
 * @see com.zalberio.tab.io.dat.IndexFile
 * @see com.zalberio.tab.FilteredRecordIterator
 */
public class AttributeDataAccess implements RecordStore {
    
    private File indexFile = null;
    private File dataFile = null;
    private IndexFile index = null;
    private DatFile records = null;
    private MapInfoTable table = null;

    /**
     * Create a new <code>AttributeDataAccess</code> object.
     *
     * @param path The path to the TAB file to be opened.
     * @param tableName The name of the TAB table to be opened.
     * @param mode The file access mode.
     * @param table The table object that this <code>AttributeDataAccess</code> is operating on.
     */

    public AttributeDataAccess( String path, String tableName, int mode, MapInfoTable table )
            throws IOException, FileNotFoundException {
        TabLogger.getLog().debug("Opening AttributeDataAccess...");

        this.table = table;
        String pathBase;
        
        pathBase = path + File.separatorChar + tableName;         
        String indexFileName = FileUtil.addExtension( pathBase, ".ind", false );
        String datFileName = FileUtil.addExtension( pathBase, ".dat", false );
                
        // When no existing name resolves, a File is still set up so createIndex, delete and
        // renameTo have a target.
        if ( indexFileName == null )
            indexFile = new File( path, tableName + ".ind" ); // for creating new
        else
        {
            indexFile = new File(indexFileName);
            // index and records are opened only for files that exist. Otherwise they stay null and
            // most methods skip them.
            if ( indexFile.exists() ) 
            	index = new IndexFile( indexFile, mode, table );
        }
        
        if ( datFileName == null ) 
        	dataFile = new File( path, tableName + ".dat" ); // for creating new
        else
        {
            dataFile = new File(datFileName);
            if( dataFile.exists() )
            	records = new DatFile( dataFile, mode, table );
        }
    }

    /**
     * Create a new record access <code>AttributeDataAccess</code> object .
     *
     * @param path The path to the TAB file to be opened.
     * @param tableName The name of the TAB table to be opened.
     * @param mode The file access mode.
     * @param table The table object that this <code>AttributeDataAccess</code> is operating on.
     * @param desc The <code>TableDescriptor</code> for the metadata for this stream.
     */

    public AttributeDataAccess( String path, String tableName, int mode,
        MapInfoTable table, TableDescriptor desc ) throws FileNotFoundException, IOException {
        TabLogger.getLog().debug("Creating new AttributeDataAccess...");

        this.table = table;
        // The .dat file is created before DatFile opens it for the new descriptor.
        dataFile = new File( path, tableName + ".dat" );
        dataFile.createNewFile();
               
        records = new DatFile( dataFile, mode, table, desc );
        indexFile = new File( path, tableName + ".ind" );
        // dataFile already exists at this point, so createNewFile returns false and keeps the
        // DatFile built above. No IndexFile is opened, so index stays null until createIndex.
        createNewFile(desc);
    }

    /**
     * Add a new index to the table.
     * 
     * @param columnMetaData details for the column to be indexed.
     */
    public final void createIndex( ColumnDescriptor columnMetaData )
        throws IOException, TABException {
        // The index file is created lazily: on the first index, or if the file has disappeared.
        // Its header is written before addIndex appends to it.
        if ( index == null || !indexFile.exists() ) {
            indexFile.createNewFile();
            index = new IndexFile( indexFile, table.getMode(), 
            		table, table.getMetaData() );
            index.writeHeader();
        }
        
        index.addIndex(columnMetaData);
        // The column metadata is written back with its new index number, so indexRecord and
        // updateRecord find it.
        table.getMetaData().updateColumn(columnMetaData.getName(), columnMetaData);
    
        // reindex everything
        TableRecord scratch = new TableRecord( table.getMetaData() );
        
        // Rowids run from 1 to getRecordCount inclusive. Only the new column is keyed, so other
        // indexes are left as they were.
        for ( int i = 1; i <= this.getRecordCount(); i++ ) {
            scratch.clear();
            // The key takes its rowid from scratch, so the rowid is set here rather than left to
            // getRecord.
            scratch.setRowId(i);
            this.getRecord( i, scratch );
            index.addAttribute( 
                columnMetaData.getIndex(),
                new IndexKey( scratch.getColumnValue(columnMetaData.getName()), 
                    scratch.getRowId(),
                    columnMetaData,
                    table.getMetaData().getCharSet() )  );
        }
    }

    /**
     * Remove an index from the table.
     * 
     * @param columnMetaData details for the column that no longer is indexed.
     */
    public final void dropIndex( ColumnDescriptor columnMetaData )
        throws IOException, TABException {
        index.dropIndex(columnMetaData);
        TableDescriptor desc = table.getMetaData();
        
        desc.updateColumn(columnMetaData.getName(), columnMetaData);
        
        // The scan stops at the first column that is still indexed. Only when none remain is the
        // index file closed and deleted.
        Iterator fields = desc.getColumnMetaDatas();
        boolean noindexes = true;
        do  {
            ColumnDescriptor m = (ColumnDescriptor)fields.next();
            if ( m.isIndexed() ) noindexes = false;
        } while ( fields.hasNext() && noindexes );    
        
        if ( noindexes ) {
            index.dispose();
            // With index null, flush, writeHeader, copyTo and dispose skip it, and createIndex
            // will rebuild the file.
            index = null;
            indexFile.delete();
        }
    }


    /**
     * Add a new record to the table.
     *
     * @param record The record values.
     */
    public final void addRecord( TableRecord record ) throws IOException {
        if ( records != null ) {
            records.addRecord(record);
            indexRecord( record );
        }
    }

    public void addRecords( List records ) throws IOException {
        if ( this.records != null ) {
            this.records.addRecords(records);
            
            Iterator i = records.iterator();
            while( i.hasNext() ) {
                indexRecord( (TableRecord)i.next() );
            }

        }
    }

    private void indexRecord( TableRecord record ) throws IOException { 
        TableDescriptor desc = record.getMetaData();

        Iterator fields = desc.getColumnMetaDatas();
        while ( fields.hasNext() ) {
            ColumnDescriptor m;
            m = (ColumnDescriptor)fields.next();
            // Index numbers start at 1, so a value of 0 or less means the column is not indexed.
            if ( m.getIndex() > 0  ) {
                index.addAttribute( 
                    m.getIndex(),
                    new IndexKey( record.getColumnValue( m.getName() ), 
                                  record.getRowId(),
                                  m, desc.getCharSet() )  );
            }
        }
    }
            

    /**
     * Update the attribute information for the record specified by <code>rowid</code>.
     *
     * @param rowid The rowid of the record.
     * @param record The new values (metadata, new values).
     */
    public final void updateRecord( int rowid, TableRecord record  )
        throws IOException {
        if ( records != null ) {
        	// The stored values are read before they are overwritten, so the old key can still be
        	// built and removed from each index.
        	TableRecord oldRecord = new TableRecord( record.getMetaData() );
        	records.getRecord  ( rowid, oldRecord );
            records.updateRecord( record );
            
            TableDescriptor desc = record.getMetaData();
            Iterator fields = desc.getColumnMetaDatas();
            while ( fields.hasNext() ) {
                ColumnDescriptor m;
                m = (ColumnDescriptor)fields.next();
                if ( m.getIndex() > 0  ) {
                	IndexKey oldkey = new IndexKey( 
                			oldRecord.getColumnValue(m.getName()), record.getRowId(), 
                			m, desc.getCharSet()
                	);
                	// The old key is removed before the new one is added, so the row appears under
                	// its new value only.
                	index.removeAttribute( m.getIndex(), oldkey );
                    index.addAttribute( 
                        m.getIndex(), 
                        new IndexKey( record.getColumnValue(m.getName()),
                                      rowid, m,
                                      desc.getCharSet() ) );
                }
            }
        }
    }

    /**
     * Update a group of records all at once
     * @param records The records to be updated
     */
    public void updateRecords( List records ) throws IOException {
        for ( int i = 0; i < records.size(); i++ ) {
            TableRecord tr = (TableRecord)records.get(i);
            this.updateRecord( tr.getRowId(), tr );
        }
    }

    /**
     * Flush the buffer to disk.
     */
    public final void flush() throws IOException {
        if ( index != null )
            index.flush();
        records.flush();
    }

    /**
     * Delete the attribute information for the record whose rowid is
     * <code>rowid</code>.
     *
     * @param rowid The rowid of the record.
     * @param oldRecord The values of the record being deleted.
     */
    public final void deleteRecord( int rowid, TableRecord oldRecord )
        throws IOException {
        if ( records != null ) {
        	// The keys to remove come from oldRecord, because the row's data has just been
        	// deleted.
        	TableDescriptor desc = oldRecord.getMetaData();
            Iterator fields = desc.getColumnMetaDatas();
            
            records.deleteRecord(rowid);
            while ( fields.hasNext() ) {
                ColumnDescriptor m;
                m = (ColumnDescriptor)fields.next();
                if ( m.getIndex() > 0  ) {
                    index.removeAttribute( 
                    		m.getIndex(), 
                        new IndexKey( oldRecord.getColumnValue(m.getName()),
                                      oldRecord.getRowId(), m,
                                      desc.getCharSet() ) );
                }
            }
        }
    }

    /**
     * Delete a series of records
     */
    public void deleteRecords( List records ) throws IOException {
        for ( int i = 0; i < records.size(); i++ ) {
            TableRecord tr = (TableRecord)records.get(i);
            this.deleteRecord( tr.getRowId(), tr );
        }
    }
 

    /**
     * Retrieve a record from its <code>rowid</code>.
     *
     * @param rowid The record's <code>rowid</code>.
     * @param record A record to populate with values.
     */
    public final void getRecord( int rowid, TableRecord record )
        throws IOException {
        if ( records != null )
            records.getRecord(rowid, record);
    }

    /**
     * Return an iterator over the records covered by the index.
     *
     * @param keyNames The names of the key to use in this index.
     * @param ranges The attributes to provide the range for the index.
     */
    public final FilteredRecordIterator queryByAttribute( String[] keyNames,
                                                   Attribute[][] ranges )
        throws IOException, TABException {
        	
        List allRecords = new ArrayList( keyNames.length );
        
        TableDescriptor desc;
        try {
            desc = table.getMetaData();
        } catch ( TABException te ) { throw new RuntimeException(te); }

        // ranges is indexed by range first, then by key column, so each row needs keyNames.length
        // entries.
        for ( int i = 0; i < ranges.length; i++ ) {
            for ( int col = 0; col < keyNames.length; col ++ ) {
                ColumnDescriptor cdesc = desc.getColumnMetaData(keyNames[col]);
                if ( cdesc.getIndex() > 0 ) {
                    List ftrs = index.queryByAttribute( 
                        cdesc.getIndex(), 
                        ranges[i][col], cdesc);
                    // removeAll before addAll keeps an id found by several ranges or columns from
                    // being listed twice. The result is the union over all ranges and indexed
                    // columns.
                    allRecords.removeAll(ftrs);
                    allRecords.addAll(ftrs);
                } else {
                    // if we can't use the index just return every thing.
                    return new FilteredRecordIterator(table, keyNames, ranges);
                }
            }
           
        }
        if ( keyNames.length == 0 )
            return new FilteredRecordIterator(table, keyNames, ranges);
        return new FilteredRecordIterator(table, allRecords, keyNames, ranges);
    }

    /**
     * Write the header of this file.
     *
     * @param tableDescriptor tabledescriptor containing the metadata
     */

    public final void writeHeader( TableDescriptor tableDescriptor ) throws IOException {
        if ( records != null ) {
            records.writeHeader();
            records.flush();
        }
        if ( index != null ) {
            index.writeHeader();
            index.flush();
        }
    }

    /** 
     * Copy these files to a new location.
     *
     * @param path The new path to the TAB file to be opened.
     * @param tableName The new name of the TAB table to be opened.
     */
    public final void copyTo( String path, String tableName ) throws IOException {
        if ( index != null )
            index.copyTo( new File( path, tableName + ".ind" ) );
        if ( records != null ) 
            records.copyTo(
                new File( path, tableName + ".dat" ) );
    }

    /** 
     * Return the index file object. 
     *
     * @return the index file object.
     */
    private final IndexFile getIndex() {
        return index;
    }

    /** 
     * Return the reocrd file object. 
     *
     * @return the record file object.
     */
    private final DatFile getRecords() {
        return records;
    }

    /** 
     * Close and dispose of any resoruces in use by this class.
     */
    public final void dispose() throws IOException {
        if ( index != null )
            index.dispose();
        if ( records != null )
            records.dispose();

        index = null;
        records = null;
        indexFile = null;
        dataFile = null;
    }

    /**
     * Delete all of the files associated with the table.
     */
    public final boolean delete() throws IOException {
        // Short-circuit: the data file is deleted only if the index file is absent or was deleted
        // first. renameTo follows the same rule.
        return ( indexFile == null || !indexFile.exists() || indexFile.delete() ) && dataFile.delete();
    }

    /**
     * Create a new set of files for the table.
     */
    public final boolean createNewFile(TableDescriptor td) throws IOException {
        // records is replaced only when a new data file was actually created.
        boolean ret = dataFile.createNewFile();
        if ( ret ) {
        	records = new DatFile(dataFile, table.getMode(), table, td);
        }
        return ret;
    }

    /**
     * Rename the table to a new name.
     *
     * @param path The new path to the TAB file to be opened.
     * @param tableName The new name of the TAB table to be opened.
     */
    public final boolean renameTo( String path, String tableName )
         throws IOException {
        return ( indexFile == null || !indexFile.exists() ||
                 indexFile.renameTo(new File(path, tableName + ".ind")) ) &&
            dataFile.renameTo(new File(path, tableName + ".dat"));
    }

    public final int getRecordCount() {
        return records.getRecordCount();
    }

}
