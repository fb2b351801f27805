package com.zalberio.tab.io;

import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TableRecord;

import java.io.IOException;
import java.util.List;

/**
 * One part of a table (.TAB header, .DAT/.IND attributes, .MAP/.ID objects) that a MapInfoTable
 * sends each record operation to. Row ids start at 1.
 */
public interface RecordStore {

    public void addRecord(TableRecord record) throws IOException;

    public void addRecords(List records) throws IOException;

    public void deleteRecord(int rowId, TableRecord record) throws IOException;

    public void deleteRecords(List records) throws IOException;

    public void getRecord(int rowId, TableRecord record) throws IOException;

    public void updateRecord(int rowId, TableRecord record) throws IOException;

    public void updateRecords(List records) throws IOException;

    public void flush() throws IOException;

    public void writeHeader(TableDescriptor descriptor) throws IOException;

    public void copyTo(String directory, String tableName) throws IOException;

    public boolean delete() throws IOException;

    public void dispose() throws IOException;
}
