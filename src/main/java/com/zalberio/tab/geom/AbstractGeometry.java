package com.zalberio.tab.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.io.map.GeometryBlock;
import com.zalberio.tab.io.map.MapFile;
import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * This class is the abstract root class of the geometry class hierachy.
 *
 */
public abstract class AbstractGeometry implements Geometry2 {

    // type codes
    static final short TYPE_0  = 0x0;
    static final short TYPE_1  = 0x1;
    static final short TYPE_2  = 0x2;
    static final short TYPE_3  = 0x3;
    static final short TYPE_4  = 0x4;
    static final short TYPE_5  = 0x5;
    static final short TYPE_6  = 0x6;
    static final short TYPE_7  = 0x7;
    static final short TYPE_8  = 0x8;       
    static final short TYPE_9  = 0x9;
    static final short TYPE_10 = 0xA;
    static final short TYPE_11 = 0xB;
    static final short TYPE_12 = 0xC;
    static final short TYPE_13 = 0xD;
    static final short TYPE_14 = 0xE;
    static final short TYPE_15 = 0xF;
    static final short TYPE_16 = 0x10;
    static final short TYPE_17 = 0x11;
    static final short TYPE_18 = 0x12;
    static final short TYPE_19 = 0x13;
    static final short TYPE_20 = 0x14;
    static final short TYPE_21 = 0x15;
    static final short TYPE_22 = 0x16;      
    static final short TYPE_23 = 0x17;
    static final short TYPE_24 = 0x18;
    static final short TYPE_25 = 0x19;
    static final short TYPE_26 = 0x1A;
    static final short TYPE_27 = 0x1B;
    static final short TYPE_28 = 0x1C;
    static final short TYPE_29 = 0x1D;
    static final short TYPE_30 = 0x1E;
    static final short TYPE_37 = 0x25;
    static final short TYPE_38 = 0x26;
    static final short TYPE_39 = 0x27;
    static final short TYPE_40 = 0x28;
    static final short TYPE_41 = 0x29;
    static final short TYPE_42 = 0x2A;
    static final short TYPE_43 = 0x2B;
    static final short TYPE_44 = 0x2C;
    static final short TYPE_45 = 0x2D;
    static final short TYPE_46 = 0x2E;
    static final short TYPE_47 = 0x2F;
    static final short TYPE_48 = 0x30;
    static final short TYPE_49 = 0x31;
    static final short TYPE_50 = 0x32;
    static final short TYPE_51 = 0x33;
    
    /**
     * Equals the highest listed code, 0x33 = 51; codes 31 to 36 have no constant.
     */
    public static final short NUM_TYPES = TYPE_51;
    
    /**
     * One entry per type code from 0 through NUM_TYPES, 52 entries, indexed by the code itself.
     */
    public static final byte[] GEOMETRY_SIZES = new byte[] {
         0,  10,  14,  21,  14,  22,  27, -94, -90, -85, 26, 42,
        47, -91, -87, -75, -89, -75, -39,  15,  23,  35, 19, 31,
        43,  15,  23,  35,  79,  87,  99, -100, -92, -87, -96, -88,
        -83,  -92,  -88, -83, 22, 26,  57,  13,  17,  55, -91, -87, 
        -75,  -92,  -88, -83
    };

    static final int ROW_ID_MASK = 0x7fffff;
    static final int ROW_ID_SIGN_MASK = 0x80000000;
    /**
     * Bit 30 of the stored row id word marks a deleted record.
     */
    public static final int DELETED_MASK = 0x40000000;
    
    protected static final int HEADER_SIZE = 5; // 1 byte type + 4 byte row id

    private int rowId;
    private boolean deleted = false;        // needs to default to false!
    
    private GeometryBlock geometryBlock = null;
    private MapFile mapFile = null;
    /**
     * Buffer position of this record's type byte, set by read and by write.
     */
    private int offset = 0;
    
