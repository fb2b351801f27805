package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import java.util.Arrays;

/**
 * A projection known by its MapInfo projection number, with the parameters of a CoordSys clause:
 * angles in degrees, false easting and northing in the projection's unit, scale factors as is.
 */
public class MIProProjection extends Projection
{
    /**
     * Projection number, proj4 name and the proj4 keyword of each clause parameter in order
     * (x_0/y_0 are linear, k/k_0 scale factors, the others angles; "-" is not passed on).
     */
    private static final String[][] TABLE = {
        {"2", "cea", "lon_0 lat_ts"},                          // Cylindrical Equal Area
        {"3", "lcc", "lon_0 lat_0 lat_1 lat_2 x_0 y_0"},       // Lambert Conformal Conic
        {"4", "laea", "lon_0 lat_0 -"},                        // Lambert Azimuthal Equal Area
        {"5", "aeqd", "lon_0 lat_0 -"},                        // Azimuthal Equidistant
        {"6", "eqdc", "lon_0 lat_0 lat_1 lat_2 x_0 y_0"},      // Equidistant Conic
        {"7", "omerc", "lonc lat_0 alpha k x_0 y_0"},          // Hotine Oblique Mercator
        {"8", "tmerc", "lon_0 lat_0 k_0 x_0 y_0"},             // Transverse Mercator
        {"9", "aea", "lon_0 lat_0 lat_1 lat_2 x_0 y_0"},       // Albers Equal Area Conic
        {"10", "merc", "lon_0"},                               // Mercator
        {"11", "mill", "lon_0"},                               // Miller Cylindrical
        {"12", "robin", "lon_0"},                              // Robinson
        {"13", "moll", "lon_0"},                               // Mollweide
        {"14", "eck4", "lon_0"},                               // Eckert IV
        {"15", "eck6", "lon_0"},                               // Eckert VI
        {"16", "sinu", "lon_0"},                               // Sinusoidal
        {"17", "gall", "lon_0"},                               // Gall
        {"18", "nzmg", "lon_0 lat_0 x_0 y_0"},                 // New Zealand Map Grid
        {"20", "stere", "lon_0 lat_0 k_0 x_0 y_0"},            // Stereographic
        {"25", "somerc", "lon_0 lat_0 x_0 y_0"},               // Swiss Oblique Mercator
        {"26", "merc", "lon_0 lat_ts"},                        // Regional Mercator
        {"27", "poly", "lon_0 lat_0 x_0 y_0"},                 // Polyconic
        {"28", "aeqd", "lon_0 lat_0 -"},                       // Azimuthal Equidistant (all origins)
        {"29", "laea", "lon_0 lat_0 -"},                       // Lambert Azimuthal Equal Area (all origins)
        {"31", "sterea", "lon_0 lat_0 k_0 x_0 y_0"},           // Double Stereographic
    };

    private final int m_type;
    private final LinearUnit m_unit;
    private final double[] m_params;
    private final String[] m_proj4;

    /**
     * A projection of the given MapInfo number; params beyond its parameter count are dropped.
     * An unknown number is an error that names it.
     */
    public MIProProjection(int type, LinearUnit unit, double[] params)
    {
        String[] row = null;
        for (int i = 0; i < TABLE.length && row == null; i++)
            if (Integer.parseInt(TABLE[i][0]) == type)
                row = TABLE[i];
        if (row == null)
            throw new IllegalArgumentException("Unknown projection number " + type);
        m_type = type;
        m_unit = unit;
        m_proj4 = row;
        m_params = Arrays.copyOf(params, Math.min(params.length, getParamCount(type)));
    }

    /**
     * The number of clause parameters of a projection, or -1 for an unknown number.
     */
    static int getParamCount(int type)
    {
        for (int i = 0; i < TABLE.length; i++)
            if (Integer.parseInt(TABLE[i][0]) == type)
                return TABLE[i][2].split(" ").length;
        return -1;
    }

    public int getType()
    {
        return m_type;
    }

    public LinearUnit getLinearUnit()
    {
        return m_unit;
    }

    /**
     * The parameters, with angles in the given angular unit and lengths in the given linear unit.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        String[] keys = m_proj4[2].split(" ");
        double[] p = m_params.clone();
        for (int i = 0; i < p.length; i++) {
            if (keys[i].startsWith("x_") || keys[i].startsWith("y_")) {
                if (linearUnit != m_unit)
                    p[i] = linearUnit.convert(p[i], m_unit);
            }
            else if (!keys[i].startsWith("k") && angularUnit != AngularUnit.degree)
                p[i] = angularUnit.convert(p[i], AngularUnit.degree);
        }
        return p;
    }

    String toProj4()
    {
        String[] keys = m_proj4[2].split(" ");
        double[] p = getParamArray(AngularUnit.degree, LinearUnit.meter);
        StringBuffer sb = new StringBuffer("+proj=" + m_proj4[1]);
        for (int i = 0; i < p.length; i++)
            if (!keys[i].equals("-"))
                sb.append(" +").append(keys[i]).append('=').append(p[i]);
        return sb.append(" +to_meter=").append(m_unit.getMetersPerUnit()).toString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MIProProjection))
            return false;
        MIProProjection p = (MIProProjection) o;
        return m_type == p.m_type && m_unit == p.m_unit && Arrays.equals(m_params, p.m_params);
    }

    public int hashCode()
    {
        return m_type * 31 + Arrays.hashCode(m_params);
    }
}
