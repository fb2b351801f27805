package com.zalberio.coordsys;

import java.util.Arrays;

/**
 * A horizontal datum: an ellipsoid and the shift (meters), rotations (arc seconds) and scale
 * adjustment (ppm) that take it to WGS 84, as in .MAP headers and the 999 and 9999 datum forms of
 * CoordSys clauses. The rotations follow MapInfo's sign convention (coordinate frame), the
 * opposite of proj4's towgs84.
 */
public class HorizontalDatum
{
    /**
     * The numbered datums of CoordSys clauses: {number, ellipsoid, dx, dy, dz, rx, ry, rz, scale,
     * prime meridian}. When a datum is written back, the first row with its parameters gives its
     * number, so WGS 84 and NAD 83 come before the datums that share their parameters.
     */
    private static final double[][] TABLE = {
        {104, 28, 0, 0, 0, 0, 0, 0, 0, 0},      // WGS 84
        {74, 0, 0, 0, 0, 0, 0, 0, 0, 0},        // NAD 83
        {0, 29, 0, 0, 0, 0, 0, 0, 0, 0},        // none (longitude/latitude without datum)
        {12, 2, -133, -48, 148, 0, 0, 0, 0, 0}, // Australian Geodetic 1966
        {13, 2, -134, -48, 149, 0, 0, 0, 0, 0}, // Australian Geodetic 1984
        {28, 4, -87, -98, -121, 0, 0, 0, 0, 0}, // European 1950
        {31, 4, 84, -22, 209, 0, 0, 0, 0, 0},   // New Zealand Geodetic 1949
        {33, 0, 0, 0, 0, 0, 0, 0, 0, 0},        // GRS 80
        {62, 7, -8, 160, 176, 0, 0, 0, 0, 0},   // NAD 27 (continental US)
        {63, 7, -5, 135, 172, 0, 0, 0, 0, 0},   // NAD 27 (Alaska)
        {66, 7, -10, 158, 187, 0, 0, 0, 0, 0},  // NAD 27 (Canada)
        {72, 7, -12, 130, 190, 0, 0, 0, 0, 0},  // NAD 27 (Mexico)
        {79, 9, 375, -111, 431, 0, 0, 0, 0, 0}, // OSGB 1936
        {92, 24, -57, 1, -41, 0, 0, 0, 0, 0},   // South American 1969
        {97, 10, -128, 481, 664, 0, 0, 0, 0, 0},// Tokyo
        {103, 1, 0, 8, 10, 0, 0, 0, 0, 0},      // WGS 72
        {107, 30, -168, -60, 320, 0, 0, 0, 0, 0}, // NTF (Greenwich)
        {108, 4, -83, -96, -113, 0, 0, 0, 0, 0},// European 1987
        {115, 0, 0, 0, 0, 0, 0, 0, 0, 0},       // EUREF 89 / ETRS 89
        {116, 0, 0, 0, 0, 0, 0, 0, 0, 0},       // GDA 94
        {117, 0, 0, 0, 0, 0, 0, 0, 0, 0},       // NZGD 2000
        {1000, 10, 582, 105, 414, -1.04, -0.35, 3.08, 8.3, 0},   // DHDN (Potsdam/Rauenberg)
        {1001, 3, 24, -123, -94, -0.02, 0.25, 0.13, 1.1, 0},     // Pulkovo 1942
        {1002, 30, -168, -60, 320, 0, 0, 0, 0, 2.337229166667},  // NTF (Paris meridian)
    };

    private final Ellipsoid m_ellipsoid;
    private final double[] m_params;
    /** The datum number this datum was created from (999 or 9999 for the explicit forms), or -1. */
    int m_number = -1;

    public HorizontalDatum(Ellipsoid ellipsoid, double dx, double dy, double dz)
    {
        this(ellipsoid, dx, dy, dz, 0, 0, 0, 0);
    }

    public HorizontalDatum(Ellipsoid ellipsoid, double dx, double dy, double dz, double rx,
                           double ry, double rz, double scale)
    {
        m_ellipsoid = ellipsoid;
        m_params = new double[] {dx, dy, dz, rx, ry, rz, scale};
    }

    /**
     * The geographic system of a numbered datum; an unknown number is an error that names it.
     */
    static GeographicCoordinateSystem createGeographic(int number)
    {
        for (int i = 0; i < TABLE.length; i++) {
            double[] r = TABLE[i];
            if (r[0] == number) {
                HorizontalDatum d = new HorizontalDatum(new Ellipsoid((int) r[1]), r[2], r[3],
                    r[4], r[5], r[6], r[7], r[8]);
                d.m_number = number;
                return new GeographicCoordinateSystem(d, r[9] == 0 ? PrimeMeridian.greenwich
                    : new PrimeMeridian(r[9]));
            }
        }
        throw new IllegalArgumentException("Unknown datum number " + number);
    }

    /**
     * The datum number to write for this datum with the given prime meridian (degrees): its own
     * number, else the first table row with the same parameters, else 999 (shift only) or 9999.
     */
    int getNumber(double primeMeridian)
    {
        if (m_number >= 0)
            return m_number;
        for (int i = 0; i < TABLE.length; i++) {
            double[] r = TABLE[i];
            if (r[1] == m_ellipsoid.getIndex() && r[9] == primeMeridian
                && Arrays.equals(Arrays.copyOfRange(r, 2, 9), m_params))
                return (int) r[0];
        }
        return (m_params[3] == 0 && m_params[4] == 0 && m_params[5] == 0 && m_params[6] == 0
            && primeMeridian == 0) ? 999 : 9999;
    }

    public Ellipsoid getEllipsoid()
    {
        return m_ellipsoid;
    }

    public double getShiftX()
    {
        return m_params[0];
    }

    public double getShiftY()
    {
        return m_params[1];
    }

    public double getShiftZ()
    {
        return m_params[2];
    }

    public double getRotateX()
    {
        return m_params[3];
    }

    public double getRotateY()
    {
        return m_params[4];
    }

    public double getRotateZ()
    {
        return m_params[5];
    }

    public double getScaleAdjust()
    {
        return m_params[6];
    }

    /**
     * The proj4 parameters of the datum: ellipsoid and towgs84.
     */
    String toProj4()
    {
        double[] p = m_params;
        return m_ellipsoid.toProj4() + " +towgs84=" + p[0] + "," + p[1] + "," + p[2] + ","
            + (-p[3]) + "," + (-p[4]) + "," + (-p[5]) + "," + p[6];
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof HorizontalDatum))
            return false;
        HorizontalDatum d = (HorizontalDatum) o;
        return m_ellipsoid.equals(d.m_ellipsoid) && Arrays.equals(m_params, d.m_params);
    }

    public int hashCode()
    {
        return m_ellipsoid.hashCode() * 31 + Arrays.hashCode(m_params);
    }
}
