/*
 * Describes longitude and latitude in degrees on a horizontal datum and prime meridian, and writes
 * them as a proj4 longlat definition. datumToProj4 builds the datum and prime meridian terms,
 * which ProjectedCoordinateSystem also appends after its projection. Equality and hashing use the
 * datum and prime meridian.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Unit;

/**
 * Longitude and latitude in degrees on a datum.
 */
public class GeographicCoordinateSystem extends SpatialReferenceSystem
{
    /** Longitude/latitude with no datum conversion (datum 0). */
    public static final GeographicCoordinateSystem datumless =
        HorizontalDatum.createGeographic(0);

    private final HorizontalDatum m_datum;
    private final PrimeMeridian m_primeMeridian;

    public GeographicCoordinateSystem(HorizontalDatum datum, PrimeMeridian primeMeridian)
    {
        m_datum = datum;
        m_primeMeridian = primeMeridian;
    }

    public HorizontalDatum getHorizontalDatum()
    {
        return m_datum;
    }

    public PrimeMeridian getPrimeMeridian()
    {
        return m_primeMeridian;
    }

    Unit getUnit()
    {
        return AngularUnit.degree;
    }

    String toProj4()
    {
        return "+proj=longlat " + datumToProj4();
    }

    String datumToProj4()
    {
        // A Greenwich meridian (longitude 0) adds no +pm term; the Paris row of the datum table,
        // 2.337229166667, adds " +pm=2.337229166667".
        return m_datum.toProj4() + (m_primeMeridian.getLongitude() == 0 ? ""
            : " +pm=" + m_primeMeridian.getLongitude());
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof GeographicCoordinateSystem))
            return false;
        GeographicCoordinateSystem g = (GeographicCoordinateSystem) o;
        return m_datum.equals(g.m_datum) && m_primeMeridian.equals(g.m_primeMeridian);
    }

    public int hashCode()
    {
        // Uses the same two fields as equals, so equal systems hash equally.
        return m_datum.hashCode() * 31 + m_primeMeridian.hashCode();
    }
}
