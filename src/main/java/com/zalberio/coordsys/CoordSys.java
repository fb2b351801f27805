package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Tokenizer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A coordinate system: a reference system (geographic, projected or non-earth) and an optional
 * affine transform from the reference system's coordinates to this system's own coordinates.
 * It reads and writes MapBasic CoordSys clauses:
 * <pre>
 * CoordSys Earth Projection type, datum, "unit", params... [Affine Units "unit", A,B,C,D,E,F] [Bounds (x1, y1) (x2, y2)]
 * CoordSys NonEarth Units "unit" [Affine Units "unit", A,B,C,D,E,F] [Bounds (x1, y1) (x2, y2)]
 * </pre>
 * Type 1 (longitude/latitude) has no unit and no parameters. The datum is a number, or
 * 999, ellipsoid, dx, dy, dz, or 9999, ellipsoid, dx, dy, dz, rx, ry, rz, scale, prime meridian.
 */
public class CoordSys
{
    public static final CoordSys longLatWGS84 =
        new CoordSys(HorizontalDatum.createGeographic(104));
    public static final CoordSys longLatDatumless =
        new CoordSys(GeographicCoordinateSystem.datumless);

    private final SpatialReferenceSystem m_srs;
    /** null when there is none */
    private final AffineTransform m_affine;
    /** the unit named by the Affine clause; null for the reference system's unit */
    private final Unit m_affineUnit;
    /** the Bounds of the clause, or null */
    private final DoubleRect m_bounds;

    public CoordSys(SpatialReferenceSystem srs)
    {
        this(srs, null, null, null);
    }

    /**
     * A coordinate system whose coordinates are the reference system's taken through affine, as
     * a .MAP header gives it. The quadrant and resolution describe that space and are already
     * part of affine, so they are not kept.
     */
    public CoordSys(SpatialReferenceSystem srs, AffineTransform affine, int quadrant,
                    double resolution)
    {
        this(srs, affine, null, null);
    }

    /**
     * The coordinate system whose coordinates are those of base taken through affine, for
     * example device pixels. With the identity it is a copy of base.
     */
    public CoordSys(CoordSys base, AffineTransform affine)
    {
        this(base.m_srs, base.m_affine == null ? affine
             : new AffineTransform(base.m_affine, affine), base.m_affineUnit,
             affine.isIdentity() ? base.m_bounds : null);
    }

    private CoordSys(SpatialReferenceSystem srs, AffineTransform affine, Unit affineUnit,
                     DoubleRect bounds)
    {
        m_srs = srs;
        m_affine = (affine == null || affine.isIdentity()) ? null : affine;
        m_affineUnit = affineUnit;
        m_bounds = bounds;
    }

    /**
     * The reference system of a .MAP header: non-earth (type 0), longitude/latitude (1), or the
     * projection of the given MapInfo number with its (up to 6) parameters.
     */
    public static SpatialReferenceSystem createReferenceSystem(int type, LinearUnit unit,
                                                               HorizontalDatum datum,
                                                               PrimeMeridian primeMeridian,
                                                               double[] params)
    {
        if (type == 0)
            return new NonEarthCoordinateSystem(unit);
        GeographicCoordinateSystem geo = new GeographicCoordinateSystem(datum, primeMeridian);
        if (type == 1)
            return geo;
        return new ProjectedCoordinateSystem(geo, new MIProProjection(type, unit, params));
    }

    public static CoordSys createFromMapBasic(String clause) throws IOException
    {
        return createFromMapBasic(new Tokenizer(new BufferedReader(new StringReader(clause))));
    }

