/*
 * Tests the read operations on native tables in a JUnit temporary directory, through the provider
 * that DataProviderFactory returns for that directory. setUp builds the four-row places table with
 * TabTables.places once, and every test shares it and the static dp. Tests that need other tables
 * (sparse, big, dbfplaces, img) write them into the same directory. The keys and sorted helpers
 * drain a FeatureSet into an array of each feature's first key attribute and then dispose the set.
 * The last test switches the factory's provider class and restores it in a finally block.
 */
package com.zalberio.dataprovider.tab;

import static com.zalberio.dataprovider.tab.TabTables.WGS84;
import static com.zalberio.dataprovider.tab.TabTables.date;
import static com.zalberio.dataprovider.tab.TabTables.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.OpenFiles;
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
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The read jobs on a native table, through DataProviderFactory (the read-write composite, whose
 * reads go to ReadOnlyTABDataProvider) and with the read-only provider itself.
 */
class ReadOnlyTABDataProviderTest {
	/**
	 * Queries that pass these three names get a set of four columns: the set's info has a fourth
	 * column whose value equals the row's key.
	 */
	private static final String[] COLUMNS = { "Name", "Pop", "Founded" };

	@TempDir
	static File dir;

	/**
	 * Shared by every test; the caching check in the first test relies on asking this same
	 * instance twice.
	 */
	static DataProvider dp;

	@BeforeAll
	static void setUp() throws Exception {
		// Writes places.tab with its data, map and id files, and indexes Name and Founded.
		TabTables.places(dir);
		dp = DataProviderFactory.getDataProvider(dir.getPath());
	}

	/** The keys of the features of a set, in the set's order. */
	private static int[] keys(FeatureSet fs) throws Exception {
		// Raw list of boxed keys, copied into an int array below.
		List keys = new ArrayList();
		// Reads until getNextFeature returns null, taking the first primary-key attribute as the
		// row number.
		for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
			keys.add(Integer.valueOf(f.getPrimaryKey().getAttribute(0).getInt()));
		// The set is disposed once it is drained, so each call to keys closes what it opened; the
		// sparse test counts the files left open.
		fs.dispose();
		int[] k = new int[keys.size()];
		for (int i = 0; i < k.length; i++)
			k[i] = ((Integer) keys.get(i)).intValue();
		return k;
	}

	/**
	 * For searches whose result order the test does not rely on, such as index lookups or scans.
	 */
	private static int[] sorted(FeatureSet fs) throws Exception {
		int[] k = keys(fs);
		Arrays.sort(k);
		return k;
	}

	@Test
	void tableInfoHasColumnsKeyCoordSysAndBoundsAndIsCachedByFileTime() throws Exception {
		// Without setProviderClass the factory gives the read-write composite.
		assertTrue(dp instanceof CompositeTABDataProvider);
		TableInfo ti = dp.getTableInfo(table("places"));
		String[] names = new String[ti.getColumnCount()];
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = ti.getColumnName(i);
			types[i] = ti.getColumnType(i);
		}
		// Label and MapInfo_ID follow the created columns, and MapInfo_ID at index 4 is the key.
		assertArrayEquals(new String[] { "Name", "Pop", "Founded", "Label", "MapInfo_ID" }, names);
		// The codes match what TabTables passes at creation: 7 for char, 4 for integer and 8 for
		// date.
		assertArrayEquals(new int[] { 7, 4, 8, 7, 4 }, types);
		assertArrayEquals(new int[] { 4 }, ti.getPrimaryKeyInfo());
		DoubleRect bounds = ti.getBounds();
		// Converts the bounds in place into longitude/latitude. The expected 0..24 by 0..51 comes
		// from the river's 0,0 corner, the park's x of 24 and beta's y of 51.
		new CoordTransform(ti.getCoordSys(), WGS84).forward(bounds);
		assertEquals(0, bounds.xmin, 1e-6);
		assertEquals(0, bounds.ymin, 1e-6);
		assertEquals(24, bounds.xmax, 1e-6);
		assertEquals(51, bounds.ymax, 1e-6);

