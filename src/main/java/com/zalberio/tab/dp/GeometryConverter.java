package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.geom.ArcGeometry;
import com.zalberio.tab.geom.EllipseFeature;
import com.zalberio.tab.geom.EllipseGeometry;
import com.zalberio.tab.geom.Geometry2;
import com.zalberio.tab.geom.LineFeature;
import com.zalberio.tab.geom.PointFeature;
import com.zalberio.tab.geom.PolygonFeature;
import com.zalberio.tab.geom.PolylineFeature;
import com.zalberio.tab.geom.PolylineGeometry;
import com.zalberio.tab.geom.RectFeature;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;

/**
 * Converts geometries between the TAB library and MapInfo Java representations.
 */
class GeometryConverter {

  /**
   * Converts the given tab point into a MapInfo Java point geometry, applying the given transformation.
   *
   * @param point     The point to be transformed.
   * @param trans     The transformation used to convert the point.
   * @param coordSys  The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB PointFeature
   */
  public static PointGeometryImpl getPointGeometry(PointFeature point, CoordTransform trans, CoordSys coordSys) throws Exception {
    // With trans null, the point is passed through unchanged and taken to be in coordSys already.
    DoublePoint pt = point.getPoint();

    if (trans != null) {
      trans.forward(pt);
    }

    return new PointGeometryImpl(pt, coordSys);
  }

  /**
   * Converts the given tab polyline geometry into a MapInfo Java polyline or polygon.
   *
   * @param geometry The polyline to be transformed.
   * @param trans    The transformation used to convert the polyline.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB PolylineGeometry
   */
  public static VectorGeometryImpl getVectorGeometry(PolylineGeometry geometry, CoordTransform trans, CoordSys coordSys) throws Exception {
    PointListImpl[] pointLists = new PointListImpl[geometry.getPointListCount()];

    // Rewinds first so the lists are read from the start, whatever position earlier readers left.
    geometry.rewind();
    for (int i = 0; i < pointLists.length; i++) {
      // The cast requires the TAB geometry to hand out PointListImpl. m_pts holds x,y pairs, so 10
      // doubles are 5 points.
      pointLists[i] = (PointListImpl) geometry.getNextPointList();
      if (trans != null) {
        trans.forward(pointLists[i].m_pts, pointLists[i].m_pts.length / 2);
      }
    }

    // polygons (type 3) keep their centroid as label point, everything else becomes a polyline (type 2)
    int type = geometry.getType() == 3 ? 3 : 2;
    // Stays null for polylines and when the polygon has no centroid.
    DoublePoint labelPoint = null;
    if (type == 3) {
      labelPoint = geometry.getCentroid();
      if (labelPoint != null && trans != null) {
        trans.forward(labelPoint);
      }
    }

    return new VectorGeometryImpl(type, coordSys, pointLists, labelPoint);
  }

  /**
   * Converts the given tab ellipse geometry into a MapInfo Java polygon.
   * <p/>
   * Note that the geometry won't in reality be an ellipse, but will be composed of 361 points in a polygon approximating the ellipse.
   *
   * @param geometry The ellipse to be transformed.
   * @param trans    The transformation used to convert the ellipse.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB EllipseGeometry
   */
  public static VectorGeometryImpl getVectorGeometry(EllipseGeometry geometry, CoordTransform trans, CoordSys coordSys) throws Exception {

    // Builds 361 points at whole degrees 0..360. The last uses 0 radians rather than 360 degrees,
    // so it repeats the first point exactly and closes the ring. (360 * degrees) / 360 is simply
    // degrees. For example, with center (0,0) and radii 10 and 5, degree 90 gives about (0, 5).
    int degrees = 0;
    PointListImpl[] pointLists = new PointListImpl[1];
    DoublePoint center = geometry.getCenter();
    double[] points = new double[361 * 2];
    int i = 0;
    int j = 0;
    while (i < 361) {
      double radian;
      if (degrees == 360) {
        radian = 0;
      } else {
        radian = MathUtil.degreesToRadians((double) (360 * degrees) / 360);
      }
      points[j++] = center.x + geometry.getRadiusX() * Math.cos(radian);
      points[j++] = center.y + geometry.getRadiusY() * Math.sin(radian);
      i++;
      degrees += 1;
    }

    if (trans != null) {
      trans.forward(points, 361);
    }

    pointLists[0] = new PointListImpl(points);

    return new VectorGeometryImpl(3, coordSys, pointLists);
  }

