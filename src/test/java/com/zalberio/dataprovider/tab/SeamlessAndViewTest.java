/*
 * Reads a seamless table and a view through the directory provider, as if they were plain tables.
 * setUp writes west (two points) and east (one point). The seamless table seam names them by table
 * name, with regions over their extents, and seamabs names east by absolute path. It also writes
 * streets and owners, indexes their join columns, and defines streetview joining them on
 * MI_RefNum. The rows helper renders each feature as its key parts joined by "/" followed by its
 * attributes, gathered into a sorted set so the expected strings do not depend on reading order.
 */
package com.zalberio.dataprovider.tab;

import static com.zalberio.dataprovider.tab.TabTables.WGS84;
import static com.zalberio.dataprovider.tab.TabTables.create;
import static com.zalberio.dataprovider.tab.TabTables.feature;
import static com.zalberio.dataprovider.tab.TabTables.index;
import static com.zalberio.dataprovider.tab.TabTables.point;
import static com.zalberio.dataprovider.tab.TabTables.poly;
import static com.zalberio.dataprovider.tab.TabTables.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A seamless table over two tables, and a view joining two tables, read through
 * DataProviderFactory as if they were plain tables.
 */
class SeamlessAndViewTest {
	@TempDir
	static File dir;

	static DataProvider dp;

	/**
	 * Metadata appended to a .tab marks that table as seamless.
	 */
	private static final String SEAMLESS = "begin_metadata\n\"\\IsSeamless\" = \"TRUE\"\nend_metadata\n";

	@BeforeAll
	static void setUp() throws Exception {
		String[] cols = { "Name", "Pop" };
		int[] types = { 7, 4 };
		create(dir, "west", cols, types, feature(point(1, 1), null, null, "w1", 10),
				feature(point(2, 2), null, null, "w2", 20));
		create(dir, "east", cols, types, feature(point(11, 1), null, null, "e1", 30));
		// Each row's Table value names a member table, and its region covers that member's extent:
		// 0..3 for west and 10..13 for east.
		create(dir, "seam", new String[] { "Table", "Description" }, new int[] { 7, 7 },
				feature(poly(3, 0, 0, 3, 0, 3, 3, 0, 3, 0, 0), null, null, "west", "W"),
				feature(poly(3, 10, 0, 13, 0, 13, 3, 10, 3, 10, 0), null, null, "east", "E"));
		append("seam.tab", SEAMLESS);
		// Names east by absolute path, so the table can also be read through a provider that has
		// no directory.
		create(dir, "seamabs", new String[] { "Table", "Description" }, new int[] { 7, 7 },
				feature(poly(3, 10, 0, 13, 0, 13, 3, 10, 3, 10, 0), null, null, new File(dir, "east").getPath(), "E"));
		append("seamabs.tab", SEAMLESS);

		// MI_RefNum values 7, 8 and 7 join owners 8 (city) and 7 (state).
		create(dir, "streets", new String[] { "MI_RefNum", "Kind" }, new int[] { 4, 7 },
				feature(point(5, 5), null, null, Integer.valueOf(7), "lane"),
				feature(point(6, 6), null, null, Integer.valueOf(8), "road"),
				feature(point(7, 7), null, null, Integer.valueOf(7), "road"));
		create(dir, "owners", new String[] { "MI_RefNum", "Owner" }, new int[] { 4, 7 },
				feature(point(0, 0), null, null, Integer.valueOf(8), "city"),
				feature(point(0, 0), null, null, Integer.valueOf(7), "state"));
		index(dir, "streets", "MI_RefNum", "Kind");
		index(dir, "owners", "MI_RefNum", "Owner");
		Writer w = new FileWriter(new File(dir, "streetview.tab"));
		w.write("!table\n!version 300\n!charset WindowsLatin1\n\nOpen Table \"streets\" Hide\n"
				+ "Open Table \"owners\" Hide\nCreate View streetview As\n"
				+ "Select Kind, Owner From streets, owners Where streets.MI_RefNum = owners.MI_RefNum\n");
		w.close();
		// The provider is made only after every file is written.
		dp = DataProviderFactory.getDataProvider(dir.getPath());
	}

	private static void append(String file, String text) throws Exception {
		Writer w = new FileWriter(new File(dir, file), true);
		w.write(text);
		w.close();
	}

