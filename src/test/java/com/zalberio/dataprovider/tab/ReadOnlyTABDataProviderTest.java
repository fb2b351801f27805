package com.zalberio.dataprovider.tab;

import static com.zalberio.dataprovider.tab.TabTables.WGS84;
import static com.zalberio.dataprovider.tab.TabTables.date;
import static com.zalberio.dataprovider.tab.TabTables.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The read jobs on a native table, through DataProviderFactory (the read-write composite, whose
 * reads go to ReadOnlyTABDataProvider) and with the read-only provider itself.
 */
class ReadOnlyTABDataProviderTest {
	private static final String[] COLUMNS = { "Name", "Pop", "Founded" };

	@TempDir
	static File dir;

	static DataProvider dp;

	@BeforeAll
	static void setUp() throws Exception {
		TabTables.places(dir);
		dp = DataProviderFactory.getDataProvider(dir.getPath());
	}

	/** The keys of the features of a set, in the set's order. */
	private static int[] keys(FeatureSet fs) throws Exception {
		List keys = new ArrayList();
		for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
			keys.add(Integer.valueOf(f.getPrimaryKey().getAttribute(0).getInt()));
		fs.dispose();
		int[] k = new int[keys.size()];
		for (int i = 0; i < k.length; i++)
			k[i] = ((Integer) keys.get(i)).intValue();
		return k;
	}

	private static int[] sorted(FeatureSet fs) throws Exception {
		int[] k = keys(fs);
		Arrays.sort(k);
		return k;
	}

	@Test
	void tableInfoHasColumnsKeyCoordSysAndBoundsAndIsCachedByFileTime() throws Exception {
		assertTrue(dp instanceof CompositeTABDataProvider);
		TableInfo ti = dp.getTableInfo(table("places"));
		String[] names = new String[ti.getColumnCount()];
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = ti.getColumnName(i);
			types[i] = ti.getColumnType(i);
		}
		assertArrayEquals(new String[] { "Name", "Pop", "Founded", "Label", "MapInfo_ID" }, names);
		assertArrayEquals(new int[] { 7, 4, 8, 7, 4 }, types);
		assertArrayEquals(new int[] { 4 }, ti.getPrimaryKeyInfo());
		DoubleRect bounds = ti.getBounds();
		new CoordTransform(ti.getCoordSys(), WGS84).forward(bounds);
		assertEquals(0, bounds.xmin, 1e-6);
		assertEquals(0, bounds.ymin, 1e-6);
		assertEquals(24, bounds.xmax, 1e-6);
		assertEquals(51, bounds.ymax, 1e-6);

