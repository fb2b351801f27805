package com.zalberio.unit;

/**
 * A unit of length. The constants are the linear units of .MAP headers and CoordSys clauses.
 */
public class LinearUnit extends Unit
{
    public static final LinearUnit mile = new LinearUnit("mi", 1609.344);
    public static final LinearUnit kilometer = new LinearUnit("km", 1000.0);
    public static final LinearUnit inch = new LinearUnit("in", 0.0254);
    public static final LinearUnit foot = new LinearUnit("ft", 0.3048);
    public static final LinearUnit yard = new LinearUnit("yd", 0.9144);
    public static final LinearUnit millimeter = new LinearUnit("mm", 0.001);
    public static final LinearUnit centimeter = new LinearUnit("cm", 0.01);
    public static final LinearUnit meter = new LinearUnit("m", 1.0);
    public static final LinearUnit surveyFoot = new LinearUnit("survey ft", 1200.0 / 3937.0);
    public static final LinearUnit nauticalMile = new LinearUnit("nmi", 1852.0);
    public static final LinearUnit link = new LinearUnit("li", 0.201168);
    public static final LinearUnit chain = new LinearUnit("ch", 20.1168);
    public static final LinearUnit rod = new LinearUnit("rd", 5.0292);
    /** The typographic point, 1/72 inch, that font and symbol sizes are given in. */
    public static final LinearUnit point = new LinearUnit("pt", 0.0254 / 72);

    LinearUnit(String name, double metersPerUnit)
    {
        super(name, metersPerUnit);
    }

    public double getMetersPerUnit()
    {
        return getFactor();
    }
}
