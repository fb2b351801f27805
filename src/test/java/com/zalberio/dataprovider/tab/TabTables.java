/*
 * Builds the test tables in a directory. create writes rows through CompositeTABDataProvider,
 * index adds indexes through MapInfoTable, and places combines both for the shared table. feature
 * wraps a geometry, two renditions and values as a Feature: Integer becomes an int attribute, Date
 * a date attribute, and anything else is cast to String. point and poly make geometries in the
 * same WGS 84 coordinate system the tests query in.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Test tables written through the read-write provider, in longitude/latitude (WGS 84).
 * "places": Name (char, indexed), Pop (integer), Founded (date, indexed), Label (char, the
 * label rendition column); rows 1 alpha (point 10 50), 2 beta (point 11 51), 3 river (polyline
 * 0 0, 5 5, 10 0), 4 park (region square 20 20 to 24 24, red pen, green brush).
 */
public final class TabTables {
	static final CoordSys WGS84 = CoordSys.longLatWGS84;
	/**
	 * Width 2, solid, red: the pen the read test expects on river and park.
	 */
	static final Pen RED_PEN = new Pen(2, Pen.PATTERN_SOLID, Color.red);
	static final Brush GREEN = new Brush(Color.green, Color.white, false, Brush.PATTERN_SOLID);

	private TabTables() {
	}

	/**
	 * clear() zeroes the time fields, so dates made here equal those read back. The month is
	 * passed 1-based and Calendar wants 0-based. The default time zone is used.
	 */
	static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/**
	 * The name may also be a full path, as the seamabs test uses.
	 */
	static TABTableDescHelper table(String name) {
		TABTableDescHelper t = new TABTableDescHelper();
		t.setTableName(name);
		return t;
	}

	static Feature feature(final Geometry g, final Rendition r, final Rendition label, final Object... values) {
		final Attribute[] a = new Attribute[values.length];
		for (int i = 0; i < a.length; i++) {
			Object v = values[i];
			// A null value is neither Integer nor Date, so it goes to the String constructor. Any
			// other type fails the String cast.
			a[i] = v instanceof Integer ? new Attribute(((Integer) v).intValue())
					: v instanceof Date ? new Attribute((Date) v) : new Attribute((String) v);
		}
		return new Feature() {
			// No key is given; rows are added through addFeature.
			public PrimaryKey getPrimaryKey() { return null; }
			public Geometry getGeometry() { return g; }
			public int getAttributeCount() { return a.length; }
			public Attribute getAttribute(int i) { return a[i]; }
			public Rendition getRendition() { return r; }
			public Rendition getLabelRendition() { return label; }
			public MIRaster getRaster() { return null; }
		};
	}

	static Geometry point(double x, double y) {
		return new PointGeometryImpl(new DoublePoint(x, y), WGS84);
	}

	/**
	 * The type is 2 for a polyline and 3 for a region here. xy holds x,y pairs of a single part.
	 */
	static Geometry poly(int type, double... xy) {
		return new VectorGeometryImpl(type, WGS84, new PointListImpl[] { new PointListImpl(xy) });
	}

	/** Creates a table through the read-write provider and adds the features to it. */
	static void create(File dir, String name, String[] columns, int[] types, Feature... features) throws Exception {
		// A fresh provider each call, disposed at the end so the files are complete before any
		// test reads them.
		UpdateableDataProvider w = new CompositeTABDataProvider(dir.getPath());
		w.createTable(new TableInfoImpl(name, WGS84, columns, types, columns.length, null, false, null));
		TABTableDescHelper t = table(name);
		// A Label column is made the label rendition column, so the labels given with the features
		// are stored.
		if (java.util.Arrays.asList(columns).contains("Label"))
			t.setLabelRenditionColumn("Label", RenditionType.mapbasic);
		for (int i = 0; i < features.length; i++)
			w.addFeature(t, features[i]);
		w.dispose();
	}

	/** Indexes the named columns, through the write engine. */
	static void index(File dir, String name, String... columns) throws Exception {
		// Opens the table exclusively for writing; the finally block releases it even if an index
		// fails.
		MapInfoTable mt = MapInfoTable.open(dir.getPath(), name, MapInfoTable.EXCLUSIVE_READ_WRITE);
		try {
			TableDescriptor md = mt.getMetaData();
			// Names are matched exactly, and a name no column has is skipped.
			for (int i = 0; i < md.getColumnCount(); i++)
				for (int c = 0; c < columns.length; c++)
					if (md.getColumnMetaData(i).getName().equals(columns[c]))
						mt.createIndex(md.getColumnMetaData(i));
		} finally {
			mt.dispose();
		}
	}

	public static void places(File dir) throws Exception {
		// The Arial font name is what the read test checks on each label rendition.
		TABRendition label = new TABRendition(new Style[] { new FontName("Arial"),
				new FontStyle((char) 0, 10, (short) 1, (short) 0, Color.blue, null) });
		Date d1 = date(1850, 3, 14), d2 = date(1901, 11, 2);
		// Every row has an empty Label value; the label rendition is passed with the feature
		// instead.
		create(dir, "places", new String[] { "Name", "Pop", "Founded", "Label" }, new int[] { 7, 4, 8, 7 },
				feature(point(10, 50), null, label, "alpha", 500, d1, ""),
				feature(point(11, 51), null, label, "beta", 300, d2, ""),
				feature(poly(2, 0, 0, 5, 5, 10, 0), new TABRendition(new Style[] { RED_PEN }), label,
						"river", 0, d2, ""),
				feature(poly(3, 20, 20, 24, 20, 24, 24, 20, 24, 20, 20),
						new TABRendition(new Style[] { RED_PEN, GREEN }), label, "park", 0, d1, ""));
		// Pop gets no index, so searches on it go without one.
		index(dir, "places", "Name", "Founded");
	}
}