    /**
     * Reads a CoordSys clause (the CoordSys keyword is optional) and leaves the tokenizer on the
     * first token after it.
     */
    public static CoordSys createFromMapBasic(Tokenizer t) throws IOException
    {
        if (t.looktok("coordsys"))
            t.gettok();
        SpatialReferenceSystem srs = null;
        boolean nonEarth = t.looktok("nonearth");
        if (nonEarth)
            t.gettok();
        else {
            t.matchtok("earth");
            if (t.looktok("projection")) {
                t.gettok();
                srs = readProjection(t, false);
            }
            else
                srs = GeographicCoordinateSystem.datumless;
        }
        AffineTransform affine = null;
        Unit affineUnit = null;
        DoubleRect bounds = null;
        while (true) {
            if (nonEarth && srs == null && t.looktok("units")) {
                t.gettok();
                srs = new NonEarthCoordinateSystem(readLinearUnit(t.matchstring()));
            }
            else if (t.looktok("affine")) {
                t.gettok();
                t.matchtok("units");
                String name = t.matchstring();
                affineUnit = name.equalsIgnoreCase(AngularUnit.degree.getName())
                    ? AngularUnit.degree : readLinearUnit(name);
                double[] c = new double[6];
                for (int i = 0; i < 6; i++) {
                    t.matchtok(Tokenizer.COMMA);
                    c[i] = t.matchnum();
                }
                affine = new AffineTransform(c);
            }
            else if (t.looktok("bounds")) {
                t.gettok();
                double[] b = new double[4];
                for (int i = 0; i < 4; i += 2) {
                    t.matchtok(Tokenizer.LPAREN);
                    b[i] = t.matchnum();
                    t.matchtok(Tokenizer.COMMA);
                    b[i + 1] = t.matchnum();
                    t.matchtok(Tokenizer.RPAREN);
                }
                bounds = new DoubleRect(b[0], b[1], b[2], b[3]);
            }
            else
                break;
        }
        if (srs == null)
            throw new IOException("NonEarth CoordSys clause without Units");
        return new CoordSys(srs, affine, affineUnit, bounds);
    }

    /**
     * Reads a line of a MapInfo projection file: a quoted name, then the numbers of a CoordSys
     * Earth Projection clause with the unit given by its MapInfo unit code (7 for meters), such
     * as <code>"WGS 84 / UTM zone 10N\p32610", 8, 104, 7, -123, 0, 0.9996, 500000, 0</code>.
     * Projection 0 is non-earth and takes only the unit code.
     */
    public static CoordSys createFromPRJ(String line) throws IOException
    {
        Tokenizer t = new Tokenizer(new BufferedReader(new StringReader(line)));
        t.matchstring();
        t.matchtok(Tokenizer.COMMA);
        return new CoordSys(readProjection(t, true));
    }

