/*
 * Holds a mutable map-coordinate point whose public x and y can be copied from another DoublePoint
 * or widened from an IntPoint's integers.
 */
package com.zalberio.util;

/**
 * A point in user (map) coordinates.
 */
public class DoublePoint
{
    public double x;
    public double y;

    public DoublePoint()
    {
    }

    public DoublePoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public DoublePoint(DoublePoint p)
    {
        // Copies the values, so later changes to p leave this point unchanged.
        this(p.x, p.y);
    }

    public DoublePoint(IntPoint p)
    {
        this(p.x, p.y);
    }

    public void set(IntPoint p)
    {
        x = p.x;
        y = p.y;
    }

    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
