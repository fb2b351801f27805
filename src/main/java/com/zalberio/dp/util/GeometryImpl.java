package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;

/**
 * The base of the geometries that hold their points: a type and a coordinate system.
 */
public abstract class GeometryImpl implements Geometry {

    protected int m_type;
    protected CoordSys m_coordSys;

    protected GeometryImpl(int type, CoordSys coordSys) {
        m_type = type;
        m_coordSys = coordSys;
    }

    public int getType() {
        return m_type;
    }

    public CoordSys getCoordSys() {
        return m_coordSys;
    }

    public void setCoordSys(CoordSys coordSys) {
        m_coordSys = coordSys;
    }
}
