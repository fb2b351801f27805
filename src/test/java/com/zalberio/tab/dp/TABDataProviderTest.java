/*
 * Exercises a MapInfo TAB data provider against real table files in a temporary directory. The
 * static helpers build table descriptors, anonymous two-attribute features and WGS84 point or
 * vector geometries. The tests create and edit tables through a provider obtained from
 * DataProviderFactory or through TABDataProvider, then read them back and compare names, keys,
 * geometry and renditions. A few tests open the .map file as little-endian bytes and check block
 * headers directly. Feature sets must be disposed before a write to the same table can proceed, as
 * the locking test shows.
 */
package com.zalberio.tab.dp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import EDU.oswego.cs.dl.util.concurrent.TimeoutException;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dataprovider.tab.CompositeTABDataProvider;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dataprovider.tab.TabTables;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.EditableRecordCursor;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.TabMetaData;
import com.zalberio.tab.geom.ArcGeometry;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tables created, edited and destroyed through the composite provider, and read back through the
 * read-write TABDataProvider.
 */
class TABDataProviderTest {

    /**
     * Coordinate system of every point and vector the helpers build, and of most queries.
     */
    private static final CoordSys WGS84 = CoordSys.longLatWGS84;
    /**
     * Columns requested by most queries; read() relies on column 0 being the name used as map key
     * and column 1 being Pop.
     */
    private static final String[] COLUMNS = {"Name", "Pop"};

    /**
     * JUnit supplies a fresh directory per test, so table names such as places can repeat across
     * tests without clashing.
     */
    @TempDir
    File dir;

    /**
     * Builds the descriptor the providers take for a table: its name, plus the Label column as the
     * home of label renditions in MapBasic form; the XML label test switches this to mapxtreme.
     */
    private static TABTableDescHelper table(String name) {
        TABTableDescHelper t = new TABTableDescHelper();
        t.setTableName(name);
        t.setLabelRenditionColumn("Label", RenditionType.mapbasic);
        return t;
    }

    /**
     * Anonymous feature with no primary key, so the provider assigns one on insert. It always
     * reports two attributes, and getRendition builds a new TABRendition on each call, or returns
     * null when no styles are given.
     */
    private static Feature feature(final Geometry g, final Style[] styles, final Rendition label,
            final String name, final int pop) {
        return new Feature() {
            public PrimaryKey getPrimaryKey() {
                return null;
            }

            public Geometry getGeometry() {
                return g;
            }

            public int getAttributeCount() {
                return 2;
            }

            public Attribute getAttribute(int i) {
                // Index 0 yields the name; every other index yields the population.
                return i == 0 ? new Attribute(name) : new Attribute(pop);
            }

            public Rendition getRendition() {
                return styles == null ? null : new TABRendition(styles);
            }

            public Rendition getLabelRendition() {
                return label;
            }

            public MIRaster getRaster() {
                return null;
            }
        };
    }

    private static Geometry point(double x, double y) {
        return new PointGeometryImpl(new DoublePoint(x, y), WGS84);
    }

    /**
     * Each inner array is a flat x,y list for one part. It is cloned, so the geometry keeps its
     * own array and the caller's array stays intact as the expected value for assertArrayEquals.
     * The tests pass type 2 for lines and 3 for regions, and read the same numbers back from
     * getType.
     */
    private static Geometry vector(int type, double[][] lists) {
        PointListImpl[] l = new PointListImpl[lists.length];
        for (int i = 0; i < lists.length; i++) {
            l[i] = new PointListImpl((double[]) lists[i].clone());
        }
        return new VectorGeometryImpl(type, WGS84, l);
    }

    /**
     * Gets a provider for the temp directory and creates a table with Name, Pop and Label columns
     * of types 7, 4 and 7. The caller owns the returned provider and disposes it.
     */
    private UpdateableDataProvider createTable(String name) throws Exception {
        UpdateableDataProvider dp = (UpdateableDataProvider) DataProviderFactory.getDataProvider(dir.getPath());
        dp.createTable(new TableInfoImpl(name, WGS84, new String[] {"Name", "Pop", "Label"},
            new int[] {7, 4, 7}, 3, null, false, null));
        return dp;
    }

