/*
 * Pairs a geographic system with a projection, with coordinates in the projection's linear unit.
 * The proj4 definition is the projection's terms followed by the geographic datum and prime
 * meridian terms, and equality needs both parts equal.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.Unit;

/**
 * A projection of a geographic system.
 */
public class ProjectedCoordinateSystem extends SpatialReferenceSystem
{
    private final GeographicCoordinateSystem m_geographic;
    private final Projection m_projection;

    public ProjectedCoordinateSystem(GeographicCoordinateSystem geographic, Projection projection)
    {
        m_geographic = geographic;
        m_projection = projection;
    }

    public Projection getProjection()
    {
        return m_projection;
    }

    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        return m_geographic;
    }

    Unit getUnit()
    {
        return m_projection.getLinearUnit();
    }

    String toProj4()
    {
        // datumToProj4 rather than toProj4, so the geographic system's "+proj=longlat" does not
        // follow the projection's own +proj.
        return m_projection.toProj4() + " " + m_geographic.datumToProj4();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ProjectedCoordinateSystem))
            return false;
        ProjectedCoordinateSystem p = (ProjectedCoordinateSystem) o;
        return m_geographic.equals(p.m_geographic) && m_projection.equals(p.m_projection);
    }

    public int hashCode()
    {
        return m_geographic.hashCode() * 31 + m_projection.hashCode();
    }
}
