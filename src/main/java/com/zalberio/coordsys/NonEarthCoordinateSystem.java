package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;

/**
 * Planar coordinates that are not tied to the earth, in a linear unit.
 */
public class NonEarthCoordinateSystem extends SpatialReferenceSystem
{
    private final LinearUnit m_unit;

    public NonEarthCoordinateSystem(LinearUnit unit)
    {
        m_unit = unit;
    }

    Unit getUnit()
    {
        return m_unit;
    }

    String toProj4()
    {
        return null;
    }

    public boolean equals(Object o)
    {
        return o instanceof NonEarthCoordinateSystem && ((NonEarthCoordinateSystem) o).m_unit == m_unit;
    }

    public int hashCode()
    {
        return m_unit.hashCode();
    }
}
