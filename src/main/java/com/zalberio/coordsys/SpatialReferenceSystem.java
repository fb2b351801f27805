package com.zalberio.coordsys;

import com.zalberio.unit.Unit;

/**
 * The reference system of a CoordSys, without its affine transform: geographic (longitude and
 * latitude on a datum), projected, or non-earth (plain planar coordinates).
 */
public abstract class SpatialReferenceSystem
{
    /**
     * The unit of the coordinates.
     */
    abstract Unit getUnit();

    /**
     * The proj4 definition, or null for a non-earth system.
     */
    abstract String toProj4();
}