    private CoordTransform coordTransform = null;
    private CoordSys       coordSys       = null;


    
    
    protected abstract void readData( MIByteBuffer input, PagedBuffer dataPage );
    
    
    protected abstract void writeData( MIByteBuffer out );
    
    
    public abstract IntRect getInternalBounds();
    
    
    public abstract int getByteSize();
    
    
    protected abstract byte getTypeCode();
    
    protected abstract void setTypeCode( byte typeCode );

    
    public abstract Object clone();


    /**
     * Used by the subclasses to implement a copy constructor
     * @param aGeometry the geometry to copy
     */
    protected AbstractGeometry( AbstractGeometry aGeometry ) {
        // The geometry block, map file and offset are not copied; set them on the copy before it
        // is read or written. The source needs a map file or its own coord system.
        rowId = aGeometry.rowId;
        deleted = aGeometry.deleted;
        coordSys = aGeometry.getCoordSys();
    }
    
    
    protected AbstractGeometry() {}
    
    
    protected static DoublePoint halfExtent( DoubleRect extent ) {
        return new DoublePoint( (extent.xmax - extent.xmin) / 2.0,
                                (extent.ymax - extent.ymin) / 2.0 );
    }


    //
    //      s u p e r c l a s s
    //
    
    
    /**
     * Sets the state of the object using data in the specified
     * byte buffer.
     * @param input the buffer with the data to read
     */
    public final void read( MIByteBuffer input ) {
        // Record the start before consuming anything: a 1-byte type code, then the 4-byte row id
        // word.
        this.offset = input.position();
	setTypeCode( input.get() );
        rowId = input.getInt();
        deleted = ( rowId & DELETED_MASK ) != 0;

        // Keeps bits 0 to 29, e.g. 0x40000007 gives deleted = true and row id 7; bit 31 is dropped
        // too.
        rowId &= 0x3fffffff;             // clear the deleted flag and the top bit
        // The geometry block must be set before read; getAbstractGeometry does this.
        readData( input, geometryBlock.getDataBlock() );
    }


    /**
     * Write the part of a geometry stored in a file.
     * Used mainly by <code>GeometryBlock</code> when
     * writing a geometry block.
     */
    public final void write( MIByteBuffer out ) {
        offset = out.position();
        out.put( getTypeCode() );
        // The deleted flag is ORed back into bit 30; bit 31, cleared on read, is not restored.
        out.putInt( deleted ? rowId | DELETED_MASK : rowId );
        writeData( out );
    }

    
    public void notifyBlockWrite() {
        
    }


    /**
     * Gets the coord system for this geometry, by default the
     * one of the MAP file.
     */
    public CoordSys getCoordSys() {
        // Resolved lazily from the map file, so setMAPFile must come first unless a coord system
        // was copied in.
        if ( coordSys == null ) {
            coordSys = mapFile.getCoordSys();
        }
        return coordSys;
    }

    
    /**
     * Gets the coordinate transform from the MAP file coord system
     * to this geometry's coord system.
     */
    protected CoordTransform getCoordTransform() {
        // Built once, from the map file's system to this geometry's, and cached.
        if ( coordTransform == null ) {
            coordTransform = new CoordTransform( mapFile.getCoordSys(), getCoordSys() );
        }
        return coordTransform;
    }
    
    
    /**
     * Type codes pair a start code (code % 3 == 1) with the next end code (code % 3 == 2), e.g. 10
     * and 11. Callers must pass a code with remainder 1 or 2.
     */
    private static final int toStartCode( int typeCode ) {
        return isStartCode( typeCode ) ? typeCode : typeCode - 1;
    }
    
    
    private static final int toEndCode( int typeCode ) {
        return isEndCode( typeCode ) ? typeCode : typeCode + 1;
    }
    
    
    /**
     * Start codes store coordinates as shorts relative to the block's base point; end codes store
     * absolute ints.
     */
    protected static final boolean isStartCode( int typeCode ) {
        return typeCode % 3 == 1;
    }
    
    
    protected static final boolean isEndCode( int typeCode ) {
        return typeCode % 3 == 2;
    }