    /** The features of a set by name, each as {feature's key, geometry, rendition, label}. */
    private static Map read(FeatureSet fs) throws Exception {
        // A TreeMap sorts entries by name, so assertions can compare fixed ordered lists; a
        // repeated name would overwrite the earlier entry. Index 4 of each entry holds the Pop
        // attribute.
        Map byName = new TreeMap();
        // The set is exhausted when getNextFeature returns null.
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
            byName.put(f.getAttribute(0).getString(), new Object[] {
                f.getPrimaryKey(), f.getGeometry(), f.getRendition(), f.getLabelRendition(), f.getAttribute(1)});
        }
        // Disposing the set releases it; the locking test shows that an undisposed set blocks
        // writes to its table.
        fs.dispose();
        return byName;
    }

    /**
     * Returns the raw coordinates of part number list, counting from 0, by stepping list+1 times
     * through the point lists. Example: list 1 on the two-part line yields {3, 3, 4, 4}.
     */
    private static double[] points(Geometry g, int list) throws Exception {
        VectorGeometry v = (VectorGeometry) g;
        // Rewinding first lets the same geometry be read repeatedly, as the region check does for
        // parts 0 and 1.
        v.rewind();
        PointListImpl l = null;
        for (int i = 0; i <= list; i++) {
            l = (PointListImpl) v.getNextPointList();
        }
        return l.m_pts;
    }

    @Test
    void tableIsCreatedFilledEditedReadBackAndDestroyed() throws Exception {
        Symbol symbol = new Symbol('#', 14, Color.red);
        FontStyle fontPen = new FontStyle('Z', 20, FontStyle.ITALIC_MASK, 0, Color.blue, Color.white);
        Pen pen = new Pen(2, Pen.PATTERN_SOLID, Color.green);
        Brush brush = new Brush(Color.yellow, Color.black, false, (short) 3);
        // The line has two parts, the first with three vertices and the second with two.
        double[][] line = {{0, 0, 1, 1, 2, 0}, {3, 3, 4, 4}};
        // The outer ring is the closed square (10,10)…(12,12) with five points; the second ring is
        // a closed triangle of four points inside it.
        double[][] rings = {{10, 10, 10, 12, 12, 12, 12, 10, 10, 10}, {10.5, 10.5, 11, 10.5, 11, 11, 10.5, 10.5}};
        Rendition label = new TABRendition(new Style[] {fontPen, new FontName("Arial")});

        UpdateableDataProvider dp = createTable("places");
        assertTrue(dp instanceof CompositeTABDataProvider);
        TABTableDescHelper t = table("places");
        // The symbol feature also carries the label rendition, which is later read back from the
        // Label column.
        PrimaryKey symbolKey = dp.addFeature(t, feature(point(1, 2), new Style[] {symbol}, label, "symbol", 10));
        PrimaryKey fontKey = dp.addFeature(t, feature(point(3, 4), new Style[] {fontPen, new FontName("Arial")}, null, "font", 20));
        dp.addFeature(t, feature(vector(2, line), new Style[] {pen}, null, "line", 30), true);
        PrimaryKey regionKey = dp.addFeature(t, feature(vector(3, rings), new Style[] {pen, brush}, null, "region", 40));
        // A row with no geometry and no styles; it is deleted below, so "gone" must not appear in
        // the read-back.
        PrimaryKey goneKey = dp.addFeature(t, feature(null, null, null, "gone", 50));
        // Keys follow insertion order from 1, so the second added row, font, has key 2.
        assertEquals(2, fontKey.getAttribute(0).getInt());
        // The update replaces row 2's geometry, name and population, so it reads back as "moved"
        // with Pop 21 at x 5.
        dp.updateFeature(t, fontKey, feature(point(5, 6), new Style[] {fontPen, new FontName("Arial")}, null, "moved", 21));
        dp.deleteFeature(t, goneKey);

        // A second provider on the same directory sees the rows written through the composite
        // provider while that provider is still open.
        TABDataProvider rw = new TABDataProvider(dir.getPath());
        Map all = read(rw.queryAll(t, COLUMNS, WGS84, QueryParams.ALL_PARAMS));
        // "font" is gone, replaced by its update "moved", and "gone" was deleted; the remaining
        // names are in TreeMap order.
        assertEquals(new ArrayList(List.of("line", "moved", "region", "symbol")), new ArrayList(all.keySet()));

        Object[] f = (Object[]) all.get("symbol");
        assertEquals(symbolKey.getAttribute(0), ((PrimaryKey) f[0]).getAttribute(0));
        DoublePoint p = ((PointGeometry) f[1]).getPoint(new DoublePoint());
        assertEquals(1, p.x, 1e-6);
        assertEquals(2, p.y, 1e-6);
        assertTrue(((TABRendition) f[2]).getSymbol().equivalent(symbol));
        // The label rendition comes back with the font family from FontName and the italic style
        // from ITALIC_MASK.
        assertEquals("Arial", ((Rendition) f[3]).getString(Rendition.FONT_FAMILY));
        assertEquals(Rendition.FontStyle.ITALIC, ((Rendition) f[3]).getValue(Rendition.FONT_STYLE));

        f = (Object[]) all.get("moved");
        assertEquals(21, ((Attribute) f[4]).getInt());
        assertEquals(5, ((PointGeometry) f[1]).getPoint(new DoublePoint()).x, 1e-6);
        assertEquals(fontPen, ((TABRendition) f[2]).getFontPen());

        f = (Object[]) all.get("line");
        assertEquals(2, ((Geometry) f[1]).getType());
        // The line's second part keeps its exact coordinates.
        assertArrayEquals(line[1], points((Geometry) f[1], 1), 1e-6);
        assertTrue(((TABRendition) f[2]).getPen().equivalent(pen));

        f = (Object[]) all.get("region");
        assertEquals(3, ((Geometry) f[1]).getType());
        assertArrayEquals(rings[0], points((Geometry) f[1], 0), 1e-6);
        assertArrayEquals(rings[1], points((Geometry) f[1], 1), 1e-6);
        assertTrue(((TABRendition) f[2]).getBrush().equivalent(brush));

        // The rectangle (9,9)–(13,13) covers only the region's square 10..12. The points (1,2) and
        // (5,6) and the line spanning 0..4 all fall outside it.
        assertEquals(List.of("region"), new ArrayList(
            read(rw.queryInRect(t, COLUMNS, WGS84, new DoubleRect(9, 9, 13, 13), QueryParams.ALL_PARAMS)).keySet()));
        assertEquals(List.of("region"), new ArrayList(
            read(rw.queryByPrimaryKey(t, COLUMNS, WGS84, new PrimaryKey[] {regionKey}, QueryParams.ALL_PARAMS)).keySet()));
        // Only the line row has Pop 30.
        assertEquals(List.of("line"), new ArrayList(
            read(rw.queryByAttribute(t, COLUMNS, WGS84, new Attribute(30), "Pop", QueryParams.ALL_PARAMS)).keySet()));

        // The table reports MapInfo_ID as a fourth column at index 3 after Name, Pop and Label,
        // and uses it as the primary key. Name and Pop keep their types 7 and 4.
        TableInfo info = rw.getTableInfo(t);
        assertEquals("MapInfo_ID", info.getColumnName(3));
        assertArrayEquals(new int[] {3}, info.getPrimaryKeyInfo());
        assertEquals(7, info.getColumnType(0));
        assertEquals(4, info.getColumnType(1));

        // A feature set in another coordinate system reports the table's bounds in that system.
        CoordSys mercator = CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 104, \"m\", 0");
        // The table's WGS84 bounds are projected here so they can be compared with the bounds the
        // projected feature set reports, within 1 unit.
        DoubleRect bounds = new DoubleRect(info.getBounds());
        new CoordTransform(WGS84, mercator).forward(bounds);
        FeatureSet projected = rw.queryAll(t, COLUMNS, mercator, QueryParams.ALL_PARAMS);
        assertEquals(bounds.xmax, projected.getTableInfo().getBounds().xmax, 1);
        projected.dispose();

        // Destroying the table removes its .map and .dat files.
        dp.destroyTable(t);
        assertFalse(new File(dir, "places.map").exists());
        assertFalse(new File(dir, "places.dat").exists());
        // The destroyed table's name can be used again at once.
        createTable("places").addFeature(t, feature(point(0, 0), null, null, "again", 1));
        assertEquals(List.of("again"), new ArrayList(read(rw.queryAll(t, COLUMNS, WGS84, QueryParams.ALL_PARAMS)).keySet()));
        dp.dispose();
    }

    @Test
    void providerQueriesSelectByPlaceAndValue() throws Exception {
        UpdateableDataProvider dp = createTable("grid");
        TABTableDescHelper t = table("grid");
        // Points p0..p7 lie at (i, i) with Pop i*10 and keys 1..8, so the square that follows gets
        // key 9.
        for (int i = 0; i < 8; i++) {
            dp.addFeature(t, feature(point(i, i), null, null, "p" + i, i * 10));
        }
        dp.addFeature(t, feature(vector(3, new double[][] {{20, 20, 20, 22, 22, 22, 22, 20, 20, 20}}), null, null, "square", 10));
        TABDataProvider rw = new TABDataProvider(dir.getPath());
        QueryParams partial = new QueryParams(true, true, true, true, true, true, SearchType.partial);
        // The triangle (3.5,3.5), (6,3.5), (3.5,6) has the hypotenuse x+y = 9.5. Point (4,4), with
        // a sum of 8, lies inside; point (5,5), with a sum of 10, lies only inside the triangle's
        // bounding box.
        Geometry triangle = vector(3, new double[][] {{3.5, 3.5, 6, 3.5, 3.5, 6, 3.5, 3.5}});

        // A 200 km radius around (2,2) reaches p1 and p3, about 157 km away (√2 degrees), but not
        // p0 or p4, about 314 km away.
        assertEquals(List.of("p1", "p2", "p3"), new ArrayList(read(rw.queryInRadius(t, COLUMNS, WGS84,
            new DoublePoint(2, 2), 200, LinearUnit.kilometer, partial)).keySet()));
        // (5, 5) lies in the triangle's bounds but outside the triangle.
        assertEquals(List.of("p4"), new ArrayList(read(rw.queryInRegion(t, COLUMNS, WGS84, triangle, partial)).keySet()));
        assertEquals(List.of("square"), new ArrayList(read(rw.queryAtPoint(t, COLUMNS, WGS84,
            new DoublePoint(21, 21), null, QueryParams.ALL_PARAMS)).keySet()));
        // The list is mutable so the test can check afterwards that the query leaves the caller's
        // column names unchanged.
        List names = new ArrayList(List.of("Pop", "MapInfo_ID"));
        // Each tuple pairs a Pop with a MapInfo_ID. (10, 2) matches p1, the second row with Pop
        // 10, and (10, 9) matches the square, the ninth row.
        List values = List.of(new AttTuple(new Attribute[] {new Attribute(10), new Attribute(2)}),
            new AttTuple(new Attribute[] {new Attribute(10), new Attribute(9)}));
        assertEquals(List.of("p1", "square"), new ArrayList(read(rw.queryByAttributes(t, WGS84,
            List.of("Name", "Pop"), names, null, values, QueryParams.ALL_PARAMS)).keySet()));
        assertEquals(List.of("Pop", "MapInfo_ID"), names);
        // a key keeps its row only with the values of its own tuple
        List crossed = List.of(new AttTuple(new Attribute[] {new Attribute(10), new Attribute(3)}),
            new AttTuple(new Attribute[] {new Attribute(20), new Attribute(2)}));
        assertEquals(0, read(rw.queryByAttributes(t, WGS84, List.of("Name", "Pop"), names, null, crossed, QueryParams.ALL_PARAMS)).size());
        // The square 0..5 contains p0 through p5, and the Pop 10 filter keeps only p1.
        assertEquals(List.of("p1"), new ArrayList(read(rw.queryInRegion(t, COLUMNS, WGS84,
            vector(3, new double[][] {{0, 0, 0, 5, 5, 5, 0, 0}}), List.of("Pop"), null,
            List.of(new AttTuple(new Attribute[] {new Attribute(10)})), partial)).keySet()));
        // MapInfo_ID can be searched like any column; key 4 is p3, the fourth row added.
        assertEquals(List.of("p3"), new ArrayList(read(rw.queryByAttribute(t, COLUMNS, WGS84,
            new Attribute(4), "MapInfo_ID", QueryParams.ALL_PARAMS)).keySet()));

        // The feature set's rendition holds the table's most used styles.
        Pen thin = new Pen(1, Pen.PATTERN_SOLID, Color.gray);
        // One line uses a red pen, and the three lines added below use copies of the thin pen. The
        // thin pen is therefore the most used and should become the set's pen.
        dp.addFeature(t, feature(vector(2, new double[][] {{30, 30, 31, 31}}), new Style[] {new Pen(3, Pen.PATTERN_SOLID, Color.red)}, null, "red", 0));
        for (int i = 0; i < 3; i++) {
            dp.addFeature(t, feature(vector(2, new double[][] {{30, 30, 32, 32}}), new Style[] {new Pen(thin)}, null, "gray" + i, 0));
        }
        FeatureSet fs = rw.queryAll(t, COLUMNS, WGS84, QueryParams.ALL_PARAMS);
        assertTrue(((TABRendition) fs.getRendition()).getPen().equivalent(thin));
        fs.dispose();

        ColumnStatistics stats = rw.queryForColumnStatistics(t, "Pop", QueryParams.ALL_PARAMS);
        // The table has 13 rows: 8 points, the square, the red line and the 3 gray lines. The
        // highest Pop is p7's 70.
        assertEquals(13, stats.getCount());
        assertEquals(70, stats.getMaximum().getInt());
        dp.dispose();
    }

    @Test
    void regionHoleIsCountedInItsFirstSectionHeader() throws Exception {
        TABDataProvider rw = new TABDataProvider(dir.getPath());
        // TABDataProvider is used directly here to create and edit the table, without the factory.
        rw.createTable(new TableInfoImpl("holed", WGS84, new String[] {"Name", "Pop", "Label"},
            new int[] {7, 4, 7}, 3, null, false, null));
        TABTableDescHelper t = table("holed");
        // The outer square is 0..4 and the closed ring 1..3 inside it is the hole.
        rw.addFeature(t, feature(vector(3, new double[][] {{0, 0, 0, 4, 4, 4, 4, 0, 0, 0}, {1, 1, 3, 1, 3, 3, 1, 3, 1, 1}}),
            null, null, "square", 1));
        // The first coordinate block (type 3) starts with the first section header: vertices, holes.
        ByteBuffer map = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "holed.map").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file is read in 512-byte blocks. The scan starts after the first block and looks for
        // the first block whose leading short is 3; if none exists, getShort throws once past the
        // end.
        int block = 512;
        while (map.getShort(block) != 3) {
            block += 512;
        }
        // Offset 8 holds the outer ring's five vertices, and offset 10 holds one hole.
        assertEquals(5, map.getShort(block + 8));
        assertEquals(1, map.getShort(block + 10));
        // (2,2) lies in the hole and so hits nothing. (0.5,0.5) lies in the solid part of the
        // region and hits it.
        assertEquals(0, read(rw.queryAtPoint(t, COLUMNS, WGS84, new DoublePoint(2, 2), null, QueryParams.ALL_PARAMS)).size());
        assertEquals(1, read(rw.queryAtPoint(t, COLUMNS, WGS84, new DoublePoint(0.5, 0.5), null, QueryParams.ALL_PARAMS)).size());
        rw.dispose();
    }

    @Test
    void arcIsMirroredOnlyOnTheAxesThatItsTableReverses() throws Exception {
        // The angles are those of the .MAP's integer space, whose x axis long/lat tables reverse.
        CoordSys[] systems = {WGS84, CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 104, \"m\", 0")};
        for (int i = 0; i < 2; i++) {
            // Each pass writes one arc through the low-level MapInfoTable API, once for a long/lat
            // table and once for a projected one.
            TabMetaData md = new TabMetaData(systems[i]);
            md.addColumn(new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10}));
            MapInfoTable t = MapInfoTable.open(dir.getPath(), "arc" + i, MapInfoTable.EXCLUSIVE_READ_WRITE, md);
            EditableRecordCursor c = t.getUpdateableRecordSet();
            c.setGeometry(new ArcGeometry(new DoublePoint(10, 50), 0, 90, 1, 0.5, new Pen(1, Pen.PATTERN_SOLID, Color.red)));
            c.insertRecord();
            // The cursor is disposed before its table so the insert is complete before the
            // provider reads the file.
            c.dispose();
            t.dispose();
            TABTableDescHelper h = new TABTableDescHelper();
            h.setTableName("arc" + i);
            FeatureSet fs = new TABDataProvider(dir.getPath()).queryAll(h, new String[] {"Name"}, systems[i], QueryParams.ALL_PARAMS);
            double[] first = points(fs.getNextFeature().getGeometry(), 0);
            fs.dispose();
            // The arc's first point lies one unit from the centre's x of 10. It lands on 9 for the
            // long/lat table, whose x axis is reversed, and on 11 for the projected table. It
            // stays at the centre's y of 50.
            assertEquals(i == 0 ? 9 : 11, first[0], 0.05);
            assertEquals(50, first[1], 0.05);
        }
    }

    @Test
    void splitGeometryBlocksAreListedWithinTheTableBounds() throws Exception {
        UpdateableDataProvider dp = createTable("far");
        TABTableDescHelper t = table("far");
        // Points far from the origin overflow the first geometry block, which splits.
        for (int i = 0; i < 60; i++) {
            // Sixty closely spaced points around (100, 50) fill the first geometry block until it
            // splits.
            dp.addFeature(t, feature(point(100 + i * 0.001, 50 + i * 0.001), null, null, "p" + i, i));
        }
        dp.dispose();
        // The root index block (type 1) holds an entry per child block: xmin, ymin, xmax, ymax,
        // offset. The table's bounds are at 272.
        ByteBuffer map = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "far.map").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The header int at 304 gives the root index block's offset, and the ints at 272..284 hold
        // the table's integer bounds xmin, ymin, xmax, ymax.
        int root = map.getInt(304);
        assertEquals(1, map.getShort(root));
        // The entry count is the short at root+2, and 20-byte entries start at root+4. Each
        // entry's xmin and ymin at e and e+4 must be no less than the table's, and its xmax and
        // ymax at e+8 and e+12 no greater.
        for (int e = root + 4; e < root + 4 + 20 * map.getShort(root + 2); e += 20) {
            assertTrue(map.getInt(272) <= map.getInt(e) && map.getInt(e + 8) <= map.getInt(280));
            assertTrue(map.getInt(276) <= map.getInt(e + 4) && map.getInt(e + 12) <= map.getInt(284));
        }
    }

    @Test
    void rasterTableIsHandedToTheReadOnlyProvider() throws Exception {
        // A 4×4 image and a raster .tab with three control points make a table with no vector
        // data.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB),
            "png", new File(dir, "photo.png"));
        java.nio.file.Files.write(new File(dir, "photo.tab").toPath(), List.of("!table", "!version 300",
            "!charset WindowsLatin1", "", "Definition Table", "  File \"photo.png\"", "  Type \"RASTER\"",
            "  (10,20) (0,0) Label \"Pt 1\",", "  (14,20) (4,0) Label \"Pt 2\",", "  (14,16) (4,4) Label \"Pt 3\"",
            "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
        // Null columns are passed; the single feature must carry the raster.
        FeatureSet fs = new TABDataProvider(dir.getPath()).queryAll(table("photo"), null, WGS84, QueryParams.ALL_PARAMS);
        assertTrue(fs.getNextFeature().getRaster() != null);
        fs.dispose();
    }

    @Test
    void writeWaitsForOpenReadsAndThenTimesOut() throws Exception {
        UpdateableDataProvider dp = createTable("locked");
        TABTableDescHelper t = table("locked");
        dp.addFeature(t, feature(point(1, 1), null, null, "first", 1));

        DataProvider reader = DataProviderFactory.getDataProvider(dir.getPath());
        // An open, undisposed feature set from the reader keeps the table busy.
        FeatureSet open = reader.queryAll(t, COLUMNS, WGS84, QueryParams.ALL_PARAMS);
        final UpdateableDataProvider writer = (UpdateableDataProvider) DataProviderFactory.getDataProvider(dir.getPath());
        final Feature second = feature(point(2, 2), null, null, "second", 2);
        // The writer's insert fails with a TimeoutException instead of blocking forever while the
        // reader's set stays open.
        TimeoutException e = assertThrows(TimeoutException.class, () -> writer.addFeature(t, second));
        assertEquals("File cannot be modified while there are active readers", e.getMessage());

        // Once the set is disposed, the same insert succeeds, and a fresh query sees both rows.
        open.dispose();
        writer.addFeature(t, second);
        assertEquals(2, read(reader.queryAll(t, COLUMNS, WGS84, QueryParams.ALL_PARAMS)).size());
        reader.dispose();
        writer.dispose();
        dp.dispose();
    }

    @Test
    void attributeSearchesMatchDatesByDayAndTakeKeyOnlyOrNoSearchColumns() throws Exception {
        TabTables.places(dir);
        TABTableDescHelper t = table("places");
        TABDataProvider rw = new TABDataProvider(dir.getPath());
        String[] cols = {"Name"};
        // clear() zeroes the time fields, so the date is 14 March 1850 at midnight; Calendar
        // months count from 0. The search matches rows founded on that day.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1850, 2, 14);
        assertEquals(List.of("alpha", "park"), new ArrayList(read(rw.queryByAttribute(t, cols, WGS84,
            new Attribute(day.getTime()), "Founded", QueryParams.ALL_PARAMS)).keySet()));
        // When the only search column is MapInfo_ID, keys 2 and 4 are matched directly.
        List keys = List.of(new AttTuple(new Attribute[] {new Attribute(2)}), new AttTuple(new Attribute[] {new Attribute(4)}));
        assertEquals(List.of("beta", "park"), new ArrayList(read(rw.queryByAttributes(t, WGS84, List.of(cols),
            new ArrayList(List.of("MapInfo_ID")), null, keys, QueryParams.ALL_PARAMS)).keySet()));
        // An empty search-column list with one empty tuple leaves the region alone to decide the
        // matches.
        assertEquals(List.of("alpha", "beta"), new ArrayList(read(rw.queryInRegion(t, cols, WGS84,
            vector(3, new double[][] {{9, 49, 12, 49, 12, 52, 9, 52, 9, 49}}), new ArrayList(), null,
            List.of(new AttTuple(new Attribute[0])), QueryParams.ALL_PARAMS)).keySet()));
    }

    @Test
    void xmlLabelRenditionColumnHoldsTheLabelRendition() throws Exception {
        TabMetaData md = new TabMetaData(WGS84);
        md.addColumn(new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10}));
        md.addColumn(new ColumnMetaData("Pop", ColumnDescriptor.TYPE_INT, null));
        md.addColumn(new ColumnMetaData("Label", ColumnDescriptor.TYPE_CHAR, new int[] {254}));
        // The table is created with a 254-character Label column wide enough for XML, then closed
        // at once so the provider can open it.
        MapInfoTable.open(dir.getPath(), "xml", MapInfoTable.EXCLUSIVE_READ_WRITE, md).dispose();
        TABTableDescHelper t = table("xml");
        t.setLabelRenditionColumn("Label", RenditionType.mapxtreme);
        // a label's font pen has no character
        Rendition label = new TABRendition(new Style[] {new FontName("Arial"), new FontStyle((char) 0, 10, Color.blue, null)});
        UpdateableDataProvider dp = (UpdateableDataProvider) DataProviderFactory.getDataProvider(dir.getPath());
        dp.addFeature(t, feature(point(1, 2), new Style[] {new Pen(2, Pen.PATTERN_SOLID, Color.green)}, label, "x", 1));
        FeatureSet fs = dp.queryAll(t, new String[] {"Label"}, WGS84, QueryParams.ALL_PARAMS);
        String xml = fs.getNextFeature().getAttribute(0).getString();
        fs.dispose();
        dp.dispose();
        assertTrue(xml.contains("Name=\"font-family\" Value=\"Arial\""), xml);
        // The feature's own green pen must not leak into the label XML as a stroke.
        assertFalse(xml.contains("stroke"), xml);
    }

    @Test
    void mapbasicLabelOfAGenericRenditionHoldsRgbColours() throws Exception {
        UpdateableDataProvider dp = createTable("labels");
        String font = "FONT(\"Arial\",0,10,16711680,65280)";
        // The label is a generic rendition parsed from MapBasic text. Written to the MapBasic
        // label column, it must come back as the same string, colour values included.
        dp.addFeature(table("labels"), feature(point(1, 2), null, RenditionFactory.createFromMapBasic(font), "x", 1));
        FeatureSet fs = dp.queryAll(table("labels"), new String[] {"Label"}, WGS84, QueryParams.ALL_PARAMS);
        assertEquals(font, fs.getNextFeature().getAttribute(0).getString());
        fs.dispose();
        dp.dispose();
    }

    @Test
    void providerWithoutBasePathEditsTablesUnderTheWorkingDirectory() throws Exception {
        TABDataProvider rw = new TABDataProvider();
        // With no base path, the table name is a path relative to the working directory, so the
        // table "here" lands in the temp directory.
        String name = new File("").getAbsoluteFile().toPath().relativize(dir.getAbsoluteFile().toPath()) + "/here";
        rw.createTable(new TableInfoImpl(name, WGS84, new String[] {"Name", "Pop", "Label"}, new int[] {7, 4, 7}, 3, null, false, null));
        PrimaryKey key = rw.addFeature(table(name), feature(point(1, 2), null, null, "gone", 1));
        rw.addFeature(table(name), feature(point(3, 4), null, null, "kept", 2));
        rw.deleteFeature(table(name), key);
        // A provider rooted at the temp directory finds the table under its short name, holding
        // only the row that was kept.
        assertEquals(List.of("kept"), new ArrayList(read(new TABDataProvider(dir.getPath()).queryAll(table("here"), COLUMNS, WGS84, QueryParams.ALL_PARAMS)).keySet()));
    }

    @Test
    void tableInfoFollowsEditsInADirectoryWithCapitals() throws Exception {
        // The directory name has capitals, so the provider must locate files under a mixed-case
        // path.
        File maps = new File(dir, "Maps");
        maps.mkdir();
        UpdateableDataProvider dp = (UpdateableDataProvider) DataProviderFactory.getDataProvider(maps.getPath());
        dp.createTable(new TableInfoImpl("Towns", WGS84, new String[] {"Name", "Pop"}, new int[] {7, 4}, 2, null, false, null));
        TABTableDescHelper t = new TABTableDescHelper();
        t.setTableName("Towns");
        // The loop runs for x = 1 and x = 50. After each insert, the table's bounds, converted
        // back to WGS84, must extend exactly to the newest point's x.
        for (int x = 1; x <= 50; x += 49) {
            dp.addFeature(t, feature(point(x, 1), null, null, "p" + x, x));
            TableInfo info = dp.getTableInfo(t);
            DoubleRect bounds = info.getBounds();
            new CoordTransform(info.getCoordSys(), WGS84).forward(bounds);
            assertEquals(x, bounds.xmax, 1e-5);
        }
        dp.dispose();
    }
}
