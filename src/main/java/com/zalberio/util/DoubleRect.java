package com.zalberio.util;

/**
 * A rectangle in user (map) coordinates. Corners given in any order are sorted, so that
 * xmin <= xmax and ymin <= ymax; initBounds makes an empty rectangle to merge into.
 */
public class DoubleRect
{
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public DoubleRect()
    {
    }

    public DoubleRect(double x1, double y1, double x2, double y2)
    {
        set(x1, y1, x2, y2);
    }

    public DoubleRect(DoubleRect r)
    {
        this(r.xmin, r.ymin, r.xmax, r.ymax);
    }

    public DoubleRect(IntRect r)
    {
        set(r);
    }

    public void set(double x1, double y1, double x2, double y2)
    {
        xmin = Math.min(x1, x2);
        ymin = Math.min(y1, y2);
        xmax = Math.max(x1, x2);
        ymax = Math.max(y1, y2);
    }

    public void set(IntRect r)
    {
        set(r.xmin, r.ymin, r.xmax, r.ymax);
    }

    /**
     * Makes the rectangle empty: merging any point into it gives a rectangle around that point.
     */
    public void initBounds()
    {
        xmin = ymin = Double.MAX_VALUE;
        xmax = ymax = -Double.MAX_VALUE;
    }

    /**
     * Grows this rectangle to cover the point (x, y).
     */
    public void merge(double x, double y)
    {
        xmin = Math.min(xmin, x);
        ymin = Math.min(ymin, y);
        xmax = Math.max(xmax, x);
        ymax = Math.max(ymax, y);
    }

    public double width()
    {
        return xmax - xmin;
    }

    public double height()
    {
        return ymax - ymin;
    }

    public String toString()
    {
        return "[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
