package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;

/**
 * A prime meridian, given by its longitude east of Greenwich in degrees.
 */
public class PrimeMeridian
{
    public static final PrimeMeridian greenwich = new PrimeMeridian(0.0);

    private final double m_longitude;

    public PrimeMeridian(double longitude)
    {
        m_longitude = longitude;
    }

    /**
     * The longitude, in the unit getAngularUnit gives.
     */
    public double getLongitude()
    {
        return m_longitude;
    }

    public AngularUnit getAngularUnit()
    {
        return AngularUnit.degree;
    }

    public boolean equals(Object o)
    {
        return o instanceof PrimeMeridian && ((PrimeMeridian) o).m_longitude == m_longitude;
    }

    public int hashCode()
    {
        return Double.hashCode(m_longitude + 0.0);
    }
}
