/*
 * Scans every row once in the constructor to find one column's count, minimum, maximum and mean;
 * the getters only return what the scan stored. Null values are ignored throughout. The minimum
 * and maximum use one shared ordering that works across numbers, dates, logicals and text. A mean
 * exists only when every counted value is numeric.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;

import java.util.Date;

/**
 * The statistics of a column, computed when constructed by reading the column of every row
 * through the provider's queryAll.
 */
public class BruteForceColumnStatistics implements ColumnStatistics {

    private int m_count;
    private Attribute m_min;
    private Attribute m_max;
    private double m_sum;
    private boolean m_numeric = true;

    public BruteForceColumnStatistics(DataProvider provider, TableDescHelper table, String column)
            throws Exception {
        QueryParams params = new QueryParams(false, false, false, false, false, false, SearchType.mbr);
        // Only the one column is requested, so getAttribute(0) below reads that column.
        FeatureSet fs = provider.queryAll(table, new String[] {column}, null, params);
        try {
            for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
                Attribute a = f.getAttribute(0);
                // Null values add nothing to the count, sum, minimum or maximum.
                if (a == null || a.isNull()) {
                    continue;
                }
                m_count++;
                if (a.get() instanceof Number) {
                    m_sum += a.getDouble();
                } else {
                    // A single non-numeric value makes getMean return NaN, even though the numeric
                    // values still add to the sum.
                    m_numeric = false;
                }
                // Sets may refill one Attribute for every row, so the kept ones are copies.
                if (m_min == null || compare(a, m_min) < 0) {
                    m_min = new Attribute(a);
                }
                if (m_max == null || compare(a, m_max) > 0) {
                    m_max = new Attribute(a);
                }
            }
        } finally {
            // The set is disposed even when reading a row throws.
            fs.dispose();
        }
    }

    /**
     * Numbers compare by value, dates by time, logicals false before true, anything else as text.
     */
    private static int compare(Attribute a, Attribute b) {
        Object x = a.get();
        Object y = b.get();
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(a.getDouble(), b.getDouble());
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof Boolean && y instanceof Boolean) {
            return ((Boolean) x).compareTo((Boolean) y);
        }
        // Mixed kinds, such as a number against a date, fall through to comparing their text.
        return a.getString().compareTo(b.getString());
    }

    public int getCount() {
        return m_count;
    }

    public Attribute getMinimum() {
        return m_min;
    }

    public Attribute getMaximum() {
        return m_max;
    }

    public double getMean() {
        // Values 2, 4 and 9 give 15/3 = 5.0; with no values the result is NaN rather than a
        // division by zero.
        return (m_numeric && m_count > 0) ? m_sum / m_count : Double.NaN;
    }
}
