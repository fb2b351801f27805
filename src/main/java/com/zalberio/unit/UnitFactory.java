package com.zalberio.unit;

/**
 * Looks units up by their MapInfo unit code (as stored in .MAP headers) or by name (as written
 * in CoordSys clauses).
 */
public final class UnitFactory
{
    /** The linear units, each at its MapInfo unit code. */
    static final LinearUnit[] LINEAR_UNITS = new LinearUnit[33];
    /** The MapInfo unit code of degree. */
    static final int DEGREE_CODE = 13;

    static {
        LinearUnit[] byCode = {LinearUnit.mile, LinearUnit.kilometer, LinearUnit.inch,
            LinearUnit.foot, LinearUnit.yard, LinearUnit.millimeter, LinearUnit.centimeter,
            LinearUnit.meter, LinearUnit.surveyFoot, LinearUnit.nauticalMile};
        System.arraycopy(byCode, 0, LINEAR_UNITS, 0, byCode.length);
        LINEAR_UNITS[30] = LinearUnit.link;
        LINEAR_UNITS[31] = LinearUnit.chain;
        LINEAR_UNITS[32] = LinearUnit.rod;
    }

    private UnitFactory()
    {
    }

    /**
     * The linear unit with the given MapInfo unit code (7 is "m", 3 is "ft"), or null when the
     * code names no linear unit (13, degree, for one).
     */
    public static LinearUnit createLinearUnit(short code)
    {
        return (code >= 0 && code < LINEAR_UNITS.length) ? LINEAR_UNITS[code] : null;
    }

    /**
     * The linear unit with the given clause name, such as "m" or "survey ft" (any case), or null.
     */
    public static LinearUnit createLinearUnit(String name)
    {
        for (int i = 0; i < LINEAR_UNITS.length; i++)
            if (LINEAR_UNITS[i] != null && LINEAR_UNITS[i].getName().equalsIgnoreCase(name))
                return LINEAR_UNITS[i];
        return null;
    }
}
