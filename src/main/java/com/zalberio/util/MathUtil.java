package com.zalberio.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric helpers.
 */
public final class MathUtil
{
    private MathUtil()
    {
    }

    /**
     * Rounds a value to the nearest multiple of step, halves away from zero; a decimal step
     * such as 0.01 gives the nearest double to the decimal result (3.14159 gives 3.14).
     */
    public static double round(double value, double step)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        BigDecimal s = BigDecimal.valueOf(step);
        return BigDecimal.valueOf(value).divide(s, 0, RoundingMode.HALF_UP).multiply(s).doubleValue();
    }

    public static double degreesToRadians(double degrees)
    {
        return Math.toRadians(degrees);
    }
}
