package com.zalberio.unit;

/**
 * A length: a number with its unit, such as a font size.
 */
public class Distance
{
    private final double value;
    private final Unit unit;

    public Distance(double value, Unit unit)
    {
        this.value = value;
        this.unit = unit;
    }

    /**
     * The number, in the distance's own unit.
     */
    public double getScalarValue()
    {
        return value;
    }

    public String toString()
    {
        return value + " " + unit;
    }
}