  /**
   * Converts the given tab arc geometry into a MapInfo Java polyline of 360 points.
   *
   * @param geometry The arc to be transformed.
   * @param trans    The transformation used to convert the arc.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the ArcGeometry
   */
  public static VectorGeometryImpl getVectorGeometry(ArcGeometry geometry, CoordTransform trans, CoordSys coordSys) throws Exception {
    // Spreads 360 points over begin..end inclusive with a step of (end - begin) / 359, so the last
    // point lands exactly on the end angle. For example, 0..90 steps about 0.2507 degrees. The
    // angles are those of the .MAP's integer space, so each offset takes the sign of its axis
    // there. The result is left open as a type 2 polyline.
    int degrees = 0;
    PointListImpl[] pointLists = new PointListImpl[1];
    DoublePoint center = geometry.getCenter();
    double[] points = new double[360 * 2];
    int i = 0;
    int j = 0;
    while (i < 360) {
      double radian;
      radian = MathUtil.degreesToRadians(geometry.getBeginAngle() + (degrees * (geometry.getEndAngle() - geometry.getBeginAngle()) / (360 - 1)));
      points[j++] = center.x + geometry.getSignX() * geometry.getRadiusX() * Math.cos(radian);
      points[j++] = center.y + geometry.getSignY() * geometry.getRadiusY() * Math.sin(radian);
      i++;
      degrees += 1;
    }

    if (trans != null) {
      trans.forward(points, 360);
    }

    pointLists[0] = new PointListImpl(points);

    return new VectorGeometryImpl(2, coordSys, pointLists);
  }

  /**
   * Converts the given tab line feature into a MapInfo Java polyline.
   *
   * @param feature The line to be transformed.
   * @param trans   The transformation used to convert the line.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB LineFeature
   */
  public static VectorGeometryImpl getVectorGeometry(LineFeature feature, CoordTransform trans, CoordSys coordSys) throws Exception {
    PointListImpl[] pointLists = new PointListImpl[1];
    DoublePoint point1 = feature.getPoint1();
    DoublePoint point2 = feature.getPoint2();
    // Two points as four doubles, in point1, point2 order.
    double[] points = {point1.x, point1.y, point2.x, point2.y};
    if (trans != null) {
      trans.forward(points, 2);
    }

    pointLists[0] = new PointListImpl(points);

    return new VectorGeometryImpl(2, coordSys, pointLists);
  }

  /**
   * Converts the given tab rectangle feature into a MapInfo Java polygon.
   *
   * @param feature The rectangle to be transformed.
   * @param trans   The transformation used to convert the polygon.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB RectFeature
   */
  public static VectorGeometryImpl getVectorGeometry(RectFeature feature, CoordTransform trans, CoordSys coordSys) throws Exception {
    PointListImpl[] pointLists = new PointListImpl[1];
    DoubleRect rect = feature.getBounds();
    // Five points, with the first corner repeated at the end to close the ring.
    double[] points = {rect.xmin, rect.ymin,
      rect.xmin, rect.ymax,
      rect.xmax, rect.ymax,
      rect.xmax, rect.ymin,
    rect.xmin, rect.ymin};
    if (trans != null) {
      trans.forward(points, 5);
    }

    pointLists[0] = new PointListImpl(points);

    return new VectorGeometryImpl(3, coordSys, pointLists);
  }

  /**
   * Converts the given tab feature, a rectangle with oval corners, into a MapInfo Java polygon.
   * <p/>
   * The corners are approximated, giving a polygon of 41 points.
   *
   * @param feature The feature to be transformed.
   * @param trans   The transformation used to convert the polygon.
   * @param coordSys The coordinate system of the result.
   * @return the MapInfo Java equivalent of the TAB EllipseFeature
   */
  public static VectorGeometryImpl getVectorGeometry(EllipseFeature feature, CoordTransform trans, CoordSys coordSys) throws Exception {
    PointListImpl[] pointLists = new PointListImpl[1];
    // Builds 41 points: 10 per corner plus a closing point. quarter is 0 for j 0-9, 1 for 10-19, 2
    // for 20-29 and 3 for 30-39. For j 40 it is (160/40)%4 = 0, and that angle of 0 repeats j 0.
    // Quarters 0..3 are centred inset by the oval radii from the (xmax,ymax), (xmin,ymax),
    // (xmin,ymin) and (xmax,ymin) corners.
    double[] points = new double[41 * 2];
    double radiusX = feature.getOvalRadiusX();
    double radiusY = feature.getOvalRadiusY();
    DoubleRect rect = feature.getBounds();
    int i = 0;
    for (int j = 0; j < 41; j++) {
      int quarter = (((j * 4) / 40) % 4);
      double centerX;
      if (quarter == 0 || quarter == 3) {
        centerX = (rect.xmax - radiusX);
      } else {
        centerX = (rect.xmin + radiusX);
      }
      double centerY;
      if (quarter == 0 || quarter == 1) {
        centerY = (rect.ymax - radiusY);
      } else {
        centerY = (rect.ymin + radiusY);
      }
      // Each corner sweeps 90 degrees in steps of 90/9 = 10 degrees. For example, j = 25 gives 180
      // + 50 = 230 degrees.
      double radian = MathUtil.degreesToRadians(90 * quarter + ((j % 10) * (90.0 / (10 - 1))));
      points[i++] = centerX + radiusX * Math.cos(radian);
      points[i++] = centerY + radiusY * Math.sin(radian);
    }

    if (trans != null) {
      trans.forward(points, 41);
    }

    pointLists[0] = new PointListImpl(points);

    return new VectorGeometryImpl(3, coordSys, pointLists);
  }