    /**
     * Reads "type, datum[, unit, params...]"; the unit is a quoted name, or in a projection
     * file a unit code.
     */
    private static SpatialReferenceSystem readProjection(Tokenizer t, boolean prj)
        throws IOException
    {
        int type = (int) t.matchnum();
        if (type == 0 && prj) {
            t.matchtok(Tokenizer.COMMA);
            return new NonEarthCoordinateSystem(readUnitCode(t));
        }
        if (type != 1 && MIProProjection.getParamCount(type) < 0)
            throw new IllegalArgumentException("Unknown projection number " + type);
        t.matchtok(Tokenizer.COMMA);
        int datumNumber = (int) t.matchnum();
        GeographicCoordinateSystem geo;
        if (datumNumber == 999 || datumNumber == 9999) {
            double[] p = new double[datumNumber == 999 ? 4 : 9];
            for (int i = 0; i < p.length; i++) {
                t.matchtok(Tokenizer.COMMA);
                p[i] = t.matchnum();
            }
            Ellipsoid ellipsoid = new Ellipsoid((int) p[0]);
            HorizontalDatum datum = (datumNumber == 999)
                ? new HorizontalDatum(ellipsoid, p[1], p[2], p[3])
                : new HorizontalDatum(ellipsoid, p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
            datum.m_number = datumNumber;
            geo = new GeographicCoordinateSystem(datum, datumNumber == 999 || p[8] == 0
                ? PrimeMeridian.greenwich : new PrimeMeridian(p[8]));
        }
        else
            geo = HorizontalDatum.createGeographic(datumNumber);
        if (type == 1)
            return geo;
        t.matchtok(Tokenizer.COMMA);
        LinearUnit unit = prj ? readUnitCode(t) : readLinearUnit(t.matchstring());
        List params = new ArrayList();
        while (t.looktok(Tokenizer.COMMA)) {
            t.gettok();
            params.add(Double.valueOf(t.matchnum()));
        }
        double[] p = new double[params.size()];
        for (int i = 0; i < p.length; i++)
            p[i] = ((Double) params.get(i)).doubleValue();
        return new ProjectedCoordinateSystem(geo, new MIProProjection(type, unit, p));
    }

    private static LinearUnit readLinearUnit(String name) throws IOException
    {
        LinearUnit unit = UnitFactory.createLinearUnit(name);
        if (unit == null)
            throw new IOException("Unknown unit \"" + name + "\" in CoordSys clause");
        return unit;
    }

    private static LinearUnit readUnitCode(Tokenizer t) throws IOException
    {
        double code = t.matchnum();
        LinearUnit unit = UnitFactory.createLinearUnit((short) code);
        if (unit == null)
            throw new IOException("Unknown unit code " + code);
        return unit;
    }

    /**
     * The CoordSys clause, with its Bounds.
     */
    public String toMapBasicString()
    {
        return computeMapInfoString(true);
    }

    /**
     * The CoordSys clause; includeBounds tells whether a Bounds part is written (when there is
     * one).
     */
    public String computeMapInfoString(boolean includeBounds)
    {
        StringBuffer sb = new StringBuffer("CoordSys ");
        if (m_srs instanceof NonEarthCoordinateSystem)
            sb.append("NonEarth Units \"").append(m_srs.getUnit().getName()).append('"');
        else {
            GeographicCoordinateSystem geo = getGeographicCoordinateSystem();
            HorizontalDatum d = geo.getHorizontalDatum();
            double pm = geo.getPrimeMeridian().getLongitude();
            int number = d.getNumber(pm);
            MIProProjection proj = (MIProProjection) getProjection();
            sb.append("Earth Projection ").append(proj == null ? 1 : proj.getType());
            sb.append(", ").append(number);
            if (number == 999 || number == 9999) {
                double[] p = {d.getEllipsoid().getIndex(), d.getShiftX(), d.getShiftY(),
                    d.getShiftZ(), d.getRotateX(), d.getRotateY(), d.getRotateZ(),
                    d.getScaleAdjust(), pm};
                append(sb, p, number == 999 ? 4 : 9);
            }
            if (proj != null) {
                sb.append(", \"").append(proj.getLinearUnit().getName()).append('"');
                double[] p = proj.getParamArray(AngularUnit.degree, proj.getLinearUnit());
                append(sb, p, p.length);
            }
        }
        if (m_affine != null) {
            double[] c = new double[6];
            m_affine.getCoefficients(c);
            sb.append(" Affine Units \"").append(getUnit().getName()).append('"');
            append(sb, c, 6);
        }
        if (includeBounds && m_bounds != null) {
            sb.append(" Bounds (").append(format(m_bounds.xmin)).append(", ")
                .append(format(m_bounds.ymin)).append(") (").append(format(m_bounds.xmax))
                .append(", ").append(format(m_bounds.ymax)).append(')');
        }
        return sb.toString();
    }

    private static void append(StringBuffer sb, double[] values, int n)
    {
        for (int i = 0; i < n; i++)
            sb.append(", ").append(format(values[i]));
    }

    /** A number as plainly as it reads back: 500000, 0.9996, -123. */
    private static String format(double v)
    {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    public boolean isNonEarth()
    {
        return m_srs instanceof NonEarthCoordinateSystem;
    }

    public boolean isLongLat()
    {
        return m_srs instanceof GeographicCoordinateSystem;
    }

    public boolean isProjected()
    {
        return m_srs instanceof ProjectedCoordinateSystem;
    }

    /**
     * The linear unit of the coordinates, or null for longitude/latitude.
     */
    public LinearUnit getLinearUnit()
    {
        Unit unit = getUnit();
        return (unit instanceof LinearUnit) ? (LinearUnit) unit : null;
    }

    /**
     * The angular unit of the coordinates (degree for longitude/latitude), or null.
     */
    public AngularUnit getAngularUnit()
    {
        Unit unit = getUnit();
        return (unit instanceof AngularUnit) ? (AngularUnit) unit : null;
    }

    private Unit getUnit()
    {
        return (m_affineUnit != null) ? m_affineUnit : m_srs.getUnit();
    }

    /**
     * The projection of a projected system, else null.
     */
    public Projection getProjection()
    {
        return isProjected() ? ((ProjectedCoordinateSystem) m_srs).getProjection() : null;
    }

    /**
     * The geographic system (datum and prime meridian) under an earth system; null for
     * non-earth.
     */
    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        if (isProjected())
            return ((ProjectedCoordinateSystem) m_srs).getGeographicCoordinateSystem();
        return isLongLat() ? (GeographicCoordinateSystem) m_srs : null;
    }

    SpatialReferenceSystem getReferenceSystem()
    {
        return m_srs;
    }

    /** The affine transform, or null. */
    AffineTransform getAffine()
    {
        return m_affine;
    }

    /**
     * Equal when the reference systems and affine transforms are; the Bounds do not count.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof CoordSys))
            return false;
        CoordSys cs = (CoordSys) o;
        return m_srs.equals(cs.m_srs)
            && (m_affine == null ? cs.m_affine == null : m_affine.equals(cs.m_affine));
    }

    public int hashCode()
    {
        return m_srs.hashCode() * 31 + (m_affine == null ? 0 : m_affine.hashCode());
    }
}
