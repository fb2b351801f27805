package com.zalberio.unit;

/**
 * A unit of angle; degree is the one that .MAP headers and CoordSys clauses use.
 */
public class AngularUnit extends Unit
{
    public static final AngularUnit degree = new AngularUnit("degree", Math.PI / 180.0);

    AngularUnit(String name, double radiansPerUnit)
    {
        super(name, radiansPerUnit);
    }
}