  /**
   * Transforms the given MapInfo Java geometry into a tab library geometry of the matching type.
   *
   * @param geometry The geometry to be transformed.
   * @param inputRendition rendition
   * @param table tab table
   * @return the tab equivalent of the MapInfo Java geometry.
   */
  public static Geometry2 getGeometry(Geometry geometry, TABRendition inputRendition, MapInfoTable table) throws TABException, Exception {
    // Only types 1, 2 and 3 are handled, cast to PointGeometry or VectorGeometry. Any other type
    // throws.
    switch (geometry.getType()) {
      case 1:
        return getPointGeometry((PointGeometry) geometry, inputRendition, table);
      case 2:
        return getPolylineGeometry((VectorGeometry) geometry, inputRendition, table);
      case 3:
        return getPolygonGeometry((VectorGeometry) geometry, inputRendition, table);
      default:
        throw new TABException("Unable to convert MapXtreme Java geometry (" + geometry.getType() + ") to a tab library geometry.");
    }
  }

  /**
   * Transforms the given MapInfo Java PointGeometry into a tab library PointFeature.
   *
   * @param geometry The PointGeometry to be transformed.
   * @param inputRendition rendition
   * @param table tab table
   * @return the tab equivalent of the MapInfo Java geometry.
   */
  public static PointFeature getPointGeometry(PointGeometry geometry, TABRendition inputRendition, MapInfoTable table)
    throws Exception {
    // Always converts into the table's coordinate system, even when both systems are equal.
    CoordTransform trans = new CoordTransform(geometry.getCoordSys(), table.getCoordSys());
    DoublePoint pt = new DoublePoint();
    geometry.getPoint(pt);
    trans.forward(pt);
    // Without a symbol, the point is written with the font and font pen instead.
    if (inputRendition.getSymbol() == null) {
      return new PointFeature(pt, inputRendition.getFont(), inputRendition.getFontPen());
    } else {
      return new PointFeature(pt, inputRendition.getSymbol());
    }
  }

  /**
   * Transforms the given MapInfo Java VectorGeometry into a tab library PolygonFeature.
   *
   * @param geometry The VectorGeometry to be transformed.
   * @param inputRendition rendition
   * @param table tab table
   * @return the tab equivalent of the MapInfo Java geometry.
   */
  public static PolygonFeature getPolygonGeometry(VectorGeometry geometry, TABRendition inputRendition, MapInfoTable table)
    throws Exception {
    double[][] pointLists = transformPointLists(geometry, table.getCoordSys());

    // The label point, when present, gets the same transformation as the vertices. A null label
    // point is passed on as null.
    DoublePoint labelPoint = geometry.getLabelPoint(null);
    if (labelPoint != null) {
      new CoordTransform(geometry.getCoordSys(), table.getCoordSys()).forward(labelPoint);
    }

    return new PolygonFeature(pointLists, labelPoint, inputRendition.getPen(), inputRendition.getBrush());
  }

  /**
   * Transforms the given MapInfo Java VectorGeometry into a tab library PolylineFeature.
   *
   * @param geometry The VectorGeometry to be transformed.
   * @param inputRendition rendition
   * @param table tab table
   * @return the tab equivalent of the MapInfo Java geometry.
   */
  public static PolylineFeature getPolylineGeometry(VectorGeometry geometry, TABRendition inputRendition, MapInfoTable table)
    throws Exception {
    double[][] pointLists = transformPointLists(geometry, table.getCoordSys());

    DoublePoint labelPoint = geometry.getLabelPoint(null);
    if (labelPoint != null) {
      new CoordTransform(geometry.getCoordSys(), table.getCoordSys()).forward(labelPoint);
    }

    return new PolylineFeature(pointLists, labelPoint, inputRendition.getPen());
  }

  /**
   * Reads from the geometry's current position without rewinding first, then rewinds at the end.
   * This leaves the geometry at its first point list for the next reader. Each list becomes
   * pointCount * 2 doubles of x,y pairs.
   */
  private static double[][] transformPointLists(VectorGeometry geometry, CoordSys targetCoordSys) throws Exception {
    CoordTransform trans = new CoordTransform(geometry.getCoordSys(), targetCoordSys);
    int count = geometry.getPointListCount();
    double[][] pts = new double[count][];
    for (int i = 0; i < count; i++) {
      PointList pointList = geometry.getNextPointList();
      int pointCount = pointList.getPointCount();
      pts[i] = new double[pointCount * 2];

      pointList.getNextPoints(pts[i], 0, pointCount);
      trans.forward(pts[i], pointCount);
    }
    geometry.rewind();

    return pts;
  }
}
