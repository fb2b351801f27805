package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;

/**
 * A map projection with its parameters and the linear unit of the projected coordinates.
 */
public abstract class Projection
{
    public abstract LinearUnit getLinearUnit();

    /**
     * The proj4 projection parameters (without the datum), giving coordinates in the unit.
     */
    abstract String toProj4();
}