    protected GeometryBlock getGeometryBlock() {
        return geometryBlock;
    }


    public void setGeometryBlock( GeometryBlock block ) {
        this.geometryBlock = block;
    }


    protected final MapFile getMapFile() {
        return mapFile;
    }


    public final void setMAPFile( MapFile mapFile ) {
        this.mapFile = mapFile;
    }

    
    /**
     * Retrieves the number of this geometry.
     * @return the row id of this geometry.
     */
    public int getRowId() {
        return rowId;
    }


    /**
     * Check whether this <code>AbstractGeometry</code> is deleted.
     * @return true if the geometry is deleted.
     */
    public boolean isDeleted() {
        return deleted;
    }
    
    
    /** 
     * Mark this <code>AbstractGeometry</code> as deleted.
     */
    public void delete() {
        deleted = true;     // delete the object
    }
    
    
    /**
     * Marks a geometry as not deleted.
     */
    public void unDelete() {
        deleted = false;
    }


    public void setRowId( int rowid ) {
        this.rowId = rowid;
    }

    public int getOffset() {
        return offset;
    }


    /**
     * The default comes from the map file's style table; without a map file the library default is
     * used.
     */
    protected Pen getDefaultPen() {
        if ( mapFile != null ) {
            StyleTable styleTable = mapFile.getStyleTable();
            return styleTable.getPen( styleTable.getDefaultPen() );
        }
        else {
            return Pen.DEFAULT_PEN;
        }
    }


    protected Brush getDefaultBrush() {
        if ( mapFile != null ) {
            StyleTable styleTable = mapFile.getStyleTable();
            return styleTable.getBrush( styleTable.getDefaultBrush() );
        }
        else {
            return Brush.DEFAULT_BRUSH;
        }
    }


    protected Symbol getDefaultSymbol() {
        if ( mapFile != null ) {
            StyleTable styleTable = mapFile.getStyleTable();
            return styleTable.getSymbol( styleTable.getDefaultSymbol() );
        }
        else {
            return Symbol.DEFAULT_SYMBOL;
        }
    }


    protected FontName getDefaultFont() {
        if ( mapFile != null ) {
            StyleTable styleTable = mapFile.getStyleTable();
            return styleTable.getFont( styleTable.getDefaultFont() );
        }
        else {
            return FontName.DEFAULT_FONT;
        }
    }


    protected FontStyle getDefaultFontPen() {
        return FontStyle.DEFAULT_FONT_PEN;
    }


