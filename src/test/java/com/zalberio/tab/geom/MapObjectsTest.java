/*
 * Writes every kind of map object (points with a symbol or a font, lines, polylines, regions,
 * arcs, ellipses, rectangles, rounded rectangles, a text object and a record with no object) into
 * a MapInfoTable, then reads each back by its Name column and checks it along with its styles.
 * Tables come from create, records go in through insert on an editable cursor, and readAll maps
 * each name to the geometry read back. Further tests check arc bounds and rectangle search in a
 * projected table, and copying a font point whose size bytes were patched in the .map file. The
 * last test covers rectangle search, deletion, update, bounds and copying over 150 points.
 */
package com.zalberio.tab.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.EditableRecordCursor;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.RecordCursor;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.TabMetaData;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every kind of .MAP object, written through a MapInfoTable and read back with its styles.
 */
class MapObjectsTest {

    /**
     * Tolerance for coordinates compared after a round trip through the table files; it is well
     * below the 0.001 steps the expected values use.
     */
    private static final double EPS = 2e-6;

    /**
     * JUnit gives each test a fresh temporary directory, so the table names used here never meet
     * files left by another test.
     */
    @TempDir
    File dir;

    /**
     * Styles shared by several objects; after reading they are compared with equivalent rather
     * than by identity.
     */
    private static final Pen RED = new Pen(2, Pen.PATTERN_SOLID, Color.red);
    private static final Pen WIDE = new Pen(3.5f, Pen.PATTERN_SOLID, Color.blue);
    private static final Brush FILL = new Brush(Color.yellow, Color.white, false, (short) 5);

