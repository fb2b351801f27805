/*
 * Holds the metadata common to grid resources: cell value range, bounding rectangle, coordinate
 * systems, row and column counts, null-cell color and inflection table. Subclasses fill the
 * protected fields, and the getters only return them.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Color;

/**
 * Represents a general grid resource.
 */
public abstract class AbstractGrid {
    /**
     * These scratch values are static, so a single copy is shared by every grid instance and
     * subclass rather than kept per grid.
     */
    static protected boolean flagValue;
    static protected byte byteValue;
    static protected short shortValue;
    static protected int intValue;
    static protected double doubleValue;
    static protected float floatValue;
    protected double minCellValue;
    protected double maxCellValue;
    protected DoubleRect boundingRect;
    protected CoordSys coordSys;
    protected CoordSys basicCoordSys;
    protected int numberOfRows;
    protected int numberOfColumns;
    protected Color nullColor;
    public InflectionTable m_inflectionTable;

    public AbstractGrid() {
    }
    
    public double getMinCellValue() {
    	return minCellValue;
    }
    
    public double getMaxCellValue() {
    	return maxCellValue;
    }
    
    public DoubleRect getBoundingRect() {
    	return boundingRect;
    }
    
    public CoordSys getCoordSys() {
    	return coordSys;
    }
    
    public CoordSys getBasicCoordSys() {
    	return basicCoordSys;
    }
    
    public int getNumberOfRows() {
    	return numberOfRows;
    }
    
    public int getNumberOfColumns() {
    	return numberOfColumns;
    }
    
    /**
     * A grid with no null color draws its null cells as transparent.
     */
    public boolean isNullTransparent() {
    	return nullColor == null;
    }
    
    public Color getNullColor() {
    	return nullColor;
    }
    
    public InflectionTable getInflectionTable() {
    	return m_inflectionTable;
    }
    
    /**
     * Prints the metadata to standard output; boundingRect must be set beforehand, since its
     * fields are read directly.
     */
    protected void dump() {
        System.out.println("m_minCellValue="+minCellValue);
        System.out.println("m_maxCellValue="+maxCellValue);
        System.out.println("m_boundingRect.xmin="+boundingRect.xmin);
        System.out.println("m_boundingRect.ymin="+boundingRect.ymin);
        System.out.println("m_boundingRect.xmax="+boundingRect.xmax);
        System.out.println("m_boundingRect.ymax="+boundingRect.ymax);
        System.out.println("m_columns="+numberOfColumns);
        System.out.println("m_rows="+numberOfRows);
        System.out.println("m_nullColor="+nullColor);
        System.out.println("m_coordSys="+ CoordSysXMLCreator.getMapInfoString(coordSys));
    }
}