    /**
     * Returns an Geometry subclass depending on type.  This
     * enables us to read all shapes from input file using
     * this single call. Note, however, that any specifics of
     * this class cannot be accessed without casting the returned
     * object.
     * @param mapFile the file which contains the shape data.
     */
    public static final AbstractGeometry getAbstractGeometry(
        MIByteBuffer buffer, MapFile mapFile, GeometryBlock gBlock ) {

        // The type byte only selects the class; the buffer is rewound below so read() consumes the
        // whole record again.
        byte type = buffer.get();
        AbstractGeometry g = null;

        switch ( type ) {

            // null geometry type
            case TYPE_0:
                // The row id is read even when debug logging is off, so the buffer ends past the
                // 5-byte header before null is returned.
                TabLogger.getLog().debug(
                    "Null geometry encountered in index for row id " + buffer.getInt() );
                return null;
            // point type
            case TYPE_1 :
            case TYPE_2 :
            case TYPE_40:
            case TYPE_41:
            case TYPE_43:
            case TYPE_44:
                g = new PointFeature();

                break;
            // line type
            case TYPE_4 :
            case TYPE_5 :

                g = new LineFeature();
                break;
            // polyline type
            case TYPE_7 :
            case TYPE_8 :
            case TYPE_37:
            case TYPE_38:
            case TYPE_49:
            case TYPE_50:

                g = new PolylineFeature();
                break;

            // arc type
            case TYPE_10:
            case TYPE_11:

                g = new ArcGeometry();
                break;

            // ellipse type
            case TYPE_25:
            case TYPE_26:

                g = new EllipseGeometry();
                break;

            // rect type
            case TYPE_19:
            case TYPE_20:

                g = new RectFeature();
                break;

            // round rect type
            case TYPE_22:
            case TYPE_23:

                g = new EllipseFeature();
                break;

            // region type
            case TYPE_13:
            case TYPE_14:
            case TYPE_46:
            case TYPE_47:

                g = new PolygonFeature();
                break;

            // text type!
            case TYPE_16:
            case TYPE_17:

                g = new TextGeometry();
                break;

            // Codes not listed above become OpaqueGeometry unless the map file reports size 0 for
            // them.
            default :
                if ( mapFile.getGeometrySize( type ) == 0 ) {
                    throw new UnsupportedGeometryException( buffer.getName(), buffer.getInt(),
                        type, buffer.position() - 1 );
                }
                else {
                    g = new OpaqueGeometry();
                }
                break;
        }

        // set the Geometry data. Not done in constructors of
        // concrete geometries because we do not have all information
        // available at that time.
        g.setGeometryBlock( gBlock );
        g.setMAPFile( mapFile );

        // read the data from the buffer
        int startPosition = buffer.position() - 1;    // set the position back to start of geometry
        buffer.position( startPosition );

        try{
            g.read( buffer );
            
            // Deleted geometries are returned, not skipped; callers check isDeleted.
            if ( g.isDeleted() ) {
                TabLogger.getLog().debug( "Deleted geometry read and being returned (type: " +
                    type + " class: " + g.getClass().getName() + " row id: " + g.getRowId() +
                    " offset: " + g.getOffset() + ")" );
            }

            return g;
        }
        catch ( RuntimeException e ) {
            // Logs and rethrows the same exception; the row id is 0 if reading failed before the
            // header was read.
            TabLogger.getLog().error( "Error reading record " + g.getRowId() + " from " +
                mapFile.getFileName() + "." +
                "\n   Error: " + e.getClass().getName() +
                "\n   Message: " + e.getMessage() + 
                "\n   Geometry Type: " + type + 
                "\n   Geometry class: " + g.getClass().getName() +
                "\n   Position: " + startPosition);
            throw e;
        }
    }


    /**
     * Chooses the start form only when all four bound edges lie within Short.MAX_VALUE of the
     * block's base point. Example: base x 1000 and xmax 40000 give 39000 > 32767, so the end form
     * is used. A delta of -32768 also forces the end form. The geometry block must be set.
     */
    protected void updateTypeCode() {
        IntRect internalBounds = getInternalBounds();
        IntPoint basePoint = getGeometryBlock().getBasePoint();
        if ( Math.abs( internalBounds.xmin - basePoint.x ) > Short.MAX_VALUE ) {
            setTypeCode( (byte) toEndCode( getTypeCode() ) );
            return;
        }
        if ( Math.abs( internalBounds.ymin - basePoint.y ) > Short.MAX_VALUE ) {
            setTypeCode( (byte) toEndCode( getTypeCode() ) );
            return;
        }
        if ( Math.abs( internalBounds.xmax - basePoint.x ) > Short.MAX_VALUE ) {
            setTypeCode( (byte) toEndCode( getTypeCode() ) );
            return;
        }
        if ( Math.abs( internalBounds.ymax - basePoint.y ) > Short.MAX_VALUE ) {
            setTypeCode( (byte) toEndCode( getTypeCode() ) );
            return;
        }
        setTypeCode( (byte) toStartCode( getTypeCode() ) );
    }
    

    public abstract Style[] getStyles();
    
    
    public abstract int getType();
}
