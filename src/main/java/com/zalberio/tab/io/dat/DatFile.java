/*
 * Reads and writes a fixed-width table file made of a header, a run of equal-sized records, and an
 * end marker byte. It builds its column layout either by parsing an existing header or, for a new
 * file, from a TableDescriptor; either way this gives the header size, the record size and each
 * column's byte offset within a record. getOffset turns a 1-based row id into a file position, and
 * every read, append, update and delete goes through that position on the buffer that FileAccess
 * supplies. A one-row byte cache (recordBuffer, cachedRow) holds the last row read, and any call
 * that writes rows must clear it.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.InvalidRecordException;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.TabCharSet;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TableRecord;
import com.zalberio.tab.io.FileAccess;
import com.zalberio.util.io.MIByteBuffer;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class DatFile extends FileAccess
{
    /**
     * Format version byte; readHeader accepts only 0x03, and writeHeader writes this value back.
     */
    private int version = 0x03;
    
    /**
     * First byte of every record written by writeRecordFields; it marks the row as live.
     */
    private static final byte RECORD_ACTIVE_FLAG = 0x20;
    /**
     * Written to the last byte of the buffer after appends to end the file.
     */
    private static final byte FILE_END_MARKER = 0x1A;
    /**
     * Closes the header after the column descriptors; readHeader throws if this byte is not found
     * there.
     */
    private static final byte HEADER_END_MARKER = 0x0D;
    private static final byte NULL_BYTE = 0x00;
    /**
     * Replaces the first record byte on delete; isDeleted compares against it.
     */
    private static final byte DELETED_FLAG = 0x2A;
    
    private static final byte TYPE_NUMERIC_N = 0x4E;
    
    private static final byte TYPE_CHAR_1 = 0x43;
    private static final byte TYPE_CHAR_2 = 0x43;
    private static final byte TYPE_CHAR_3 = 0x43;
    private static final byte TYPE_CHAR_4 = 0x43;
    private static final byte TYPE_CHAR_5 = 0x43;
    
    private static final byte TYPE_LOGICAL_L = 0x4C;
    
    /**
     * Number of record slots, deleted rows included; it also serves as the last row id handed out,
     * since appends pre-increment it.
     */
    private int recordCount;
    
    /**
     * Bytes before the first record: 32 fixed bytes, 32 per column, and one terminator byte.
     */
    private short headerSize;
    /**
     * Bytes per record, including the leading flag byte.
     */
    private short recordSize;
    
    private ColumnDescriptor[] columns = null;
    /**
     * Start of each column within a record; the first is 1 because byte 0 is the flag.
     */
    private int[] columnOffsets;
        
    /**
     * Copy of the row named by cachedRow, filled by loadRecord; getRecord reads char, decimal and
     * logical values from here.
     */
    private byte[] recordBuffer;
    /**
     * Row id currently held in recordBuffer, or -1 when the cache must be refilled.
     */
    private int cachedRow = -1;

    /**
     * Opens an existing file and builds the column layout from its header at once.
     */
    public DatFile(File file, int accessMode, MapInfoTable table) throws java.io.FileNotFoundException,IOException
    {
        super(file, accessMode, table);
        readHeader();
    }
    
    /**
     * Builds on another DatFile's file access, then rereads the header so this instance's own
     * layout fields are filled.
     */
    public DatFile(DatFile datFile, MapInfoTable table) throws IOException
    {
        super(datFile, table);
        readHeader();
    }
    
    /**
     * Prepares a new, empty file from metadata; this constructor only computes the layout in
     * memory and writes nothing, so the header bytes come from writeHeader.
     */
    public DatFile(File file, int accessMode, MapInfoTable table, TableDescriptor metaData) throws IOException, FileNotFoundException
    {
        super(file, accessMode, table);
        
        this.version  = 0x03;
        this.recordCount = 0;

        // For 3 columns this is 32 + 96 + 1 = 129.
        headerSize  = (short) (32 + (32 * metaData.getColumnCount()) + 1);
        recordSize  = 1; // for the record deleted flag

        // data offsets come after the header
        columnOffsets = new int[metaData.getColumnCount()];
        
        columns = new ColumnDescriptor[metaData.getColumnCount()];
        Iterator metaDataIterator = metaData.getColumnMetaDatas();
        int c = 0;
        int typeWidth = 0;
        ColumnDescriptor previousColumn = null;
        while (metaDataIterator.hasNext())
        {
            columns[c] = (ColumnDescriptor) metaDataIterator.next();
            if (c == 0)
            {
                columnOffsets[0] = 1;
            }
            else
            {
                // typeWidth still holds the previous column's width here, so for an INT followed
                // by a CHAR(10) the offsets are 1 and 5, and recordSize ends at 1 + 4 + 10 = 15.
                columnOffsets[c] = columnOffsets[c - 1] + typeWidth;
            }
            
            // An explicit precision gives the field width directly (its first element); only types
            // without one fall back to the fixed widths of typeToWidth.
            int[] precision = columns[c].getPrecision(); 
            if(precision != null)
                typeWidth = precision[0];
            else
                typeWidth = typeToWidth(columns[c].getType());
            recordSize += typeWidth;
            
            c ++;
        }
    }
    
    /**
     * Maps fixed-size column types to their byte widths; decimal and char have no fixed width, so
     * they fall through to the default and throw like an unknown type.
     */
    private static final byte typeToWidth(int columnType)
    {
        byte typeWidth = 0;
        switch (columnType)
        {
            case ColumnDescriptor.TYPE_SMALLINT:
                typeWidth = 2;
                break;
            case ColumnDescriptor.TYPE_FLOAT:
                typeWidth = 8;
                break;
            case ColumnDescriptor.TYPE_INT:
                typeWidth = 4;
                break;
            case ColumnDescriptor.TYPE_DATE:
                typeWidth = 4;
                break;
            case ColumnDescriptor.TYPE_LOGICAL:
                typeWidth = 1;
                break;
            case ColumnDescriptor.TYPE_DECIMAL:
            case ColumnDescriptor.TYPE_CHAR:
                // Numeric and Char types require precision - if you get here, then
                // the TableDescriptor has an error!
            default:
                throw new TABRuntimeException("An unknown column type (" + columnType + ") or unspecified precision encountered.");
        }
        return typeWidth;
    }
    
    public void getRecord(int recordNumber, TableRecord record) throws IOException
    {
        // isDeleted loads this row into recordBuffer through loadRecord, so it has to run before
        // the loop: the char, decimal and logical cases read that copy using the column offset
        // alone, while the other types read the shared buffer at recordOffset + offset.
        record.setDeleted(isDeleted(recordNumber));
        int recordOffset = getOffset(recordNumber);
        
        for (int c = 0; c < columns.length; c ++)
        {
            ColumnDescriptor descriptor = columns[c];
            int offset = columnOffsets[c];
            
            int type = descriptor.getType();
            
            Attribute a;
            switch (type)
            {   
                case ColumnDescriptor.TYPE_INT:
                    a = new Attribute(getBuffer().getInt(recordOffset + offset));
                    break;
                case ColumnDescriptor.TYPE_SMALLINT:
                    a = new Attribute(getBuffer().getShort(recordOffset + offset));
                    break;
                case ColumnDescriptor.TYPE_CHAR:
                case ColumnDescriptor.TYPE_DECIMAL:
                    String stringValue = null;
                    // Text is decoded with the table's character set when the record carries
                    // metadata with one; otherwise the platform default is used, and an unknown
                    // encoding name becomes an unchecked exception.
                    if((record.getMetaData() != null) && (record.getMetaData().getCharSet() != null))
                    {
                        try
                        {
                            stringValue = new String(recordBuffer, offset, descriptor.getPrecision()[0],
                                    record.getMetaData().getCharSet().getJavaNIOEncoding()).trim();
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                    else
                    {
                        stringValue = new String(recordBuffer, offset, descriptor.getPrecision()[0]).trim();
                    }
                    if (type == ColumnDescriptor.TYPE_CHAR)
                    {
                        a = new Attribute(stringValue);
                    }
                    else
                    {
                        try
                        {
                            // A blank numeric field reads as 0.0; any other text that does not
                            // parse is rethrown with the column name, row number and file name.
                            if(stringValue.length() > 0)
                                a = new Attribute(Double.valueOf(stringValue).doubleValue());
                            else
                                a = new Attribute(0.0);
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new NumberFormatException("Error reading column "+
                                    descriptor.getName()+" from record "+recordNumber+
                                    " in "+getFileName()+".");
                        }
                    }
                    break;

                case ColumnDescriptor.TYPE_FLOAT:
                    a = new Attribute(getBuffer().getDouble(recordOffset + offset));
                    break;

                case ColumnDescriptor.TYPE_LOGICAL:
                    char recordFormattedValue = (char) recordBuffer[offset];
                    // Only 'y', 'Y', 't', 'T' or the byte 0x01 count as true; every other byte,
                    // including the 0x00 that writeRecordFields stores for false, reads as false.
                    boolean booleanValue = (recordFormattedValue == 'y' || recordFormattedValue == 'Y' || recordFormattedValue == 't' || recordFormattedValue == 'T' || recordFormattedValue == 0x01);
                    a = new Attribute(booleanValue);
                    break;
                    
                case ColumnDescriptor.TYPE_DATE:
                    // The date is read with relative gets, so this moves the shared buffer's
                    // position: a 2-byte year, then a 1-byte month, then a 1-byte day.
                    getBuffer().position(recordOffset + offset);
                    
                    short year  = getBuffer().getShort();
                    byte month = getBuffer().get();
                    byte day = getBuffer().get();
                    // writeRecordFields stores a missing date as all zeros, so a zero in any part
                    // reads back as the null date value.
                    if (year == 0x0000 || month == 0x0000 || day == 0x0000)
                    {
                        a = new Attribute(Attribute.DATE_NULL_VALUE);
                    }
                    else
                    {
                        // NOTE: 
                        // java.util.Calendar months go from 0-11
                        Calendar calendar = Calendar.getInstance();
                        calendar.clear();
                        // The stored month is 1-based, so subtracting one gives the 0-based
                        // Calendar month; the clock is set to noon after clear() so the other time
                        // fields are zero.
                        calendar.set(year, month - 1, day, 12, 00, 00);
                        a = new Attribute(calendar.getTime());
                    }
                    break;
                    
                default :
                    throw new TABRuntimeException("Unsupported data type (" + descriptor.getType() + ")");
            }
            try
            {
                // A column the record rejects becomes an unchecked exception, so the failure is
                // not lost.
                record.setColumnValue(descriptor.getName(), a);
            }
            catch(InvalidRecordException irex)
            {
                // This should never occur - the metadata had better be
                // compatible with the record, oughtn't it?
                throw new RuntimeException(irex);
            }
        }
    }
    
    /**
     * Allocates a fresh buffer of exactly one record and fills it; addRecords reuses a single
     * buffer through writeRecordFields instead.
     */
    private ByteBuffer serializeRecord(TableRecord record) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(recordSize);
        writeRecordFields(buffer, record);
        return buffer;
    }
    
    private void writeRecordFields(ByteBuffer buffer, TableRecord record) throws IOException
    {
        // Multi-byte numbers in a record are written little-endian whatever the buffer's previous
        // order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Every serialized record, updates included, starts with the live flag, so updateRecord
        // also clears a deleted mark on that row.
        buffer.put(RECORD_ACTIVE_FLAG);
        
        for (int c = 0; c < columns.length; c ++)
        {
            ColumnDescriptor descriptor = columns[c];
            Attribute a = record.getColumnValue(descriptor.getName());
            
            int type = descriptor.getType();
            
            switch (type)
            {
                case ColumnDescriptor.TYPE_INT:
                    // A missing value is stored as 0 for integer, small integer, numeric and float
                    // columns, so it reads back as zero rather than null.
                    buffer.putInt((a == null) ? 0 : a.getInt());
                    break;
                case ColumnDescriptor.TYPE_SMALLINT:
                    buffer.putShort((a == null) ? 0 : a.getShort());
                    break;
                case ColumnDescriptor.TYPE_CHAR:
                    // Text fields take exactly precision[0] bytes: longer encodings are cut at
                    // that byte count, and shorter ones are filled out with zero bytes.
                    byte[] stringBytes = new byte[descriptor.getPrecision()[0]]; 
                    byte[] bytes = null;
                    TabCharSet charSet = record.getMetaData().getCharSet();
                    // A null value, or a value whose string is null, stores an empty string; the
                    // table character set is used only when the value is non-null.
                    if((a != null) && (charSet != null))
                    {
                        bytes = a.getString().getBytes(charSet.getJavaNIOEncoding());
                    }
                    else
                    {
                        String s;
                        if((a != null) && ((s = a.getString()) != null))
                            bytes = s.getBytes();
                        else
                            bytes = new byte[0];
                    }
                    System.arraycopy(bytes, 0, stringBytes, 0, Math.min(bytes.length, descriptor.getPrecision()[0]));
                    Arrays.fill(stringBytes, Math.min(bytes.length, descriptor.getPrecision()[0]), stringBytes.length, (byte)0);
                    
                    buffer.put(stringBytes);
                    break;

                case ColumnDescriptor.TYPE_DECIMAL:
                    Number value = (a == null) ? new Double(0) : (Number)a.get();
                    
                    int fieldWidth = descriptor.getPrecision()[0];
                    int precision = descriptor.getPrecision()[1];
                    
                    // Rounds to the decimal places in precision[1] before formatting; for 3.14159
                    // with precision 2, d is 100 and round(314.159) / 100 gives 3.14.
                    double d = Math.pow(10.0, precision);
                    value = new Double(Math.round(value.doubleValue() * d) / d);

                    // US locale with grouping off gives a '.' decimal point and no thousands
                    // separators, and fixes the number of fraction digits, so 3.14 at precision 2
                    // formats as "3.14".
                    NumberFormat format = NumberFormat.getNumberInstance(java.util.Locale.US);
                    format.setMinimumFractionDigits(precision);
                    format.setMaximumFractionDigits(precision);
                    format.setGroupingUsed(false);
                    String s = format.format(value);

                    // Text wider than the field becomes all nines with the sign and point kept:
                    // width 5, precision 2 and value 12345.678 format to "12345.68", which is too
                    // long, so the field becomes "99.99", or "-9.99" for a negative value.
                    if (s.length() > fieldWidth)
                    {
                        // Fill a number of character spaces equal to the
                        // field length with 9's if it's too long.

                        char[] overflowdata = new char[fieldWidth];
                        Arrays.fill(overflowdata, '9');
                        if(value.doubleValue() < 0)
                            overflowdata[0] = '-';
                        if(precision>0)
                            overflowdata[(fieldWidth-precision)-1] = '.';
                        s = new String(overflowdata);
                    }

                    // Shorter text is padded with spaces on the left, so "3.14" in a 6-wide field
                    // is stored as "  3.14".
                    while (s.length() < fieldWidth)
                    {
                        s = " " + s;
                    }
                    buffer.put(s.getBytes("ASCII"));
                    break;

                case ColumnDescriptor.TYPE_FLOAT:
                    buffer.putDouble((a == null) ? 0 : a.getDouble());
                    break;

                case ColumnDescriptor.TYPE_LOGICAL:
                    buffer.put((a == null) ? 0x00 : ((a.getBoolean()) ? (byte)0x01 : 0x00));
                    break;
                case ColumnDescriptor.TYPE_DATE:
                    int year = 0;
                    int month = 0;
                    int date = 0;
                    // The deprecated Date getters give years since 1900 and 0-based months, hence
                    // the +1900 and +1; a missing or null date leaves all three parts zero.
                    if (a != null && !a.isNull())
                    {
                        Date dateValue = a.getDate();
                        year = dateValue.getYear() + 1900;
                        month = dateValue.getMonth() + 1;
                        date = dateValue.getDate();
                    }

                    buffer.putShort((short) year);
                    buffer.put((byte) month);
                    buffer.put((byte) date);
                    break;

                default:
                    throw new TABRuntimeException("Unsupported data type (" + descriptor.getType() + ")");
            }
        }
    }
    
    /**
     * Appends one record at the next row id and writes that id back into the record and into its
     * geometry, if any, so the related files can refer to the row by that id.
     */
    public void addRecord(TableRecord record) throws IOException
    {   
        // There is no necessary relation between rowID's and record columns values,
        // but rowId's are used in the .MAP and .ID so that they can be managed separately
        // yet related to a record.
        recordCount++;
        record.setRowId(recordCount);
        if(record.getGeometry() != null)
            record.getGeometry().setRowId(recordCount);
        
        ByteBuffer recordBuffer = serializeRecord(record);
        recordBuffer.position(0);
        // Grows the file before writing; the value at header offset 4 is the record count that
        // readHeader reads back.
        super.expandFile(recordSize, (byte) 0);
        MIByteBuffer mbuf = getBuffer();
        
        // Update the recordCount in the header...
        mbuf.putInt(4, record.getRowId());
        
        mbuf.position(getOffset(record.getRowId()));
        
        // The record goes at the offset for the new row id; the end marker is then written at the
        // buffer's last byte.
        writeBuffer(recordBuffer);
        
        // Write the DatFile end-of-file tag
        mbuf.put(mbuf.limit() - 1, FILE_END_MARKER);
        
        // Commit ALL these changes to disk...
        mbuf.force();
    }

    /**
     * Appends a batch: the file is grown once for the whole list, each record takes the next row
     * id in list order, and the header count and end marker are written once after the loop.
     */
    public void addRecords(List colTabRecords) throws IOException
    {
        super.expandFile(recordSize * colTabRecords.size(), (byte) 0);
        MIByteBuffer mbuf = getBuffer();
        
        ByteBuffer recordBuffer = ByteBuffer.allocate(recordSize);
        for (int c = 0; c < colTabRecords.size(); c ++)
        {
            TableRecord tabRecord = (TableRecord) colTabRecords.get(c);
            recordCount++;
            tabRecord.setRowId(recordCount);
            if(tabRecord.getGeometry() != null)
                tabRecord.getGeometry().setRowId(recordCount);
            
            // The shared buffer is rewound before filling so each record overwrites the previous
            // one from byte 0, and rewound again so writeBuffer copies it from the start.
            recordBuffer.position(0);
            writeRecordFields(recordBuffer, tabRecord);
            recordBuffer.position(0);
            
            mbuf.position(getOffset(tabRecord.getRowId()));
            
            writeBuffer(recordBuffer);
        }
        mbuf.putInt(4, recordCount);
        
        mbuf.put(mbuf.limit() - 1, FILE_END_MARKER);
    }

    /**
     * Overwrites the row at the record's existing row id in place, which should already hold a
     * value from getRecord or an append.
     */
    public void updateRecord(TableRecord colTabRecord) throws IOException
    {
        ByteBuffer recordBuffer = serializeRecord(colTabRecord);
        recordBuffer.position(0);

        getBuffer().position(getOffset(colTabRecord.getRowId()));
        writeBuffer(recordBuffer);
        // Clearing the cache makes the next loadRecord read the rewritten bytes instead of the
        // stale copy.
        cachedRow = -1;
    }

    /**
     * Marks a row deleted by changing only its flag byte; the field data stays in the file and the
     * row keeps its slot.
     */
    public void deleteRecord(int rowId) throws IOException
    {
        MIByteBuffer mbuf = getBuffer();
        mbuf.position(getOffset(rowId));
        mbuf.put(DELETED_FLAG);       
        mbuf.force();
        cachedRow = -1;
    }
    
    /**
     * Row ids are 1-based: with a 129-byte header and 15-byte records, row 3 starts at 129 + 15 *
     * 2 = 159.
     */
    public int getOffset(int rowId)
    {   
        return headerSize + (recordSize * (rowId - 1));
    }
    
    public int getRecordCount()
    {
        return recordCount;
    }
    
    /**
     * Loads the row into the cache, which also sets up recordBuffer for getRecord.
     */
    public boolean isDeleted(int rowId) throws IOException
    {
        loadRecord(rowId);
        return recordBuffer[0] == DELETED_FLAG;
    }
    
    /**
     * Reads a whole row into recordBuffer unless that row is already cached; the buffer is
     * allocated lazily because the metadata constructor does not create it.
     */
    protected void loadRecord(int rowId) throws IOException
    {
        if (recordBuffer == null)
        {
            this.recordBuffer = new byte[recordSize];
        }
        
        if (rowId != cachedRow)
        {
            MIByteBuffer mbuf = getBuffer();
            mbuf.position(getOffset(rowId));
            // A row id past the end of the file gives an EOFException stating how many bytes
            // remain, not a partial record.
            if (mbuf.remaining() < recordSize)
            {
                throw new EOFException((mbuf.remaining() + " bytes remaining, need to read " + recordSize));
            }                
            mbuf.get(recordBuffer);
            cachedRow = rowId;
        }
    }
    
    /**
     * Parses the fixed header: version byte at 0, three skipped bytes, record count at 4, header
     * size at 8, record size at 10, then 32-byte column descriptors from offset 32 and a
     * terminator byte.
     */
    protected void readHeader() throws IOException
    {
        TabLogger.getLog().debug("DATFile.readHeader()...");
        
        MIByteBuffer mbuf = getBuffer();
        mbuf.rewind();
        
        version = mbuf.get();
        
        if (version != 0x03)
        {
            throw new TABRuntimeException("Unsupported dat file version ("+version+") in " + getFileName() + " (position: " + (mbuf.position() - 1) + ").");
        }
        
        // skip over extra version data...
        mbuf.position(mbuf.position() + 3);
        
        recordCount = mbuf.getInt();
        
        headerSize  = mbuf.getShort();
        recordSize = mbuf.getShort();
        
        // The row cache is sized from the header's record size, so the cache is reset whenever the
        // header is reread.
        recordBuffer = new byte[recordSize];
        
        mbuf.position(32);
        
        // Inverts the header size formula: a 129-byte header gives (129 - 33) / 32 = 3 columns.
        int columnCount = (headerSize - 33) / 32;
        columnOffsets = new int[columnCount];
        columns = new ColumnDescriptor[columnCount];
        
        int typeWidth = 0;
        byte[] nameBytes = new byte[11];
        
        TableDescriptor metaData = getMetaData();
        
        for (int c = 0; c < columnCount; c ++)
        {            
            // Each descriptor is 32 bytes: 11 name bytes, 1 type byte, 4 skipped, 1 width byte, 1
            // decimal-count byte, then 14 skipped at the end.
            mbuf.get(nameBytes);
            String name = new String(nameBytes).trim();
            
            int type = MIByteBuffer.unsignByte(mbuf.get());
            
            mbuf.position(mbuf.position() + 4);
            
            int width = MIByteBuffer.unsignByte(mbuf.get());
            
            int decimalWidth = MIByteBuffer.unsignByte(mbuf.get());
            
            if (c == 0)
            {
                columnOffsets[0] = 1;
            }
            else
            {
                columnOffsets[c] = columnOffsets[c - 1] + typeWidth;
            }
            
            // Column descriptors come from the table metadata by index; the name, type and decimal
            // count read here are only logged, and only the width feeds the offsets.
            columns[c] = metaData.getColumnMetaData(c);
            
            mbuf.position(mbuf.position() + 14);
            
            // Kept for the next iteration, where it becomes the gap between this column's offset
            // and the next one.
            typeWidth = width;
            
            TabLogger.getLog().debug("Column: " + name + "  Type: " + type + "  Width: " + width + ", " + decimalWidth + "  Offset: " + columnOffsets[c]);
        }
        
        byte headerEnd = mbuf.get();
        
        if (headerEnd != HEADER_END_MARKER)
        {
            throw new TABRuntimeException("Malformed DAT header");
        }
        
        TabLogger.getLog().debug("Number of records: " + recordCount);
        TabLogger.getLog().debug("Header size:       " + headerSize);
        TabLogger.getLog().debug("Record size:       " + recordSize);
    }

    
    /**
     * Writes the header in the same layout that readHeader parses, from the values held in memory;
     * it grows the file first when the file is still shorter than the header.
     */
    public void writeHeader() throws IOException
    {
        if(getFileSize() < headerSize)
            super.expandFile(headerSize+1, (byte) 0);
        
        MIByteBuffer mbuf = getBuffer();
        mbuf.position(0);
        
        mbuf.put((byte) version);
        
        mbuf.position(mbuf.position() + 3);
        
        mbuf.putInt(recordCount);
        
        mbuf.putShort(headerSize);
        mbuf.putShort(recordSize);
        
        // Zero-fills the rest of the 32-byte fixed header after the 12 bytes written above.
        while (mbuf.position() < 32)
        {
            mbuf.put(NULL_BYTE);
        }
        
        for (int c = 0; c < columns.length; c ++)
        {
            byte[] nameBytes;
            TabCharSet charSet = getMetaData().getCharSet();
            if(charSet != null)
                 nameBytes = columns[c].getName().getBytes(charSet.getJavaNIOEncoding());
            else
                 nameBytes = columns[c].getName().getBytes();
            // Names are cut to 10 bytes and then zero-padded to 11, so the name field always ends
            // with at least one zero byte.
            int pos = 0;
            for (pos = 0; (pos < nameBytes.length) && (pos < 10); pos ++)
            {
                mbuf.put(nameBytes[pos]);
            }
            
            while (pos < 11)
            {
                mbuf.put(NULL_BYTE);
                pos ++;
            }
            
            // The type byte for each column; types not in the switch get a zero byte.
            switch (columns[c].getType())
            {
                case ColumnDescriptor.TYPE_CHAR:
                    mbuf.put(TYPE_CHAR_1);
                    break;
                case ColumnDescriptor.TYPE_DECIMAL:
                    mbuf.put(TYPE_NUMERIC_N);
                    break;
                case ColumnDescriptor.TYPE_INT:
                    mbuf.put(TYPE_CHAR_1);
                    break;
                case ColumnDescriptor.TYPE_SMALLINT:
                    mbuf.put(TYPE_CHAR_1);
                    break;
                case ColumnDescriptor.TYPE_FLOAT:
                    mbuf.put(TYPE_CHAR_1);
                    break;
                case ColumnDescriptor.TYPE_DATE:
                    mbuf.put(TYPE_CHAR_1);
                    break;
                case ColumnDescriptor.TYPE_LOGICAL:
                    mbuf.put(TYPE_LOGICAL_L);
                    break;
                default:
                    mbuf.put((byte) 0);
            }
            
            for (int c2 = 0; c2 < 4; c2 ++)
            {
                mbuf.put(NULL_BYTE);
            }
            
            // The width and decimal-count bytes come from the precision when one is set (a decimal
            // count of 0 if only a width is given); otherwise they come from the fixed type width
            // and 0.
            if(columns[c].getPrecision() != null)
            {
                mbuf.put((byte) columns[c].getPrecision()[0]);
                
                if(columns[c].getPrecision().length > 1)
                    mbuf.put((byte) columns[c].getPrecision()[1]);
                else
                    mbuf.put(NULL_BYTE);
            }
            else
            {
                mbuf.put(typeToWidth(columns[c].getType()));
                mbuf.put(NULL_BYTE);
            }
            
            // Finishes the 32-byte descriptor; the terminator that readHeader checks follows the
            // last column.
            for (int c3 = 0; c3 < 14; c3 ++)
            {
                mbuf.put(NULL_BYTE);
            }
        }
        
        mbuf.put(HEADER_END_MARKER);
    }
}
