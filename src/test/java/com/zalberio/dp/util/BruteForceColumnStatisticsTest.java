/*
 * Checks BruteForceColumnStatistics against a DataProvider built as a JDK dynamic proxy that
 * answers only queryAll and records its arguments. Each fake feature rewrites one shared Attribute
 * whenever it is asked for a value, so stored minimum and maximum values are only correct if the
 * statistics copied them. The tests read count, minimum, maximum and mean, inspect the recorded
 * query arguments and check that the returned set was disposed.
 */
package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.QueryParams;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BruteForceColumnStatisticsTest {

    /**
     * The set handed out by the latest provider call, kept so a test can check that it was
     * disposed.
     */
    private RegionFilterFeatureSetTest.ListFeatureSet m_set;
    /**
     * Arguments of the last queryAll call: index 1 holds the column names and index 3 the
     * QueryParams, as the first test reads them.
     */
    private Object[] m_queryArgs;

    /**
     * A provider whose queryAll returns the values as one-attribute features that share a single
     * Attribute, refilled for each row as the TAB readers do.
     */
    private DataProvider provider(final Object... values) {
        final Attribute shared = new Attribute();
        List features = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            final Object v = values[i];
            features.add(new FeatureImpl() {
                public Attribute getAttribute(int index) {
                    if (v == null) shared.setNull();
                    else if (v instanceof Integer) shared.setInt(((Integer) v).intValue());
                    else if (v instanceof Double) shared.setDouble(((Double) v).doubleValue());
                    else shared.setString((String) v);
                    return shared;
                }
            });
        }
        m_set = new RegionFilterFeatureSetTest.ListFeatureSet(features);
        // Any method other than queryAll throws UnsupportedOperationException, so the test fails
        // if the statistics reach the data another way.
        return (DataProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DataProvider.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("queryAll")) throw new UnsupportedOperationException();
                    m_queryArgs = args;
                    return m_set;
                });
    }

    @Test
    void numericColumnSkipsNullsAndKeepsCopies() throws Exception {
        // Values 3, null, 7.5 and 1: the null is skipped, giving count 3, minimum 1, maximum 7.5
        // and mean (3 + 7.5 + 1) / 3 = 11.5 / 3. The shared Attribute ends up holding 1, so the
        // maximum of 7.5 survives only as a copy.
        ColumnStatistics s = new BruteForceColumnStatistics(provider(3, null, 7.5, 1), null, "POP");
        assertEquals(3, s.getCount());
        assertEquals(new Attribute(1), s.getMinimum());
        assertEquals(new Attribute(7.5), s.getMaximum());
        assertEquals(11.5 / 3, s.getMean(), 1e-12);
        // The query must ask for just the named column and, through its QueryParams, for no
        // geometry.
        assertArrayEquals(new String[] {"POP"}, (String[]) m_queryArgs[1]);
        assertFalse(((QueryParams) m_queryArgs[3]).getGeometry());
        assertTrue(m_set.m_disposed);
    }

    @Test
    void textColumnHasNoMean() throws Exception {
        // Strings compare as text, so apple is the least and quince the greatest, and text values
        // give a NaN mean.
        ColumnStatistics s = new BruteForceColumnStatistics(provider("pear", "apple", "quince"), null, "NAME");
        assertEquals(new Attribute("apple"), s.getMinimum());
        assertEquals(new Attribute("quince"), s.getMaximum());
        assertTrue(Double.isNaN(s.getMean()));
    }
}
