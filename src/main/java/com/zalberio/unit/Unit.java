package com.zalberio.unit;

/**
 * A unit of measure, named as in MapBasic clauses ("m", "ft", "degree", ...). Each unit knows its
 * size in the base unit of its kind (meters for LinearUnit, radians for AngularUnit).
 */
public abstract class Unit
{
    private final String name;
    private final double factor;

    protected Unit(String name, double factor)
    {
        this.name = name;
        this.factor = factor;
    }

    /**
     * The name as written in MapBasic clauses, such as "m" or "survey ft".
     */
    public String getName()
    {
        return name;
    }

    /**
     * Size of one unit in the base unit of its kind.
     */
    double getFactor()
    {
        return factor;
    }

    /**
     * Converts a value given in the unit from, of the same kind, into this unit.
     */
    public double convert(double value, Unit from)
    {
        if (from.getClass() != getClass())
            throw new IllegalArgumentException("Cannot convert " + from.getName() + " to " + name);
        return value * from.factor / factor;
    }

    public String toString()
    {
        return name;
    }
}
