package com.zalberio.dp;

/**
 * One row of search values for a multi-column attribute query: the attribute at position i is
 * searched for in the i-th search column.
 */
public class AttTuple {

    private Attribute[] m_values;

    public AttTuple(Attribute[] values) {
        m_values = values;
    }

    public int size() {
        return m_values.length;
    }

    public Attribute get(int index) {
        return m_values[index];
    }
}
