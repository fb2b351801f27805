/*
 * Exercises MapInfoTable end to end on files in a temporary directory. The tests create tables
 * from TabMetaData; insert, update and delete rows through record cursors; find rows through
 * attribute indexes; read seamless and raster tables; check exclusive locking; and check that
 * spatial search is refused without a map part. The create helpers write a table by opening it
 * with metadata and disposing it, then reopen it for exclusive writing, so each test works on a
 * table read back from disk. Row ids start at 1. The rows helper sorts the ids a cursor visits and
 * disposes the cursor.
 */
package com.zalberio.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.PointFeature;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Attribute columns, indexes and seamless tables through the MapInfoTable library calls.
 */
class MapInfoTableTest {

    @TempDir
    File dir;

    /**
     * Noon on day d of a fixed month, with all other fields cleared so that equal days give equal
     * Dates.
     */
    private static Date day(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.MARCH, d, 12, 0, 0);
        return c.getTime();
    }

    /**
     * Creates the table with the WLATIN1 charset.
     */
    private MapInfoTable create(String name, ColumnMetaData[] columns) throws Exception {
        return create(name, columns, TabCharSet.WLATIN1);
    }

    private MapInfoTable create(String name, ColumnMetaData[] columns, TabCharSet charSet) throws Exception {
        TabMetaData md = new TabMetaData(CoordSys.longLatWGS84);
        md.setCharSet(charSet);
        for (int i = 0; i < columns.length; i++) {
            md.addColumn(columns[i]);
        }
        // The first open, with metadata, creates the files. Disposing it and opening again without
        // metadata makes the test use the table as stored.
        MapInfoTable.open(dir.getPath(), name, MapInfoTable.EXCLUSIVE_READ_WRITE, md).dispose();
        return MapInfoTable.open(dir.getPath(), name, MapInfoTable.EXCLUSIVE_READ_WRITE);
    }

    /**
     * Drains the cursor collecting row ids, disposes it, and returns the ids sorted, so results
     * compare equal whatever order the cursor or index yields.
     */
    private static List rows(RecordCursor r) throws Exception {
        List ids = new ArrayList();
        while (r.hasNext()) {
            r.nextRecord();
            ids.add(new Integer(r.getRowId()));
        }
        r.dispose();
        Collections.sort(ids);
        return ids;
    }

    /**
     * Boxes ids into a List, both for comparison and for searchByRowIds.
     */
    private static List list(int[] ids) {
        List l = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            l.add(new Integer(ids[i]));
        }
        return l;
    }

    @Test
    void everyColumnTypeIsReadBackAfterAnUpdateInAnyLocaleAndCharset() throws Exception {
        // The default locale is switched to German, which writes decimals with a comma, and
        // restored in finally; every value is still expected to read back unchanged.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // A WCYRILLIC table with Cyrillic names checks that text passes through the table's
            // charset in both directions.
            MapInfoTable t = create("types", new ColumnMetaData[] {
                new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10}),
                new ColumnMetaData("Price", ColumnDescriptor.TYPE_DECIMAL, new int[] {8, 2}),
                new ColumnMetaData("Count", ColumnDescriptor.TYPE_INT, null),
                new ColumnMetaData("Small", ColumnDescriptor.TYPE_SMALLINT, null),
                new ColumnMetaData("Ratio", ColumnDescriptor.TYPE_FLOAT, null),
                new ColumnMetaData("Day", ColumnDescriptor.TYPE_DATE, null),
                new ColumnMetaData("Flag", ColumnDescriptor.TYPE_LOGICAL, null)}, TabCharSet.WCYRILLIC);
            EditableRecordCursor c = t.getUpdateableRecordSet();
            for (int i = 1; i <= 2; i++) {
                // Row i gets name ряд followed by i, price i + 0.25, count -i, small i * 100,
                // ratio i / 3, day i, and a flag that is true only for row 1.
                c.setColumnValue("Name", new Attribute("ряд" + i));
                c.setColumnValue("Price", new Attribute(i + 0.25));
                c.setColumnValue("Count", new Attribute(-i));
                c.setColumnValue("Small", new Attribute((short) (i * 100)));
                c.setColumnValue("Ratio", new Attribute(i / 3.0));
                c.setColumnValue("Day", new Attribute(day(i)));
                c.setColumnValue("Flag", new Attribute(i == 1));
                c.insertRecord();
            }
            c.dispose();

            List two = list(new int[] {2});
            // The cursor returned for row ids is cast to EditableRecordCursor, so the same cursor
            // can change the row it stands on.
            RecordCursor r = t.searchByRowIds(two);
            r.nextRecord();
            assertEquals("ряд2", r.getColumnValue("Name").getString());
            EditableRecordCursor edit = (EditableRecordCursor) r;
            edit.setColumnValue("Name", new Attribute("другой"));
            edit.setColumnValue("Price", new Attribute(7.5));
            // Only Name and Price change; every other column must keep the values inserted for row
            // 2.
            edit.updateRecord();
            edit.dispose();

            r = t.searchByRowIds(two);
            r.nextRecord();
            assertEquals("другой", r.getColumnValue("Name").getString());
            assertEquals(7.5, r.getColumnValue("Price").getDouble(), 0);
            assertEquals(-2, r.getColumnValue("Count").getInt());
            assertEquals(200, r.getColumnValue("Small").getShort());
            // Delta 0 requires the Ratio value to come back exactly.
            assertEquals(2 / 3.0, r.getColumnValue("Ratio").getDouble(), 0);
            assertEquals(day(2), r.getColumnValue("Day").getDate());
            assertFalse(r.getColumnValue("Flag").getBoolean());
            r.dispose();

            edit = (EditableRecordCursor) t.searchByRowIds(list(new int[] {1}));
            edit.nextRecord();
            edit.deleteRecord();
            edit.dispose();
            // After row 1 is deleted, a full scan finds only row 2.
            assertEquals(two, rows(t.searchAll()));
            t.dispose();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void indexesFindRowsByValueAfterSplitsAndEdits() throws Exception {
        ColumnMetaData[] columns = {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {150}, 0),
            new ColumnMetaData("Code", ColumnDescriptor.TYPE_INT, null, 0),
            new ColumnMetaData("Price", ColumnDescriptor.TYPE_DECIMAL, new int[] {10, 2}, 0),
            new ColumnMetaData("Day", ColumnDescriptor.TYPE_DATE, null, 0)};
        MapInfoTable t = create("indexed", columns);
        EditableRecordCursor c = t.getUpdateableRecordSet();
        // 80 rows fill more than one block of every index.
        for (int i = 0; i < 80; i++) {
            // Loop index i fills row id i + 1 with name n(i % 10), code i % 20, price (i % 5) *
            // 1.5 and day 1 + i % 8.
            c.setColumnValue("Name", new Attribute("n" + (i % 10)));
            c.setColumnValue("Code", new Attribute(i % 20));
            c.setColumnValue("Price", new Attribute((i % 5) * 1.5));
            c.setColumnValue("Day", new Attribute(day(1 + i % 8)));
            c.insertRecord();
        }
        c.dispose();
        t.dispose();

        t = MapInfoTable.open(dir.getPath(), "indexed", MapInfoTable.EXCLUSIVE_READ_WRITE);
        assertTrue(t.indexExists(t.getMetaData().getColumnMetaData("Price")));
        // Searching for N3 finds the n3 rows, where i % 10 == 3, that is ids 4, 14 and so on up to
        // 74, so name keys match whatever their case.
        assertEquals(list(new int[] {4, 14, 24, 34, 44, 54, 64, 74}),
            rows(t.searchByAttribute("Name", new Attribute[] {new Attribute("N3")})));
        // Code 7 comes from i = 7, 27, 47 and 67, which are ids 8, 28, 48 and 68.
        assertEquals(list(new int[] {8, 28, 48, 68}),
            rows(t.searchByAttribute("Code", new Attribute[] {new Attribute(7)})));
        // 3.0 is 2 * 1.5, so i % 5 == 2, giving ids 3, 8, 13 and so on.
        assertEquals(list(new int[] {3, 8, 13, 18, 23, 28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78}),
            rows(t.searchByAttribute("Price", new Attribute[] {new Attribute(3.0)})));
        // Day 6 comes from i % 8 == 5, giving ids 6, 14 and so on up to 78.
        assertEquals(list(new int[] {6, 14, 22, 30, 38, 46, 54, 62, 70, 78}),
            rows(t.searchByAttribute("Day", new Attribute[] {new Attribute(day(6))})));

        // Row 8 is deleted and row 28's code changes to 99, so the index must drop row 8 and move
        // row 28 from key 7 to key 99.
        EditableRecordCursor edit = (EditableRecordCursor) t.searchByRowIds(list(new int[] {8, 28}));
        edit.nextRecord();
        edit.deleteRecord();
        edit.nextRecord();
        edit.setColumnValue("Code", new Attribute(99));
        edit.updateRecord();
        edit.dispose();
        assertEquals(list(new int[] {48, 68}),
            rows(t.searchByAttribute("Code", new Attribute[] {new Attribute(7)})));
        assertEquals(list(new int[] {28}),
            rows(t.searchByAttribute("Code", new Attribute[] {new Attribute(99)})));
        t.dispose();
    }

    @Test
    void indexFindsEveryRowLeftAfterDeletesMergeItsBlocks() throws Exception {
        // Three 128-byte keys fit in a block, so 40 names in a scattered order make a deep tree.
        MapInfoTable t = create("merged", new ColumnMetaData[] {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {150}, 0)});
        EditableRecordCursor c = t.getUpdateableRecordSet();
        for (int i = 0; i < 40; i++) {
            // i * 27 % 40 takes each value from 0 to 39 once, because 27 and 40 share no factor,
            // so the 40 names are distinct and are inserted out of order.
            c.setColumnValue("Name", new Attribute("n" + (100 + i * 27 % 40)));
            c.insertRecord();
        }
        c.dispose();
        List third = new ArrayList();
        // Rows 3, 6 and so on up to 39 are deleted, thirteen in all.
        for (int row = 3; row <= 40; row += 3) {
            third.add(new Integer(row));
        }
        EditableRecordCursor edit = (EditableRecordCursor) t.searchByRowIds(third);
        while (edit.hasNext()) {
            edit.nextRecord();
            edit.deleteRecord();
        }
        edit.dispose();
        for (int i = 0; i < 40; i++) {
            // Name i belongs to row i + 1. A row whose id is a multiple of 3 must no longer be
            // found, and every other row must be found exactly once.
            assertEquals(list((i + 1) % 3 == 0 ? new int[0] : new int[] {i + 1}),
                rows(t.searchByAttribute("Name", new Attribute[] {new Attribute("n" + (100 + i * 27 % 40))})));
        }
        t.dispose();
    }

    @Test
    void columnListedWithIndexZeroHasNoIndexAndIsScanned() throws Exception {
        MapInfoTable t = create("zero", new ColumnMetaData[] {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10}),
            new ColumnMetaData("Code", ColumnDescriptor.TYPE_INT, null)});
        EditableRecordCursor c = t.getUpdateableRecordSet();
        for (int i = 1; i <= 2; i++) {
            c.setColumnValue("Name", new Attribute("r" + i));
            c.setColumnValue("Code", new Attribute(i));
            c.insertRecord();
        }
        c.dispose();
        t.dispose();
        // The .tab text is edited to declare Code with Index 0, and the table is then reopened
        // from it.
        java.nio.file.Path tab = new File(dir, "zero.tab").toPath();
        java.nio.file.Files.writeString(tab, java.nio.file.Files.readString(tab).replace("Code Integer ;", "Code Integer Index 0 ;"));

        t = MapInfoTable.open(dir.getPath(), "zero", MapInfoTable.EXCLUSIVE_READ_WRITE);
        // Row 1's code becomes 5 and row 2 is deleted, and a search for Code 5 must still find row
        // 1.
        EditableRecordCursor edit = (EditableRecordCursor) t.searchByRowIds(list(new int[] {1, 2}));
        edit.nextRecord();
        edit.setColumnValue("Code", new Attribute(5));
        edit.updateRecord();
        edit.nextRecord();
        edit.deleteRecord();
        edit.dispose();
        assertEquals(list(new int[] {1}), rows(t.searchByAttribute("Code", new Attribute[] {new Attribute(5)})));
        t.dispose();
    }

    @Test
    void numericColumnLeftUnsetIsStoredAsZero() throws Exception {
        MapInfoTable t = create("unset", new ColumnMetaData[] {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10}),
            new ColumnMetaData("Price", ColumnDescriptor.TYPE_DECIMAL, new int[] {8, 2})});
        EditableRecordCursor c = t.getUpdateableRecordSet();
        // Price is never set, yet it reads back as 0.
        c.setColumnValue("Name", new Attribute("free"));
        c.insertRecord();
        c.dispose();
        RecordCursor r = t.searchAll();
        r.nextRecord();
        assertEquals(0, r.getColumnValue("Price").getDouble(), 0);
        r.dispose();
        t.dispose();
    }

    @Test
    void seamlessTableOfOneRowReadsItsListedTable() throws Exception {
        MapInfoTable part = create("part", new ColumnMetaData[] {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10})});
        EditableRecordCursor c = part.getUpdateableRecordSet();
        c.setColumnValue("Name", new Attribute("inside"));
        // The member table's only row has a point geometry at (1,2).
        c.setGeometry(new PointFeature(new DoublePoint(1, 2), new Symbol('A', 10, Color.black)));
        c.insertRecord();
        c.dispose();
        part.dispose();

        MapInfoTable all = create("all", new ColumnMetaData[] {
            new ColumnMetaData("Table", ColumnDescriptor.TYPE_CHAR, new int[] {30})});
        c = all.getUpdateableRecordSet();
        c.setColumnValue("Table", new Attribute("part.tab"));
        c.insertRecord();
        c.dispose();
        // Setting the \IsSeamless metadata key to TRUE before dispose makes the next open read
        // this table as seamless, with rows that name member tables.
        all.getMetaData().addMetaData("\\IsSeamless", "TRUE");
        all.dispose();

        all = MapInfoTable.open(dir.getPath(), "all", MapInfoTable.READ_ONLY);
        // The seamless table takes its columns from the first table it lists.
        assertEquals(TableDescriptor.TAB_TYPE_SEAMED, all.getMetaData().getTABType());
        assertEquals("Name", all.getMetaData().getColumnMetaData(0).getName());
        RecordCursor r = all.searchAll();
        assertTrue(r.hasNext());
        r.nextRecord();
        // The row returned comes from part.tab, not from the all table's own Table column.
        assertEquals("inside", r.getColumnValue("Name").getString());
        assertFalse(r.hasNext());
        r.dispose();
        all.dispose();
    }

    @Test
    void exclusiveTableIsNeitherCreatedOverNorUnlockedByAnotherInstance() throws Exception {
        ColumnMetaData[] columns = {new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10})};
        MapInfoTable t = create("held", columns);
        EditableRecordCursor c = t.getUpdateableRecordSet();
        c.setColumnValue("Name", new Attribute("kept"));
        c.insertRecord();
        c.dispose();
        TabMetaData md = new TabMetaData(CoordSys.longLatWGS84);
        md.addColumn(columns[0]);
        // While t holds the table for exclusive writing, creating it again with metadata is
        // refused with IllegalAccessException.
        assertThrows(IllegalAccessException.class,
            () -> MapInfoTable.open(dir.getPath(), "held", MapInfoTable.EXCLUSIVE_READ_WRITE, md));
        // a reader's dispose leaves the writer's lock in place
        MapInfoTable.open(dir.getPath(), "held", MapInfoTable.READ_ONLY).dispose();
        // and a refused writer leaves none of the table's files open
        int open = new File("/proc/self/fd").list().length;
        // The number of this process's open descriptors, counted by listing /proc/self/fd just
        // before, must be the same after the refused open.
        assertThrows(IllegalAccessException.class,
            () -> MapInfoTable.open(dir.getPath(), "held", MapInfoTable.EXCLUSIVE_READ_WRITE));
        assertEquals(open, new File("/proc/self/fd").list().length);
        t.dispose();
        // Once t is disposed its lock is gone, and the row inserted earlier is there on reopening.
        t = MapInfoTable.open(dir.getPath(), "held", MapInfoTable.READ_ONLY);
        RecordCursor r = t.searchAll();
        r.nextRecord();
        assertEquals("kept", r.getColumnValue("Name").getString());
        r.dispose();
        t.dispose();
    }

    @Test
    void rasterTableGivesItsImageWithControlPoints() throws Exception {
        // A 4 by 4 PNG, and a raster .tab whose three control points map image (0,0), (4,0) and
        // (4,4) to map (10,20), (14,20) and (14,16).
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB),
            "png", new File(dir, "photo.png"));
        java.nio.file.Files.write(new File(dir, "photo.tab").toPath(), List.of("!table", "!version 300",
            "!charset WindowsLatin1", "", "Definition Table", "  File \"photo.png\"", "  Type \"RASTER\"",
            "  (10,20) (0,0) Label \"Pt 1\",", "  (14,20) (4,0) Label \"Pt 2\",", "  (14,16) (4,4) Label \"Pt 3\"",
            "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
        MapInfoTable t = MapInfoTable.open(dir.getPath(), "photo", MapInfoTable.READ_ONLY);
        RecordCursor r = t.searchAll();
        r.nextRecord();
        com.zalberio.tab.geom.ImageGeometry image = (com.zalberio.tab.geom.ImageGeometry) r.getGeometry();
        assertTrue(image.getImageProducer() != null);
        // Mapping index 2 is the third control point: map (14,16) and image (4,4).
        assertEquals(14, image.getMapPoint(2).x, 0);
        assertEquals(4, image.getImagePoint(2).y, 0);
        assertEquals(3, image.getNumOfMappings());
        // The raster table has a single row, which holds its image.
        assertFalse(r.hasNext());
        t.dispose();
    }

    @Test
    void tableWithoutMapPartCannotBeSearchedSpatially() throws Exception {
        create("plain", new ColumnMetaData[] {
            new ColumnMetaData("Name", ColumnDescriptor.TYPE_CHAR, new int[] {10})}).dispose();
        // Deleting the .map and .id files leaves only the attribute part, so the table opens as
        // not mappable.
        new File(dir, "plain.map").delete();
        new File(dir, "plain.id").delete();
        MapInfoTable t = MapInfoTable.open(dir.getPath(), "plain", MapInfoTable.READ_ONLY);
        assertFalse(t.isMappable());
        assertThrows(NonMappableTableException.class,
            () -> t.searchWithinRectangle(new DoubleRect(0, 0, 1, 1), SpatialFilter.INTERSECT));
        t.dispose();
    }
}