    /**
     * The first open passes the metadata and is disposed at once, so the table returned is opened
     * again from the files written then, with one 16-character Name column in long/lat WGS84.
     */
    private MapInfoTable create(String name) throws Exception {
        TabMetaData md = new TabMetaData(CoordSys.longLatWGS84);
        md.addColumn(new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {16}));
        MapInfoTable.open(dir.getPath(), name, MapInfoTable.EXCLUSIVE_READ_WRITE, md).dispose();
        return MapInfoTable.open(dir.getPath(), name, MapInfoTable.EXCLUSIVE_READ_WRITE);
    }

    /**
     * The column value and the geometry must both be set before insertRecord adds the row; a null
     * geometry gives a row with no object, as the "none" record uses.
     */
    private static void insert(EditableRecordCursor c, String name, Geometry2 g) throws Exception {
        c.setColumnValue("Name", new Attribute(name));
        c.setGeometry(g);
        c.insertRecord();
    }

    /**
     * Walks every record and keys its geometry by Name in a sorted map; a record without an object
     * maps to null, and a repeated name would keep only the last geometry.
     */
    private static Map readAll(MapInfoTable t) throws Exception {
        Map byName = new TreeMap();
        RecordCursor r = t.searchAll();
        while (r.hasNext()) {
            r.nextRecord();
            byName.put(r.getColumnValue("Name").getString(), r.getGeometry());
        }
        r.dispose();
        return byName;
    }

    /**
     * Rewinds first, then takes point lists i + 1 times, so the result is the raw coordinate array
     * of list i; i must be below the point list count.
     */
    private static double[] list(PolylineGeometry g, int i) {
        g.rewind();
        double[] pts = null;
        for (int n = 0; n <= i; n++) {
            pts = ((PointListImpl) g.getNextPointList()).m_pts;
        }
        return pts;
    }

    private static void assertPoint(double x, double y, DoublePoint p) {
        assertEquals(x, p.x, EPS);
        assertEquals(y, p.y, EPS);
    }

    @Test
    void everyKindOfObjectIsReadBackWithItsStyles() throws Exception {
        // 700 points, with x rising by 0.001 and y cycling through seven values, so the whole
        // polyline must survive the round trip as one list.
        double[] longLine = new double[2 * 700];
        for (int i = 0; i < 700; i++) {
            longLine[2 * i] = 1 + i * 0.001;
            longLine[2 * i + 1] = 2 + (i % 7) * 0.002;
        }
        // Two point lists of 3 and 2 points, which must come back as separate lists. The outer
        // ring of wideRings repeats its first point at the end and the inner ring does not, and
        // both are compared exactly as written.
        double[][] twoParts = {{0, 0, 0.01, 0.01, 0.02, 0}, {0.05, 0.05, 0.06, 0.07}};
        double[][] wideRings = {{-10, -10, -10, 10, 10, 10, 10, -10, -10, -10},
                                {-1, -1, 1, -1, 1, 1, -1, -1}};
        FontStyle fontPen = new FontStyle('C', 18, FontStyle.BOLD_MASK, FontStyle.HALO_MASK, Color.green, Color.black);

        MapInfoTable t = create("objects");
        EditableRecordCursor c = t.getUpdateableRecordSet();
        insert(c, "symbol", new PointFeature(new DoublePoint(5, 6), new Symbol('#', 14, Color.red)));
        insert(c, "font", new PointFeature(new DoublePoint(0.005, 0.006), new FontName("Arial"), fontPen));
        insert(c, "line", new LineFeature(new DoublePoint(1, 1), new DoublePoint(1.5, 1.25), RED));
        insert(c, "polyline", new PolylineFeature(twoParts, null, WIDE));
        insert(c, "long", new PolylineFeature(new double[][] {longLine}, null, RED));
        insert(c, "region", new PolygonFeature(wideRings, new DoublePoint(5, 5), RED, FILL));
        insert(c, "arc", new ArcGeometry(new DoublePoint(3, 3), 0, 90, 0.5, 0.25, WIDE));
        insert(c, "ellipse", new EllipseGeometry(new DoublePoint(4, 4), 0.5, 0.25, RED, FILL));
        insert(c, "rect", new RectFeature(new DoubleRect(7, 7, 8, 9), WIDE, FILL));
        insert(c, "roundrect", new EllipseFeature(new DoubleRect(7, 1, 8, 2), 0.1, 0.2, RED, FILL));
        // The record with no object still counts among the 12 read back.
        insert(c, "none", null);
        insert(c, "text", new TextGeometry());
        c.dispose();
        t.dispose();

        // Reopened read-only, so every value checked below comes from the files.
        t = MapInfoTable.open(dir.getPath(), "objects", MapInfoTable.READ_ONLY);
        Map g = readAll(t);
        assertEquals(12, g.size());
        assertEquals(null, g.get("none"));
        assertEquals(10, ((Geometry2) g.get("text")).getType());

        PointFeature symbol = (PointFeature) g.get("symbol");
        assertPoint(5, 6, symbol.getPoint());
        assertTrue(symbol.getSymbol().equivalent(new Symbol('#', 14, Color.red)));

        PointFeature font = (PointFeature) g.get("font");
        assertPoint(0.005, 0.006, font.getPoint());
        assertEquals("Arial", font.getFont().getName());
        assertEquals(fontPen, font.getStyles()[0]);

        LineFeature line = (LineFeature) g.get("line");
        assertPoint(1, 1, line.getPoint1());
        assertPoint(1.5, 1.25, line.getPoint2());
        assertTrue(line.getPen().equivalent(RED));

        PolylineFeature polyline = (PolylineFeature) g.get("polyline");
        // The type codes are checked as numbers: 2 for the polyline and 3 for the region.
        assertEquals(2, polyline.getType());
        assertEquals(2, polyline.getPointListCount());
        assertArrayEquals(twoParts[0], list(polyline, 0), EPS);
        assertArrayEquals(twoParts[1], list(polyline, 1), EPS);
        assertTrue(polyline.getPen().equivalent(WIDE));

        assertArrayEquals(longLine, list((PolylineFeature) g.get("long"), 0), EPS);

        PolygonFeature region = (PolygonFeature) g.get("region");
        assertEquals(3, region.getType());
        assertArrayEquals(wideRings[0], list(region, 0), EPS);
        assertArrayEquals(wideRings[1], list(region, 1), EPS);
        assertPoint(5, 5, region.getCentroid());
        assertTrue(region.getBrush().equivalent(FILL));

        ArcGeometry arc = (ArcGeometry) g.get("arc");
        assertPoint(3, 3, arc.getCenter());
        assertEquals(0.5, arc.getRadiusX(), EPS);
        // Only the centre, the x radius and the end angle of the arc are checked.
        assertEquals(90, arc.getEndAngle(), 1e-9);

        EllipseGeometry ellipse = (EllipseGeometry) g.get("ellipse");
        assertPoint(4, 4, ellipse.getCenter());
        assertEquals(0.25, ellipse.getRadiusY(), EPS);
        assertTrue(ellipse.getBrush().equivalent(FILL));

        DoubleRect rect = ((RectFeature) g.get("rect")).getBounds();
        assertArrayEquals(new double[] {7, 7, 8, 9}, new double[] {rect.xmin, rect.ymin, rect.xmax, rect.ymax}, EPS);

        EllipseFeature round = (EllipseFeature) g.get("roundrect");
        assertEquals(0.2, round.getOvalRadiusY(), EPS);
        // The centroid of the rounded rectangle is the middle of its rectangle: ((7 + 8) / 2, (1 +
        // 2) / 2) = (7.5, 1.5).
        assertPoint(7.5, 1.5, round.getCentroid());
        assertTrue(round.getPen().equivalent(RED));
        t.dispose();
    }

    @Test
    void arcBoundsInAProjectedTableAreNotMirrored() throws Exception {
        // The coordinate system comes from a MapBasic clause, and the table is opened with the
        // metadata and used in the same open, without a reopen.
        TabMetaData md = new TabMetaData(CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 104, \"m\", 0"));
        md.addColumn(new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {16}));
        MapInfoTable t = MapInfoTable.open(dir.getPath(), "merc", MapInfoTable.EXCLUSIVE_READ_WRITE, md);
        EditableRecordCursor c = t.getUpdateableRecordSet();
        insert(c, "arc", new ArcGeometry(new DoublePoint(1000, 5000), 0, 90, 100, 50, RED));
        c.dispose();
        // the quadrant of a projected table keeps both axes, so 0..90 degrees is the upper right
        DoubleRect bounds = ((ArcGeometry) readAll(t).get("arc")).getBounds();
        // With radii 100 and 50, the sweep from 0 to 90 degrees spans x 1000..1100 and y
        // 5000..5050 from the centre (1000, 5000).
        assertArrayEquals(new double[] {1000, 5000, 1100, 5050}, new double[] {bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax}, 0.05);
        // The search rectangle starts at x 1050 and y 5010, inside those bounds, so the arc is
        // found.
        assertEquals(Arrays.asList(new String[] {"arc"}),
            names(t.searchWithinRectangle(new DoubleRect(1050, 5010, 1200, 5100), SpatialFilter.INTERSECT)));
        t.dispose();
    }

    @Test
    void fontPointKeepsItsSizeWhenCopiedAndALongFontNameIsCut() throws Exception {
        // 20 characters, but 40 bytes in UTF-8: the name field holds 32
        String name = "\u00dc".repeat(20);
        MapInfoTable t = create("fonts");
        EditableRecordCursor c = t.getUpdateableRecordSet();
        insert(c, "font", new PointFeature(new DoublePoint(1, 2), new FontName(name), new FontStyle('C', 12, Color.black, null)));
        c.dispose();
        t.dispose();
        // the size word follows the 5 header and 10 font style bytes
        File map = new File(dir, "fonts.map");
        t = MapInfoTable.open(dir.getPath(), "fonts", MapInfoTable.READ_ONLY);
        // The offset of the object in the .map file plus 15 lands on the size word, as the comment
        // above explains.
        int at = ((PointFeature) readAll(t).get("font")).getOffset() + 15;
        t.dispose();
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(map, "rw");
        raf.seek(at);
        // Two bytes read little-endian as 0x04E2 = 1250 overwrite the stored size.
        raf.write(new byte[] {(byte) 0xE2, 0x04});
        raf.close();

        t = MapInfoTable.open(dir.getPath(), "fonts", MapInfoTable.EXCLUSIVE_READ_WRITE);
        c = t.getUpdateableRecordSet();
        // The patched point is read back and inserted again under the name "copy", so the copy is
        // built from what was read.
        insert(c, "copy", (PointFeature) readAll(t).get("font"));
        c.dispose();
        PointFeature copy = (PointFeature) readAll(t).get("copy");
        byte[] name32 = name.getBytes();
        // The expected name is the first 32 bytes of the encoded name, decoded again.
        assertEquals(new String(name32, 0, Math.min(32, name32.length)), copy.getFont().getName());
        t.dispose();
        byte[] bytes = java.nio.file.Files.readAllBytes(map.toPath());
        // The two size bytes of the copy, read little-endian, must still give 1250.
        assertEquals(1250, (bytes[copy.getOffset() + 15] & 0xFF) | (bytes[copy.getOffset() + 16] & 0xFF) << 8);
    }

    @Test
    void rectangleSearchUpdateAndDeleteFollowTheTree() throws Exception {
        // 150 points split the geometry blocks and the root into an index tree.
        MapInfoTable t = create("grid");
        EditableRecordCursor c = t.getUpdateableRecordSet();
        // Point i sits at (i % 15, i / 15): a grid 15 wide and 10 high.
        for (int i = 0; i < 150; i++) {
            insert(c, "p" + i, new PointFeature(new DoublePoint(i % 15, i / 15), new Symbol('A', 10, Color.black)));
        }
        c.dispose();

        // The rectangle takes x and y in 1..2, so i = 15y + x gives 16, 17, 31 and 32.
        assertEquals(Arrays.asList(new String[] {"p16", "p17", "p31", "p32"}),
            names(t.searchWithinRectangle(new DoubleRect(0.5, 0.5, 2.5, 2.5), SpatialFilter.INTERSECT)));

        List ids = new ArrayList();
        ids.add(new Integer(17));
        ids.add(new Integer(32));
        // The cursor is cast to an editable one. The test deletes the first record it returns and
        // moves the second, so it relies on row 17 coming before row 32.
        EditableRecordCursor edit = (EditableRecordCursor) t.searchByRowIds(ids);
        edit.nextRecord();
        edit.deleteRecord();
        edit.nextRecord();
        // This moves row 32 (p31) to a polyline from (20, 20) to (21, 21), out of the first
        // rectangle and into the second.
        edit.setGeometry(new PolylineFeature(new double[][] {{20, 20, 21, 21}}, null, RED));
        edit.updateRecord();
        edit.dispose();

        // Row ids start at 1: row 17 is p16 and row 32 is p31.
        assertEquals(Arrays.asList(new String[] {"p17", "p32"}),
            names(t.searchWithinRectangle(new DoubleRect(0.5, 0.5, 2.5, 2.5), SpatialFilter.INTERSECT)));
        assertEquals(Arrays.asList(new String[] {"p31"}),
            names(t.searchWithinRectangle(new DoubleRect(19, 19, 22, 22), SpatialFilter.INTERSECT)));
        // One of the 150 rows is deleted.
        assertEquals(149, readAll(t).size());

        // The bounds cover every live object; a copy keeps the rows and the view set on it.
        DoubleRect bounds = t.getBounds();
        // The grid spans x 0..14 and y 0..9, and the moved polyline reaches (21, 21), so the
        // bounds are 0, 0, 21, 21.
        assertArrayEquals(new double[] {0, 0, 21, 21}, new double[] {bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax}, EPS);
        MapInfoTable copy = t.copyTo(dir.getPath(), "copy");
        // The view bounds are set on the copy before it is disposed, and ymax 4 must be read back
        // after reopening.
        copy.setViewBounds(new DoubleRect(1, 2, 3, 4));
        copy.dispose();
        t.dispose();
        copy = MapInfoTable.open(dir.getPath(), "copy", MapInfoTable.READ_ONLY);
        assertEquals(149, readAll(copy).size());
        assertEquals(4, copy.getViewBounds().ymax, EPS);
        assertEquals(1, copy.getStyleTable().getSymbolCount() - 1);
        copy.dispose();
    }

    /**
     * Names are sorted so that the comparisons do not depend on the order the search returns.
     */
    private static List names(RecordCursor r) throws Exception {
        List names = new ArrayList();
        while (r.hasNext()) {
            r.nextRecord();
            names.add(r.getColumnValue("Name").getString());
        }
        r.dispose();
        java.util.Collections.sort(names);
        return names;
    }
}
