package com.zalberio.unit;

/**
 * MapInfo unit codes of units, and conversions between units.
 */
public final class UnitUtil
{
    /** Earth radius (meters) used to turn angles into lengths along the equator. */
    static final double EARTH_RADIUS = 6378137.0;

    private UnitUtil()
    {
    }

    /**
     * The MapInfo unit code of a linear unit, or -1 if it has none.
     */
    public static int getLinearUnitIndex(LinearUnit unit)
    {
        for (int i = 0; i < UnitFactory.LINEAR_UNITS.length; i++)
            if (UnitFactory.LINEAR_UNITS[i] == unit)
                return i;
        return -1;
    }

    /**
     * The MapInfo unit code of an angular unit, or -1 if it has none.
     */
    public static int getAngularUnitIndex(AngularUnit unit)
    {
        return unit == AngularUnit.degree ? UnitFactory.DEGREE_CODE : -1;
    }

    /**
     * Converts a value from one unit into another. Between an angle and a length the value is
     * taken as an arc of the equator: one degree is about 111319.49 m.
     */
    public static double convert(double value, Unit from, Unit to)
    {
        if (from.getClass() == to.getClass())
            return to.convert(value, from);
        double v = value * from.getFactor();
        return (from instanceof AngularUnit ? v * EARTH_RADIUS : v / EARTH_RADIUS) / to.getFactor();
    }
}
