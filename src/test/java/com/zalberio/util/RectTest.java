/*
 * Checks the integer and double rectangle types: corners are sorted, rectangles grow from an empty
 * start by merging, and intersection and containment include edges. They are read from .MAP
 * offsets relative to an origin and written back as full coordinates. The last test checks the
 * bounds GeometryUtilities gives for arcs and ellipses, including a sweep past 360 degrees.
 */
package com.zalberio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RectTest {

    private static void assertRect(IntRect r, int xmin, int ymin, int xmax, int ymax) {
        assertEquals(xmin + "," + ymin + "," + xmax + "," + ymax,
                     r.xmin + "," + r.ymin + "," + r.xmax + "," + r.ymax);
    }

    @Test
    void cornersInAnyOrderAreSorted() {
        // a line's bounds from its end points, and a rectangle stored as (xmin, ymax, xmax, ymin)
        assertRect(new IntRect(10, 20, 0, 5), 0, 5, 10, 20);
        IntRect r = new IntRect();
        r.set(0, 20, 10, 5);
        assertRect(r, 0, 5, 10, 20);
        // The double corners are rounded to the nearest integer and then sorted: -3.2 to -3, -1.4
        // to -1, 2.6 to 3, and 7.5 up to 8.
        assertRect(new IntRect(new DoubleRect(2.6, -1.4, -3.2, 7.5)), -3, -1, 3, 8);

        // the arc bounds mirrored about the centre stay a proper rectangle
        DoubleRect d = new DoubleRect(1, 2, 3, 4);
        // Mirroring x about 10 gives set(19, 2, 17, 4), and set sorts it back to xmin 17 and xmax
        // 19.
        d.set(10 + (10 - d.xmin), d.ymin, 10 - (d.xmax - 10), d.ymax);
        assertEquals(17.0, d.xmin);
        assertEquals(19.0, d.xmax);
    }

    @Test
    void mergeGrowsFromAnEmptyRectangle() {
        IntRect mbr = new IntRect();
        mbr.initBounds();
        // After initBounds, the first merge takes the merged rectangle as it is.
        mbr.merge(new IntRect(5, 5, 6, 8));
        assertRect(mbr, 5, 5, 6, 8);
        mbr.merge(new IntRect(-2, 7, 0, 9));
        assertRect(mbr, -2, 5, 6, 9);
        // The merged rectangle (-2, 5, 6, 9) has area 8 * 4 = 32 and centre ((-2 + 6) / 2, (5 + 9)
        // / 2) = (2, 7).
        assertEquals(32L, mbr.area());
        assertEquals(2, mbr.center().x);
        assertEquals(7, mbr.center().y);

        DoubleRect bounds = new DoubleRect();
        bounds.initBounds();
        // Merging points (3, -1) and (-2, 4) gives x -2..3 and y -1..4, so both width and height
        // are 5.
        bounds.merge(3, -1);
        bounds.merge(-2, 4);
        assertEquals(5.0, bounds.width());
        assertEquals(5.0, bounds.height());
        assertEquals(-2.0, bounds.xmin);
        assertEquals(-1.0, bounds.ymin);
    }

    @Test
    void intersectionAndContainmentIncludeTheEdges() {
        IntRect box = new IntRect(0, 0, 10, 10);
        // Touching only at the corner (10, 10) counts as intersecting; a gap of one unit does not.
        assertTrue(box.intersects(new IntRect(10, 10, 20, 20)));
        assertTrue(box.intersects(new IntRect(-5, 3, 15, 4)));
        assertFalse(box.intersects(new IntRect(11, 0, 20, 10)));
        assertFalse(box.intersects(new IntRect(0, -5, 10, -1)));

        // inside shares the x edges of box and is still contained.
        IntRect inside = new IntRect(0, 2, 10, 3);
        assertTrue(box.contains(inside));
        assertTrue(inside.within(box));
        assertFalse(inside.contains(box));
        assertFalse(box.within(inside));
        assertFalse(box.contains(new IntRect(5, 5, 11, 6)));
    }

    /** Compressed .MAP coordinates are 16-bit offsets from the block's origin. */
    @Test
    void readsOffsetsFromAnOriginAndWritesFullCoordinates() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(-100);
        out.writeShort(50);
        out.writeShort(200);
        out.writeShort(-30);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        IntRect r = new IntRect();
        // The four shorts are added to the origin (1000, 2000), giving x 900 and 1200 and y 2050
        // and 1970, which sort to 900, 1970, 1200, 2050.
        r.read(in, new IntPoint(1000, 2000));
        assertRect(r, 900, 1970, 1200, 2050);

        bytes.reset();
        // write stores full coordinates, so they are read back without an origin.
        r.write(out);
        IntRect back = new IntRect();
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertRect(back, 900, 1970, 1200, 2050);

        IntPoint p = new IntPoint();
        // The offsets (-3, 4) from the origin (10, 10) give (7, 14).
        p.set((short) -3, (short) 4, new IntPoint(10, 10));
        assertEquals(7, p.x);
        assertEquals(14, p.y);
    }

    /** An arc's bounds hold its end points and the axis extremes it passes. */
    @Test
    void arcBoundsFollowTheSweep() {
        DoublePoint c = new DoublePoint(0, 0);
        // With radii 2 and 1, the ends at 0 and 90 degrees are (2, 0) and (0, 1), and the bounds
        // run from the centre to (2, 1).
        DoubleRect quarter = GeometryUtilities.getBounds(c, 0, 90, 2, 1);
        assertEquals(0.0, quarter.xmin, 1e-12);
        assertEquals(0.0, quarter.ymin, 1e-12);
        assertEquals(2.0, quarter.xmax, 1e-12);
        assertEquals(1.0, quarter.ymax, 1e-12);

        // from 350 to 370 degrees the arc crosses the positive x axis
        DoubleRect wrap = GeometryUtilities.getBounds(c, 350, 370, 2, 1);
        assertEquals(2.0, wrap.xmax, 1e-12);
        assertEquals(-Math.sin(Math.toRadians(10)), wrap.ymin, 1e-12);
        assertEquals(Math.sin(Math.toRadians(10)), wrap.ymax, 1e-12);

        // The ellipse centred at (1, 1) with radii 3 and 2 spans x -2..4 and y -1..3.
        DoubleRect ellipse = GeometryUtilities.getBounds(new DoublePoint(1, 1), 3, 2);
        assertEquals(-2.0, ellipse.xmin);
        assertEquals(3.0, ellipse.ymax);
    }
}