		assertSame(ti, dp.getTableInfo(table("places")));
		File tab = new File(dir, "places.tab");
		tab.setLastModified(tab.lastModified() - 10000);
		assertNotSame(ti, dp.getTableInfo(table("places")));
	}

	@Test
	void queryAllReadsAttributesGeometryRenditionAndLabelRendition() throws Exception {
		TABTableDescHelper t = table("places");
		t.setLabelRenditionColumn("Label", RenditionType.mapbasic);
		FeatureSet fs = dp.queryAll(t, COLUMNS, WGS84, new QueryParams());
		assertEquals(4, fs.getTableInfo().getColumnCount());
		int n = 0;
		for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature(), n++) {
			int key = f.getPrimaryKey().getAttribute(0).getInt();
			assertEquals(4, f.getAttributeCount());
			assertEquals(key, f.getAttribute(3).getInt());
			assertEquals("Arial", f.getLabelRendition().getString(Rendition.FONT_FAMILY));
			String name = f.getAttribute(0).getString();
			assertEquals(new String[] { "alpha", "beta", "river", "park" }[key - 1], name);
			assertEquals(new int[] { 500, 300, 0, 0 }[key - 1], f.getAttribute(1).getInt());
			assertEquals(key == 1 || key == 4 ? date(1850, 3, 14) : date(1901, 11, 2), f.getAttribute(2).getDate());
			assertEquals(new int[] { 1, 1, 2, 3 }[key - 1], f.getGeometry().getType());
			if (key == 2) {
				DoubleRect b = f.getGeometry().getBounds();
				assertEquals(11, b.xmin, 1e-6);
				assertEquals(51, b.ymax, 1e-6);
			} else if (key == 3) {
				VectorGeometry g = (VectorGeometry) f.getGeometry();
				double[] xy = new double[6];
				g.getNextPointList().getNextPoints(xy, 0, 3);
				assertArrayEquals(new double[] { 0, 0, 5, 5, 10, 0 }, xy, 1e-6);
				assertEquals(Color.red, ((TABRendition) f.getRendition()).getPen().getColor());
			} else if (key == 4) {
				TABRendition r = (TABRendition) f.getRendition();
				assertEquals(Color.red, r.getPen().getColor());
				assertEquals(Color.green, r.getBrush().getForegroundColor());
			}
		}
		assertEquals(4, n);
	}

	@Test
	void spatialSearchesFindTheFeaturesInTheArea() throws Exception {
		QueryParams qp = new QueryParams();
		assertArrayEquals(new int[] { 2 },
				keys(dp.queryInRect(table("places"), COLUMNS, WGS84, new DoubleRect(10.5, 50.5, 11.5, 51.5), qp)));
		assertArrayEquals(new int[] { 1 }, keys(dp.queryInRadius(table("places"), COLUMNS, WGS84,
				new DoublePoint(10.1, 50.1), 30, LinearUnit.kilometer, qp)));
		assertArrayEquals(new int[] { 4 }, keys(dp.queryInRegion(table("places"), COLUMNS, WGS84,
				TabTables.poly(3, 19, 19, 25, 19, 25, 25, 19, 19), qp)));
		assertArrayEquals(new int[] { 4 }, keys(dp.queryAtPoint(table("places"), COLUMNS, WGS84,
				new DoublePoint(22, 22), null, qp)));
	}

	@Test
	void queryByPrimaryKeyReturnsTheRowsInKeyOrder() throws Exception {
		PrimaryKey[] pks = { new PrimaryKey(new Attribute(3)), new PrimaryKey(new Attribute(1)) };
		assertArrayEquals(new int[] { 3, 1 }, keys(dp.queryByPrimaryKey(table("places"), COLUMNS, WGS84, pks, null)));
	}

	@Test
	void attributeSearchesUseIndexScanOrRowNumber() throws Exception {
		TABTableDescHelper t = table("places");
		assertArrayEquals(new int[] { 2 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute("beta"), "Name", null)));
		assertArrayEquals(new int[] { 3, 4 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(0), "Pop", null)));
		assertArrayEquals(new int[] { 2, 3 },
				sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(date(1901, 11, 2)), "Founded", null)));
		assertArrayEquals(new int[] { 4 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(4), "MapInfo_ID", null)));

		List tuples = Arrays.asList(new AttTuple[] {
				new AttTuple(new Attribute[] { new Attribute(date(1850, 3, 14)), new Attribute(0) }),
				new AttTuple(new Attribute[] { new Attribute(date(1901, 11, 2)), new Attribute(300) }) });
		assertArrayEquals(new int[] { 2, 4 }, sorted(dp.queryByAttributes(t, WGS84, Arrays.asList(COLUMNS),
				Arrays.asList(new String[] { "Founded", "Pop" }), null, tuples, null)));
	}

	@Test
	void columnStatisticsCoverEveryRow() throws Exception {
		ColumnStatistics s = dp.queryForColumnStatistics(table("places"), "Pop", null);
		assertEquals(4, s.getCount());
		assertEquals(0, s.getMinimum().getInt());
		assertEquals(500, s.getMaximum().getInt());
		assertEquals(200, s.getMean(), 1e-9);
	}

	@Test
	void readOnlyProviderWhenReadWriteIsOff() throws Exception {
		DataProviderFactory.setProviderClass(ReadOnlyTABDataProvider.class);
		try {
			DataProvider ro = DataProviderFactory.getDataProvider(dir.getPath());
			assertTrue(ro instanceof ReadOnlyTABDataProvider);
			assertArrayEquals(new int[] { 1, 2, 3, 4 }, sorted(ro.queryAll(table("places"), COLUMNS, WGS84, null)));
		} finally {
			DataProviderFactory.setProviderClass(CompositeTABDataProvider.class);
		}
	}
}
