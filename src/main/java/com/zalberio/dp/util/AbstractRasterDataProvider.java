package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * The DataProvider of a raster table, over the hooks its subclasses implement for one raster
 * format. A rectangle query gives one feature whose raster draws that part of the image: the
 * source window in raster pixels comes through the affine transform the registration points
 * define (map to raster), and the destination rectangle is the query rectangle in the caller's
 * CoordSys, so a pixel CoordSys gives device pixels. A point query gives the cell value at the
 * point, for providers that have one.
 */
public abstract class AbstractRasterDataProvider implements DataProvider {

  /**
   * The raster drawing the source window (raster pixels) into the destination rectangle, in
   * inclusive device pixels: xmax and ymax are the last pixel's.
   */
  protected abstract MIRaster getRaster(TableDescHelper tableDescHelper, DoubleRect srcRasterRect,
                                        DoubleRect destRect, RasterRendition rendition) throws Exception;

  /** The size of the raster in pixels. */
  protected abstract Dimension getRasterDimension(TableDescHelper tableDescHelper) throws Exception;

  protected abstract TableInfo getTableInfo(TableDescHelper tableDescHelper, boolean readOnly) throws Exception;

  /** Whether the image at the URL can be opened by this provider. */
  public abstract boolean loadImage(String name, URL url) throws IOException;

  /**
   * The table name: the base name of the TAB file, or of the raster when there is none.
   */
  public static String createTableName(RasterTableDescHelper helper) {
    String name = helper.getTableName() != null ? helper.getTableName() : helper.getRasterUrl();
    return FileUtilities.getBaseFilenameFromPath(name);
  }

  /** The coordinate system of the map registration points. */
  protected CoordSys getRasterCoordSys(TableDescHelper tableDescHelper) throws Exception {
    return tableDescHelper.getCoordSys();
  }

  /** The map registration points (x,y pairs) of the descriptor, or null. */
  public double[] getMapRegistrationPoints(RasterTableDescHelper helper) throws Exception {
    return helper.getMapRegistrationPoints();
  }