	/** "key attributes..." of each feature, sorted. */
	private static String rows(FeatureSet fs) throws Exception {
		// Sorted, so the output order is the same whichever member table is read first.
		TreeSet rows = new TreeSet();
		for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
			PrimaryKey pk = f.getPrimaryKey();
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < pk.getAttributeCount(); i++)
				s.append(pk.getAttribute(i)).append(i + 1 < pk.getAttributeCount() ? "/" : "");
			for (int i = 0; i < f.getAttributeCount(); i++)
				s.append(' ').append(f.getAttribute(i));
			rows.add(s.toString());
		}
		fs.dispose();
		// TreeSet.toString gives "[a, b, ...]", the form of the expected strings.
		return rows.toString();
	}

	@Test
	void seamlessTableReadsItsTablesWithTheirNames() throws Exception {
		String[] cols = { "Name", "Pop", "MapInfo_ID", "table_name" };
		// Keys are the row number within a member plus the member name, so 1/east and 1/west
		// differ. table_name repeats the member name.
		assertEquals("[1/east e1 30 1 east, 1/west w1 10 1 west, 2/west w2 20 2 west]",
				rows(dp.queryAll(table("seam"), cols, WGS84, new QueryParams())));
		// asked after a query, the info is still the seamless one
		TableInfo ti = dp.getTableInfo(table("seam"));
		assertEquals(4, ti.getColumnCount());
		assertEquals("table_name", ti.getColumnName(3));
		// The key is made of column 2 (MapInfo_ID) and column 3 (table_name).
		assertArrayEquals(new int[] { 2, 3 }, ti.getPrimaryKeyInfo());
		assertEquals("[1/east e1 30 1 east]",
				rows(dp.queryInRect(table("seam"), cols, WGS84, new DoubleRect(10, 0, 12, 2), new QueryParams())));
		// Key parts in the order row number, then table name.
		PrimaryKey key = new PrimaryKey(new Attribute[] { new Attribute(2), new Attribute("west") });
		assertEquals("[2/west w2 20 2 west]",
				rows(dp.queryByPrimaryKey(table("seam"), cols, WGS84, new PrimaryKey[] { key }, null)));

		// some columns, table_name among them but not the key: the key comes after them
		FeatureSet fs = dp.queryAll(table("seam"), new String[] { "Name", "table_name" }, WGS84, new QueryParams());
		assertEquals("table_name", fs.getTableInfo().getColumnName(1));
		// The key column MapInfo_ID is added after Name and table_name, and the rows show its
		// value last.
		assertEquals("[1/east e1 east 1, 1/west w1 west 1, 2/west w2 west 2]", rows(fs));
	}

	@Test
	void seamlessKeyQueryWithoutColumnsOrKeysReadsTheRow() throws Exception {
		QueryParams noKeys = new QueryParams(true, false, false, false, false, false, SearchType.partial);
		PrimaryKey key = new PrimaryKey(new Attribute[] { new Attribute(2), new Attribute("west") });
		FeatureSet fs = dp.queryByPrimaryKey(table("seam"), null, WGS84, new PrimaryKey[] { key }, noKeys);
		// Even with no columns and these params, the set yields west row 2's point at 2,2, and
		// then no more features.
		assertEquals(2, fs.getNextFeature().getGeometry().getBounds().xmin, 1e-6);
		assertNull(fs.getNextFeature());
		fs.dispose();
	}

	@Test
	void seamlessTableThroughAProviderWithoutDirectory() throws Exception {
		String[] cols = { "Name" };
		// The table is given by full path, and both the key and table_name carry east's absolute
		// path.
		assertEquals("[1/" + new File(dir, "east") + " e1 1 " + new File(dir, "east") + "]",
				rows(DataProviderFactory.getDataProvider().queryAll(table(new File(dir, "seamabs").getPath()), cols,
						WGS84, null)));
	}

	@Test
	void viewJoinsItsTwoTables() throws Exception {
		TableInfo ti = dp.getTableInfo(table("streetview"));
		// The view's info lists Owner before Kind, then the row key.
		assertEquals("Owner", ti.getColumnName(0));
		assertEquals("Kind", ti.getColumnName(1));
		assertEquals("MapInfo_ID", ti.getColumnName(2));

		String[] cols = { "Owner", "Kind" };
		// Street 1 (lane, ref 7) joins state, street 2 (road, ref 8) joins city, and street 3
		// (road, ref 7) joins state.
		assertEquals("[1 state lane 1, 2 city road 2, 3 state road 3]",
				rows(dp.queryAll(table("streetview"), cols, WGS84, null)));
		assertEquals("[1 state lane 1, 3 state road 3]",
				rows(dp.queryByAttribute(table("streetview"), cols, WGS84, new Attribute("state"), "Owner", null)));
		assertEquals("[2 city road 2, 3 state road 3]",
				rows(dp.queryByAttribute(table("streetview"), cols, WGS84, new Attribute("road"), "Kind", null)));
		assertEquals("[1 state lane 1, 2 city road 2, 3 state road 3]",
				rows(new com.zalberio.dp.tab.TABDataProvider(dir.getPath()).queryAll(table("streetview"), cols, WGS84, null)));
	}
}
