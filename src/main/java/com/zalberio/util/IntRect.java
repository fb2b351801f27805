package com.zalberio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rectangle in integer (system) coordinates. Corners given in any order are sorted, so that
 * xmin <= xmax and ymin <= ymax; initBounds makes an empty rectangle to merge into. The edges
 * belong to the rectangle.
 */
public class IntRect
{
    public int xmin;
    public int ymin;
    public int xmax;
    public int ymax;

    public IntRect()
    {
    }

    public IntRect(int x1, int y1, int x2, int y2)
    {
        set(x1, y1, x2, y2);
    }

    /**
     * Rounds each corner to the nearest integer.
     */
    public IntRect(double x1, double y1, double x2, double y2)
    {
        set((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
    }

    public IntRect(IntRect r)
    {
        set(r);
    }

    public IntRect(DoubleRect r)
    {
        this(r.xmin, r.ymin, r.xmax, r.ymax);
    }

    public void set(int x1, int y1, int x2, int y2)
    {
        xmin = x1;
        ymin = y1;
        xmax = x2;
        ymax = y2;
        sort();
    }

    public void set(IntRect r)
    {
        xmin = r.xmin;
        ymin = r.ymin;
        xmax = r.xmax;
        ymax = r.ymax;
    }

    /**
     * The rectangle spanned by two corner points.
     */
    public void set(IntPoint p1, IntPoint p2)
    {
        set(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Swaps the coordinates of an axis whose minimum is above its maximum.
     */
    public void sort()
    {
        int t;
        if (xmin > xmax) {
            t = xmin;
            xmin = xmax;
            xmax = t;
        }
        if (ymin > ymax) {
            t = ymin;
            ymin = ymax;
            ymax = t;
        }
    }

    /**
     * Makes the rectangle empty: merging any rectangle into it gives that rectangle.
     */
    public void initBounds()
    {
        xmin = ymin = Integer.MAX_VALUE;
        xmax = ymax = Integer.MIN_VALUE;
    }

    /**
     * Grows this rectangle to cover r as well.
     */
    public void merge(IntRect r)
    {
        xmin = Math.min(xmin, r.xmin);
        ymin = Math.min(ymin, r.ymin);
        xmax = Math.max(xmax, r.xmax);
        ymax = Math.max(ymax, r.ymax);
    }

    public boolean intersects(IntRect r)
    {
        return xmin <= r.xmax && r.xmin <= xmax && ymin <= r.ymax && r.ymin <= ymax;
    }

    /**
     * True if r lies wholly inside this rectangle.
     */
    public boolean contains(IntRect r)
    {
        return xmin <= r.xmin && r.xmax <= xmax && ymin <= r.ymin && r.ymax <= ymax;
    }

    /**
     * True if this rectangle lies wholly inside r.
     */
    public boolean within(IntRect r)
    {
        return r.contains(this);
    }

    public int width()
    {
        return xmax - xmin;
    }

    public int height()
    {
        return ymax - ymin;
    }

    public long area()
    {
        return (long) width() * height();
    }

    public IntPoint center()
    {
        return new IntPoint((int) (((long) xmin + xmax) / 2), (int) (((long) ymin + ymax) / 2));
    }

    /**
     * Reads xmin, ymin, xmax, ymax as four ints.
     */
    public void read(DataInput in) throws IOException
    {
        int x1 = in.readInt();
        int y1 = in.readInt();
        int x2 = in.readInt();
        set(x1, y1, x2, in.readInt());
    }

    /**
     * Reads the corners as four shorts, offsets from the origin (ox, oy).
     */
    public void read(DataInput in, int ox, int oy) throws IOException
    {
        int x1 = ox + in.readShort();
        int y1 = oy + in.readShort();
        int x2 = ox + in.readShort();
        set(x1, y1, x2, oy + in.readShort());
    }

    public void read(DataInput in, IntPoint origin) throws IOException
    {
        read(in, origin.x, origin.y);
    }

    /**
     * Writes xmin, ymin, xmax, ymax as four ints.
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(xmin);
        out.writeInt(ymin);
        out.writeInt(xmax);
        out.writeInt(ymax);
    }

    public String toString()
    {
        return "[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