  /** The raster registration points (x,y pairs, in pixels) of the descriptor, or null. */
  public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) throws Exception {
    return helper.getRasterRegistrationPoints();
  }

  /** The number of registration points of the descriptor, 0 when it has none. */
  public int getNumberOfRegistrationPoints(RasterTableDescHelper helper) {
    return helper.getNumberOfRegistrationPoints();
  }

  /**
   * The bounds, in the raster's CoordSys, of the image corners taken through the registration.
   */
  protected DoubleRect getBounds(TableDescHelper tableDescHelper) throws Exception {
    Dimension d = getRasterDimension(tableDescHelper);
    double[] pts = corners(new DoubleRect(0, 0, d.width, d.height));
    getMapToRaster((RasterTableDescHelper) tableDescHelper).inverseTransform(pts, 0, pts, 0, 4);
    return bounds(pts);
  }

  /**
   * The cell value at a point given in raster pixels; null where the raster has none.
   */
  protected Attribute getValue(TableDescHelper tableDescHelper, DoublePoint rasterPoint) throws Exception {
    return null;
  }

  /**
   * The affine transform from map to raster coordinates that fits the registration points
   * (exactly for three, by least squares for more).
   */
  protected AffineTransform getMapToRaster(RasterTableDescHelper helper) throws Exception {
    double[] map = getMapRegistrationPoints(helper);
    double[] raster = getRasterRegistrationPoints(helper);
    int n = getNumberOfRegistrationPoints(helper);
    double mx = 0, my = 0;
    for (int i = 0; i < n; i++) {
      mx += map[2 * i] / n;
      my += map[2 * i + 1] / n;
    }
    // normal equations of x' = a*u + b*v + c over the centred map coordinates u, v
    double suu = 0, suv = 0, svv = 0, sx = 0, sy = 0, sux = 0, svx = 0, suy = 0, svy = 0;
    for (int i = 0; i < n; i++) {
      double u = map[2 * i] - mx, v = map[2 * i + 1] - my;
      double x = raster[2 * i], y = raster[2 * i + 1];
      suu += u * u; suv += u * v; svv += v * v;
      sx += x; sy += y;
      sux += u * x; svx += v * x; suy += u * y; svy += v * y;
    }
    double det = suu * svv - suv * suv;
    if (n < 3 || det == 0) {
      throw new IllegalArgumentException("The registration points do not span the raster");
    }
    double a = (sux * svv - svx * suv) / det, b = (svx * suu - sux * suv) / det;
    double d = (suy * svv - svy * suv) / det, e = (svy * suu - suy * suv) / det;
    double c = sx / n - a * mx - b * my, f = sy / n - d * mx - e * my;
    return new AffineTransform(a, d, b, e, c, f);
  }

  public void dispose() throws Exception {
  }

  /** The table info; read-only unless the descriptor says otherwise. */
  public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {
    boolean readOnly = !(tableDescHelper instanceof RasterTableDescHelper)
        || ((RasterTableDescHelper) tableDescHelper).isReadOnly();
    return getTableInfo(tableDescHelper, readOnly);
  }

  /** The whole raster, drawn into its bounds in the given CoordSys. */
  public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                             QueryParams queryParams) throws Exception {
    DoubleRect rect = new DoubleRect();
    new CoordTransform(getRasterCoordSys(tableDescHelper), coordSys).forward(getBounds(tableDescHelper), rect);
    return queryInRect(tableDescHelper, includeCols, coordSys, rect, queryParams);
  }

  /**
   * One feature whose raster draws the part of the image in the rectangle into that rectangle
   * (given in coordSys); no feature when the image lies outside it.
   */
  public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                DoubleRect rect, QueryParams queryParams) throws Exception {
    RasterTableDescHelper helper = (RasterTableDescHelper) tableDescHelper;
    CoordSys rasterCoordSys = getRasterCoordSys(tableDescHelper);
    AffineTransform mapToRaster = getMapToRaster(helper);
    double[] pts = corners(rect);
    new CoordTransform(coordSys, rasterCoordSys).forward(pts, 4);
    mapToRaster.transform(pts, 0, pts, 0, 4);
    DoubleRect src = bounds(pts);
    // the whole pixels of the window that are on the image, and where they go
    Dimension d = getRasterDimension(tableDescHelper);
    DoubleRect clip = new DoubleRect(Math.max(Math.floor(src.xmin + 1e-6), 0), Math.max(Math.floor(src.ymin + 1e-6), 0),
                                     Math.min(Math.ceil(src.xmax - 1e-6), d.width), Math.min(Math.ceil(src.ymax - 1e-6), d.height));
    if (src.xmax <= 0 || src.ymax <= 0 || src.xmin >= d.width || src.ymin >= d.height) {
      return new RasterFeatureSet(tableDescHelper, null);
    }
    DoubleRect dest = rect;
    if (clip.xmin != src.xmin || clip.ymin != src.ymin || clip.xmax != src.xmax || clip.ymax != src.ymax) {
      pts = corners(clip);
      mapToRaster.inverseTransform(pts, 0, pts, 0, 4);
      new CoordTransform(rasterCoordSys, coordSys).forward(pts, 4);
      dest = bounds(pts);
    }
    MIRaster raster = getRaster(tableDescHelper, clip, new DoubleRect(dest.xmin, dest.ymin, dest.xmax - 1, dest.ymax - 1),
                                helper.getRasterRendition());
    return new RasterFeatureSet(tableDescHelper, raster);
  }

  /** As queryInRect over the region's bounds. */
  public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                  Geometry region, QueryParams queryParams) throws Exception {
    DoubleRect rect = new DoubleRect();
    new CoordTransform(region.getCoordSys(), coordSys).forward(region.getBounds(), rect);
    return queryInRect(tableDescHelper, includeCols, coordSys, rect, queryParams);
  }

  /**
   * The cell value at the point (given in querySys) as a point feature in coordSys; no feature
   * where the raster has no value.
   */
  public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                 DoublePoint point, CoordSys querySys, QueryParams queryParams) throws Exception {
    RasterTableDescHelper helper = (RasterTableDescHelper) tableDescHelper;
    double[] xy = {point.x, point.y};
    new CoordTransform(querySys, getRasterCoordSys(tableDescHelper)).forward(xy, 1);
    double[] pixel = new double[2];
    getMapToRaster(helper).transform(xy, 0, pixel, 0, 1);
    Attribute value = getValue(tableDescHelper, new DoublePoint(pixel[0], pixel[1]));
    new CoordTransform(getRasterCoordSys(tableDescHelper), coordSys).forward(xy, 1);
    return new GridCellValueFeatureSet((RasterTableInfo) getTableInfo(tableDescHelper), coordSys,
                                       new Attribute[] {value}, xy);
  }

  public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                  DoublePoint center, double radius, Unit unit, QueryParams queryParams) throws Exception {
    throw new UnsupportedOperationException("Raster tables are queried by rectangle, region or point");
  }

  public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                      PrimaryKey[] keys, QueryParams queryParams) throws Exception {
    throw new UnsupportedOperationException("Raster tables have no keys");
  }

  public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] includeCols, CoordSys coordSys,
                                     Attribute value, String column, QueryParams queryParams) throws Exception {
    throw new UnsupportedOperationException("Raster tables have no columns");
  }

  public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List includeCols,
                                      List searchCols, List operators, List values, QueryParams queryParams) throws Exception {
    throw new UnsupportedOperationException("Raster tables have no columns");
  }

  public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String column,
                                                   QueryParams queryParams) throws Exception {
    throw new UnsupportedOperationException("Raster tables have no columns");
  }

  private static double[] corners(DoubleRect r) {
    return new double[] {r.xmin, r.ymin, r.xmax, r.ymin, r.xmin, r.ymax, r.xmax, r.ymax};
  }

  private static DoubleRect bounds(double[] pts) {
    DoubleRect r = new DoubleRect();
    r.initBounds();
    for (int i = 0; i < pts.length; i += 2) {
      r.merge(pts[i], pts[i + 1]);
    }
    return r;
  }

  /** The result of a rectangle query: one feature holding the raster, or none. */
  private class RasterFeatureSet implements FeatureSet {

    private TableDescHelper m_tdh;
    private Feature m_feature;
    private boolean m_done;

    RasterFeatureSet(TableDescHelper tdh, final MIRaster raster) {
      m_tdh = tdh;
      if (raster != null) {
        m_feature = new FeatureImpl() {
          public MIRaster getRaster() {
            return raster;
          }
        };
      }
    }

    public Feature getNextFeature() throws Exception {
      Feature f = m_done ? null : m_feature;
      m_done = true;
      return f;
    }

    public Rendition getRendition() throws Exception {
      return null;
    }

    public TableInfo getTableInfo() throws Exception {
      return AbstractRasterDataProvider.this.getTableInfo(m_tdh);
    }

    public boolean isRewindable() {
      return true;
    }

    public void rewind() throws Exception {
      m_done = false;
    }

    public void dispose() throws Exception {
    }
  }
}
