package com.zalberio.example;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dataprovider.tab.DataProviderFactory;
import com.zalberio.dataprovider.tab.TABTableDescHelper;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Reads a native TAB table the way a host does: ReadTable dir table [xmin ymin xmax ymax].
 * Prints the table info, then each feature (all of them, or those in the rectangle) with its key,
 * attributes, geometry kind and bounds. Coordinates are shown in longitude/latitude (WGS 84),
 * or in the table's own system for a non-earth table. For a raster table,
 * ReadTable dir table out.png width height draws the table into a PNG of that size.
 */
public class ReadTable {
	private static final String[] KINDS = { "none", "point", "line", "region" };

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 5 && args.length != 6 && args.length != 9) {
			System.err.println("usage: ReadTable dir table [xmin ymin xmax ymax | out.png width height [xmin ymin xmax ymax]]");
			System.exit(2);
		}
		DataProvider dp = DataProviderFactory.getDataProvider(args[0]);
		TABTableDescHelper table = new TABTableDescHelper();
		table.setTableName(args[1]);
		TableInfo ti = dp.getTableInfo(table);

		String[] columns = new String[ti.getColumnCount()];
		System.out.println("table " + args[1] + ": " + columns.length + " columns");
		for (int i = 0; i < columns.length; i++) {
			columns[i] = ti.getColumnName(i);
			System.out.println("  " + columns[i] + " (type " + ti.getColumnType(i) + ")");
		}
		int[] key = ti.getPrimaryKeyInfo();
		System.out.println("key: " + (key == null || key.length == 0 ? "none" : ti.getColumnName(key[0])));
		CoordSys cs = ti.getCoordSys().isNonEarth() ? ti.getCoordSys() : CoordSys.longLatWGS84;
		DoubleRect bounds = ti.getBounds();
		new CoordTransform(ti.getCoordSys(), cs).forward(bounds);
		System.out.println("coordsys: " + ti.getCoordSys().toMapBasicString());
		System.out.println("bounds: " + bounds);

		FeatureSet fs;
		if (args.length == 6) {
			fs = dp.queryInRect(table, columns, cs, rect(args, 2), new QueryParams());
		} else if (args.length >= 5) {
			fs = draw(dp, table, ti, args.length == 9 ? rect(args, 5) : ti.getBounds(), args[2],
					Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		} else {
			fs = dp.queryAll(table, columns, cs, new QueryParams());
		}
		try {
			for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
				PrimaryKey pk = f.getPrimaryKey();
				StringBuffer line = new StringBuffer(pk == null ? "-" : pk.getAttribute(0).toString());
				for (int i = 0; i < f.getAttributeCount(); i++)
					line.append(i == 0 ? " | " : ", ").append(f.getAttribute(i));
				Geometry g = f.getGeometry();
				line.append(" | ").append(g == null ? "no geometry" : KINDS[g.getType()] + " " + g.getBounds());
				System.out.println(line);
			}
		} finally {
			fs.dispose();
			dp.dispose();
		}
	}

	private static DoubleRect rect(String[] args, int i) {
		return new DoubleRect(Double.parseDouble(args[i]), Double.parseDouble(args[i + 1]),
				Double.parseDouble(args[i + 2]), Double.parseDouble(args[i + 3]));
	}

	/**
	 * Draws the part b (in the table's CoordSys) of a raster table into a w x h PNG: the query
	 * asks for b in a CoordSys whose coordinates are the PNG's pixels, and the feature's raster
	 * draws them.
	 */
	private static FeatureSet draw(DataProvider dp, TABTableDescHelper table, TableInfo ti, DoubleRect b,
			String png, int w, int h) throws Exception {
		CoordSys pixels = new CoordSys(ti.getCoordSys(), new AffineTransform(w / b.width(),
				-b.xmin * w / b.width(), -h / b.height(), b.ymax * h / b.height()));
		FeatureSet fs = dp.queryInRect(table, null, pixels, new DoubleRect(0, 0, w, h), new QueryParams());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		fs.getNextFeature().getRaster().draw(image);
		ImageIO.write(image, "png", new File(png));
		System.out.println("drawn into " + png);
		return fs;
	}
}
