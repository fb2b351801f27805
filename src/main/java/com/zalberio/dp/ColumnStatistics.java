package com.zalberio.dp;

/**
 * Statistics of one column over a table's rows; null values are left out.
 */
public interface ColumnStatistics {

    /** The number of non-null values. */
    int getCount();

    /** The smallest value, or null when there is none. */
    Attribute getMinimum();

    /** The largest value, or null when there is none. */
    Attribute getMaximum();

    /** The mean of a numeric column; NaN for other columns or no values. */
    double getMean();
}
