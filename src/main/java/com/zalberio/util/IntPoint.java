package com.zalberio.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * A point in integer (system) coordinates, such as the coordinates stored in a .MAP file.
 */
public class IntPoint
{
    public int x;
    public int y;

    public IntPoint()
    {
    }

    public IntPoint(int x, int y)
    {
        set(x, y);
    }

    /**
     * Rounds each coordinate to the nearest integer.
     */
    public IntPoint(double x, double y)
    {
        set((int) Math.round(x), (int) Math.round(y));
    }

    public IntPoint(IntPoint p)
    {
        set(p.x, p.y);
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets the point to an offset from an origin, as compressed coordinates are stored.
     */
    public void set(int dx, int dy, IntPoint origin)
    {
        set(origin.x + dx, origin.y + dy);
    }

    /**
     * Reads x and y as two ints.
     */
    public void read(DataInput in) throws IOException
    {
        int px = in.readInt();
        set(px, in.readInt());
    }

    /**
     * Reads x and y as two shorts, offsets from the origin (ox, oy).
     */
    public void read(DataInput in, int ox, int oy) throws IOException
    {
        int dx = in.readShort();
        set(ox + dx, oy + in.readShort());
    }

    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