		// With the file unchanged, the cached info object comes back.
		assertSame(ti, dp.getTableInfo(table("places")));
		File tab = new File(dir, "places.tab");
		// Moving the .tab's modification time back 10 seconds makes the next call build a new
		// TableInfo.
		tab.setLastModified(tab.lastModified() - 10000);
		assertNotSame(ti, dp.getTableInfo(table("places")));
	}

	@Test
	void queryAllReadsAttributesGeometryRenditionAndLabelRendition() throws Exception {
		TABTableDescHelper t = table("places");
		// With a label column set, each feature carries the label rendition stored in Label, which
		// the loop checks for the Arial font.
		t.setLabelRenditionColumn("Label", RenditionType.mapbasic);
		FeatureSet fs = dp.queryAll(t, COLUMNS, WGS84, new QueryParams());
		// Three asked columns plus the key column.
		assertEquals(4, fs.getTableInfo().getColumnCount());
		// the set's bounds are in the query's coordinate system
		assertEquals(24, fs.getTableInfo().getBounds().xmax, 1e-5);
		int n = 0;
		for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature(), n++) {
			int key = f.getPrimaryKey().getAttribute(0).getInt();
			assertEquals(4, f.getAttributeCount());
			assertEquals(key, f.getAttribute(3).getInt());
			assertEquals("Arial", f.getLabelRendition().getString(Rendition.FONT_FAMILY));
			String name = f.getAttribute(0).getString();
			// Keys 1 to 4 follow creation order, so key - 1 indexes the expected values.
			assertEquals(new String[] { "alpha", "beta", "river", "park" }[key - 1], name);
			assertEquals(new int[] { 500, 300, 0, 0 }[key - 1], f.getAttribute(1).getInt());
			// Alpha and park were founded in 1850, beta and river in 1901.
			assertEquals(key == 1 || key == 4 ? date(1850, 3, 14) : date(1901, 11, 2), f.getAttribute(2).getDate());
			// Geometry types as created: 1 for the points, 2 for the polyline, 3 for the region.
			assertEquals(new int[] { 1, 1, 2, 3 }[key - 1], f.getGeometry().getType());
			if (key == 2) {
				DoubleRect b = f.getGeometry().getBounds();
				assertEquals(11, b.xmin, 1e-6);
				assertEquals(51, b.ymax, 1e-6);
			} else if (key == 3) {
				VectorGeometry g = (VectorGeometry) f.getGeometry();
				double[] xy = new double[6];
				// Reads the first three x,y pairs of the polyline's first point list.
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
		// The rectangle 10.5..11.5 by 50.5..51.5 holds only beta at 11,51.
		assertArrayEquals(new int[] { 2 },
				keys(dp.queryInRect(table("places"), COLUMNS, WGS84, new DoubleRect(10.5, 50.5, 11.5, 51.5), qp)));
		// Alpha at 10,50 is about 13 km from 10.1,50.1: 0.1 degree of latitude is about 11.1 km,
		// and 0.1 degree of longitude at latitude 50 is about 7.1 km. Beta is over 100 km away.
		assertArrayEquals(new int[] { 1 }, keys(dp.queryInRadius(table("places"), COLUMNS, WGS84,
				new DoublePoint(10.1, 50.1), 30, LinearUnit.kilometer, qp)));
		// The square 19..25 encloses the park square 20..24 and nothing else.
		assertArrayEquals(new int[] { 4 }, keys(dp.queryInRegion(table("places"), COLUMNS, WGS84,
				TabTables.poly(3, 19, 19, 25, 19, 25, 25, 19, 19), qp)));
		// 22,22 lies inside the park region.
		assertArrayEquals(new int[] { 4 }, keys(dp.queryAtPoint(table("places"), COLUMNS, WGS84,
				new DoublePoint(22, 22), null, qp)));
	}

	@Test
	void queryByPrimaryKeyReturnsTheRowsInKeyOrder() throws Exception {
		// Keys are asked as 3 then 1, and the result keeps that order rather than table order.
		PrimaryKey[] pks = { new PrimaryKey(new Attribute(3)), new PrimaryKey(new Attribute(1)) };
		assertArrayEquals(new int[] { 3, 1 }, keys(dp.queryByPrimaryKey(table("places"), COLUMNS, WGS84, pks, null)));
	}

	@Test
	void attributeSearchesUseIndexScanOrRowNumber() throws Exception {
		TABTableDescHelper t = table("places");
		// Name is indexed, Pop has no index and MapInfo_ID is the row number, so the four searches
		// take different paths.
		assertArrayEquals(new int[] { 2 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute("beta"), "Name", null)));
		// Pop 0 matches river (3) and park (4).
		assertArrayEquals(new int[] { 3, 4 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(0), "Pop", null)));
		assertArrayEquals(new int[] { 2, 3 },
				sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(date(1901, 11, 2)), "Founded", null)));
		assertArrayEquals(new int[] { 4 }, sorted(dp.queryByAttribute(t, COLUMNS, WGS84, new Attribute(4), "MapInfo_ID", null)));

		// Tuples on (Founded, Pop): 1850 with 0 matches park (alpha has 500), and 1901 with 300
		// matches beta.
		List tuples = Arrays.asList(new AttTuple[] {
				new AttTuple(new Attribute[] { new Attribute(date(1850, 3, 14)), new Attribute(0) }),
				new AttTuple(new Attribute[] { new Attribute(date(1901, 11, 2)), new Attribute(300) }) });
		assertArrayEquals(new int[] { 2, 4 }, sorted(dp.queryByAttributes(t, WGS84, Arrays.asList(COLUMNS),
				Arrays.asList(new String[] { "Founded", "Pop" }), null, tuples, null)));
	}

	@Test
	void attributeSearchOnAnUnknownColumnIsRefused() throws Exception {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> dp.queryByAttribute(table("places"), COLUMNS, WGS84, new Attribute("beta"), "Nope", null));
		// The message names the column that was asked for.
		assertEquals("Unable to find column: Nope", e.getMessage());
	}

	@Test
	void columnStatisticsCoverEveryRow() throws Exception {
		// Pop values are 500, 300, 0 and 0, so the count is 4, the minimum 0, the maximum 500 and
		// the mean 800 / 4 = 200.
		ColumnStatistics s = dp.queryForColumnStatistics(table("places"), "Pop", null);
		assertEquals(4, s.getCount());
		assertEquals(0, s.getMinimum().getInt());
		assertEquals(500, s.getMaximum().getInt());
		assertEquals(200, s.getMean(), 1e-9);
	}

	@Test
	void rowsWithoutGeometryAreReadAndCounted() throws Exception {
		// Row 1 has a point; row 2 has no geometry at all.
		TabTables.create(dir, "sparse", new String[] { "Name", "Pop" }, new int[] { 7, 4 },
				TabTables.feature(TabTables.point(1, 1), null, null, "mapped", 1),
				TabTables.feature(null, null, null, "unmapped", 3));
		// Null columns and null params are accepted, and the unmapped row is still returned.
		assertArrayEquals(new int[] { 1, 2 }, keys(dp.queryAll(table("sparse"), null, WGS84, null)));
		// A mean of (1 + 3) / 2 = 2 shows that the row without geometry is counted.
		assertEquals(2, dp.queryForColumnStatistics(table("sparse"), "Pop", null).getMean(), 1e-9);
		// Once every set is disposed, OpenFiles should report no open file starting with
		// "sparse.".
		assertEquals(0, OpenFiles.count(dir, "sparse."));
	}

	@Test
	void manyBlocksAndLongRingsAreReadWhole() throws Exception {
		Feature[] features = new Feature[81];
		// 80 points on a grid: x = i % 10 runs 0..9 and y = i / 10 runs 0..7, and point i gets key
		// i + 1.
		for (int i = 0; i < 80; i++)
			features[i] = TabTables.feature(TabTables.point(i % 10, i / 10), null, null, "p" + i);
		// 201 points at angles pi*i/100 from 0 to 2pi, so the first and last points coincide at
		// 60,50 and close a circle of radius 10 around 50,50.
		double[] ring = new double[2 * 201];
		for (int i = 0; i <= 200; i++) {
			ring[2 * i] = 50 + 10 * Math.cos(Math.PI * i / 100);
			ring[2 * i + 1] = 50 + 10 * Math.sin(Math.PI * i / 100);
		}
		features[80] = TabTables.feature(TabTables.poly(3, ring), null, null, "ring");
		TabTables.create(dir, "big", new String[] { "Name" }, new int[] { 7 }, features);

		assertEquals(81, keys(dp.queryAll(table("big"), null, WGS84, null)).length);
		// The rectangle x 4.5..6.5 by y 3.5..4.5 holds the points at y 4 with x 5 and 6, which are
		// i = 45 and 46, keys 46 and 47.
		assertArrayEquals(new int[] { 46, 47 },
				sorted(dp.queryInRect(table("big"), null, WGS84, new DoubleRect(4.5, 3.5, 6.5, 4.5), new QueryParams())));
		// Key 81 is the ring, the last feature added.
		FeatureSet fs = dp.queryByPrimaryKey(table("big"), null, WGS84, new PrimaryKey[] { new PrimaryKey(new Attribute(81)) }, null);
		VectorGeometry g = (VectorGeometry) fs.getNextFeature().getGeometry();
		double[] xy = new double[ring.length];
		g.getNextPointList().getNextPoints(xy, 0, 201);
		assertArrayEquals(ring, xy, 1e-5);
		// After rewind the same point list is read again from its start, and the assertion below
		// checks this second read.
		g.rewind();
		g.getNextPointList().getNextPoints(xy, 0, 201);
		fs.dispose();
		assertArrayEquals(ring, xy, 1e-5);
	}

	@Test
	void copyOfARegionReadsItsPoints() throws Exception {
		FeatureSet fs = dp.queryByPrimaryKey(table("places"), null, WGS84, new PrimaryKey[] { new PrimaryKey(new Attribute(4)) }, null);
		VectorGeometry g = (VectorGeometry) fs.getNextFeature().getGeometry();
		// getCopy is looked up by reflection on the runtime class. setAccessible lets invoke run
		// even where that class is not accessible from this package.
		Method getCopy = g.getClass().getMethod("getCopy");
		getCopy.setAccessible(true);
		VectorGeometry copy = (VectorGeometry) getCopy.invoke(g);
		double[] xy = new double[10], copied = new double[10];
		// The park region has five points, its closed square, and both the original and the copy
		// are read in full.
		g.getNextPointList().getNextPoints(xy, 0, 5);
		copy.getNextPointList().getNextPoints(copied, 0, 5);
		fs.dispose();
		assertArrayEquals(xy, copied, 1e-9);
	}

	@Test
	void dbfTableIsReadWithItsColumnsInItsCharset() throws Exception {
		// a dBase file beside a copy of the places geometry: Name C(10), Pop N(6,0), Founded D
		String[] rows = { "\u0141\u00f3d\u017a         70018500314", "beta         30019011102",
				"river          019011102", "park           018500314" };
		// Builds a dBase III file by hand: a 32-byte header, one 32-byte descriptor per field, a
		// terminator, then the records.
		ByteArrayOutputStream dbf = new ByteArrayOutputStream();
		// Bytes 4-7 hold the record count 4, little-endian. Bytes 8-9 hold the header length 129 =
		// 32 + 3 * 32 + 1, and bytes 10-11 the record length 25 = 1 + 10 + 6 + 8.
		dbf.write(new byte[] { 3, 99, 1, 1, 4, 0, 0, 0, (byte) 129, 0, 25, 0 });
		// The rest of the 32-byte header is zero.
		dbf.write(new byte[20]);
		String[] names = { "Name", "Pop", "Founded" };
		String types = "CND";
		int[] widths = { 10, 6, 8 };
		// Each descriptor has its name from byte 0, its type letter at byte 11 and its width at
		// byte 16; the decimal count stays 0.
		for (int i = 0; i < 3; i++) {
			byte[] d = new byte[32];
			System.arraycopy(names[i].getBytes("ASCII"), 0, d, 0, names[i].length());
			d[11] = (byte) types.charAt(i);
			d[16] = (byte) widths[i];
			dbf.write(d);
		}
		// 0x0D closes the field descriptors.
		dbf.write(0x0D);
		for (int i = 0; i < rows.length; i++)
			dbf.write((" " + rows[i]).getBytes("Cp1250"));
		// 0x1A marks the end of the data.
		dbf.write(0x1A);
		Files.write(new File(dir, "dbfplaces.dbf").toPath(), dbf.toByteArray());
		// The .map and .id files are copied from places, so the four records get the places
		// geometry in the same order.
		Files.copy(new File(dir, "places.map").toPath(), new File(dir, "dbfplaces.map").toPath());
		Files.copy(new File(dir, "places.id").toPath(), new File(dir, "dbfplaces.id").toPath());
		// The .tab declares a DBF-typed table in WindowsLatin2, the charset the records were
		// encoded in.
		Files.write(new File(dir, "dbfplaces.tab").toPath(), ("!table\n!version 300\n!charset WindowsLatin2\n\n"
				+ "Definition Table\n  Type DBF Charset \"WindowsLatin2\"\n  Fields 3\n    Name Char (10) ;\n"
				+ "    Pop Decimal (6, 0) ;\n    Founded Date ;\n").getBytes("ASCII"));

		FeatureSet fs = dp.queryByPrimaryKey(table("dbfplaces"), COLUMNS, WGS84,
				new PrimaryKey[] { new PrimaryKey(new Attribute(1)), new PrimaryKey(new Attribute(3)) }, null);
		Feature f = fs.getNextFeature();
		// The name comes back decoded, which shows the declared charset was applied.
		assertEquals("\u0141\u00f3d\u017a", f.getAttribute(0).getString());
		// The padded "   700" is read as the integer 700.
		assertEquals(700, f.getAttribute(1).getInt());
		assertEquals(date(1850, 3, 14), f.getAttribute(2).getDate());
		f = fs.getNextFeature();
		assertEquals("river", f.getAttribute(0).getString());
		assertEquals(2, f.getGeometry().getType());
		fs.dispose();
	}

	@Test
	void rasterTableIsHandedToTheProviderOfItsImage() throws Exception {
		// A blank 4 by 4 image to register.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "img.png"));
		Writer w = new FileWriter(new File(dir, "img.tab"));
		// The three control points pair ground coordinates with pixel positions, so the image
		// spans x 0..4.
		w.write("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  File \"img.png\"\n"
				+ "  Type \"RASTER\"\n  (0,4) (0,0) Label \"Pt 1\",\n  (4,4) (4,0) Label \"Pt 2\",\n"
				+ "  (4,0) (4,4) Label \"Pt 3\"\n  CoordSys Earth Projection 1, 104\n  Units \"degree\"\n");
		w.close();
		TableInfo ti = dp.getTableInfo(table("img"));
		assertTrue(ti.hasRaster());
		assertEquals(4, ti.getBounds().xmax, 1e-9);
		FeatureSet fs = dp.queryAll(table("img"), null, WGS84, new QueryParams());
		// A raster table yields a feature that carries the raster.
		assertNotNull(fs.getNextFeature().getRaster());
		fs.dispose();
	}

	@Test
	void readOnlyProviderWhenReadWriteIsOff() throws Exception {
		// Factory state is static, so the composite class is restored in finally, even on failure,
		// for the tests that run later.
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
