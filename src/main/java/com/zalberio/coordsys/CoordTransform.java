package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import java.util.HashMap;
import java.util.Map;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts coordinates from one CoordSys to another: out of the source's affine transform, from
 * the source reference system to the target's (projection and datum arithmetic by proj4j), and
 * into the target's affine transform. Between two non-earth systems only the unit changes;
 * between an earth and a non-earth system the values are passed on unchanged. Coordinate arrays
 * hold interleaved x,y pairs and are converted in place.
 */
public class CoordTransform
{
    /** Points per rectangle side sampled when a rectangle goes through a projection. */
    private static final int RECT_SAMPLES = 16;
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    /** proj4 systems by definition, shared by all transforms */
    private static final Map CRS_CACHE = new HashMap();

    private final AffineTransform m_srcAffine;
    private final AffineTransform m_dstAffine;
    /** proj4j transform source to target, null when the reference systems need none */
    private final BasicCoordinateTransform m_forward;
    private final BasicCoordinateTransform m_inverse;
    /** factor for a non-earth unit change, else 1 */
    private final double m_scale;
    private final ProjCoordinate m_in = new ProjCoordinate();
    private final ProjCoordinate m_out = new ProjCoordinate();

    public CoordTransform(CoordSys src, CoordSys dst)
    {
        m_srcAffine = src.getAffine();
        m_dstAffine = dst.getAffine();
        SpatialReferenceSystem s = src.getReferenceSystem();
        SpatialReferenceSystem d = dst.getReferenceSystem();
        String s4 = s.toProj4();
        String d4 = d.toProj4();
        if (!s.equals(d) && s4 != null && d4 != null) {
            CoordinateReferenceSystem sc = getCRS(s4);
            CoordinateReferenceSystem dc = getCRS(d4);
            m_forward = new BasicCoordinateTransform(sc, dc);
            m_inverse = new BasicCoordinateTransform(dc, sc);
        }
        else {
            m_forward = m_inverse = null;
        }
        m_scale = (s4 == null && d4 == null) ? d.getUnit().convert(1.0, s.getUnit()) : 1.0;
    }

    private static CoordinateReferenceSystem getCRS(String proj4)
    {
        synchronized (CRS_CACHE) {
            CoordinateReferenceSystem crs = (CoordinateReferenceSystem) CRS_CACHE.get(proj4);
            if (crs == null) {
                crs = CRS_FACTORY.createFromParameters(null, proj4);
                CRS_CACHE.put(proj4, crs);
            }
            return crs;
        }
    }

    public void forward(double[] pts, int n)
    {
        forward(pts, 0, n);
    }

    /**
     * Converts n points starting at array index off.
     */
    public void forward(double[] pts, int off, int n)
    {
        convert(pts, off, n, m_srcAffine, m_forward, m_scale, m_dstAffine);
    }

    public void inverse(double[] pts, int off, int n)
    {
        convert(pts, off, n, m_dstAffine, m_inverse, 1 / m_scale, m_srcAffine);
    }

    public void forward(DoublePoint p)
    {
        forward(p, p);
    }

    public void forward(DoublePoint src, DoublePoint dst)
    {
        double[] xy = {src.x, src.y};
        forward(xy, 0, 1);
        dst.x = xy[0];
        dst.y = xy[1];
    }

    /**
     * Replaces the rectangle by the bounds of its transformed outline.
     */
    public void forward(DoubleRect r)
    {
        forward(r, r);
    }

    public void forward(DoubleRect src, DoubleRect dst)
    {
        transformRect(src, dst, true);
    }

    public void inverse(DoubleRect r)
    {
        transformRect(r, r, false);
    }

    private void transformRect(DoubleRect src, DoubleRect dst, boolean forward)
    {
        // with a projection the sides are sampled, as their images may bend
        int k = (m_forward == null) ? 1 : RECT_SAMPLES;
        double[] pts = new double[8 * k];
        double w = src.xmax - src.xmin;
        double h = src.ymax - src.ymin;
        for (int i = 0; i < k; i++) {
            double f = (double) i / k;
            double[] side = {src.xmin + f * w, src.ymin, src.xmax, src.ymin + f * h,
                src.xmax - f * w, src.ymax, src.xmin, src.ymax - f * h};
            System.arraycopy(side, 0, pts, 8 * i, 8);
        }
        if (forward)
            forward(pts, 0, 4 * k);
        else
            inverse(pts, 0, 4 * k);
        dst.initBounds();
        for (int i = 0; i < pts.length; i += 2)
            if (!Double.isNaN(pts[i]) && !Double.isNaN(pts[i + 1]))
                dst.merge(pts[i], pts[i + 1]);
    }

    private void convert(double[] pts, int off, int n, AffineTransform from,
                         BasicCoordinateTransform proj, double scale, AffineTransform to)
    {
        if (from != null)
            from.safeInverse(pts, off, pts, off, n);
        if (proj != null) {
            for (int i = off; i < off + 2 * n; i += 2) {
                m_in.x = pts[i];
                m_in.y = pts[i + 1];
                m_in.z = 0;
                proj.transform(m_in, m_out);
                pts[i] = m_out.x;
                pts[i + 1] = m_out.y;
            }
        }
        else if (scale != 1.0) {
            for (int i = off; i < off + 2 * n; i++)
                pts[i] *= scale;
        }
        if (to != null)
            to.forward(pts, off, pts, off, n);
    }
}
