package com.zalberio.tab.geom;

/**
 * Exception thrown under two different conditions:
 *  1) When a file contains an unsupported geometry type that is not
 *      Opaque geometry, the exception will indicate the file, 
 *      row id, type code, and offset which caused it.
 *  2) When an unknown or invalid type code is returned by a geometry, the exception will
 *      indicate the type code.
 */
public class UnsupportedGeometryException extends RuntimeException {

    private String m_file = null;
    private   int   m_type = 0;
    private   int   m_offset = 0;
    private int m_rowid = 0;


    //
    //  constructor
    //
    UnsupportedGeometryException(String file, int rowid, int type, int offset) {

        // The message lists file, row id, type code and offset, e.g. "a.map (Row ID: 7 Type: 3
        // Offset: 120)".
        super( file + " (Row ID: " + rowid + " Type: " + type + "  Offset: " + offset + ")" );
        m_file = file;
        m_rowid = rowid;
        m_type = type;
        m_offset = offset;
    }


    //
    //  constructor
    //
    UnsupportedGeometryException(int type) {

        // Only the type code is set here; file stays null, row id and offset stay 0, and the
        // exception carries no message.
        m_type = type;
    }


    /**
     * Retrieve the filename where the error occured.
     */
    public String getFile() {
        return m_file;
    }


    /**
     * Retrieve the row id where the error occured.
     */
    public int getRowId() {
        return m_rowid;
    }


    /**
     * Retrieve the invalid type code.
     */
    public int getType() {
        return m_type;
    }


    /**
     * Retrieve the offset value where the error occured.
     */
    public int getOffset() {
        return m_offset;
    }

}
