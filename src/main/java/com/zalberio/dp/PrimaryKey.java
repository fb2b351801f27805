package com.zalberio.dp;

/**
 * The key of a feature: one attribute per key column.
 */
public class PrimaryKey {

    private Attribute[] m_attributes;

    public PrimaryKey(Attribute attribute) {
        this(new Attribute[] {attribute});
    }

    public PrimaryKey(Attribute[] attributes) {
        m_attributes = attributes;
    }

    public int getAttributeCount() {
        return m_attributes.length;
    }

    public Attribute getAttribute(int index) {
        return m_attributes[index];
    }

    /**
     * The key values separated by commas, e.g. "12" or "3,roads".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < m_attributes.length; i++) {
            if (i > 0) buf.append(',');
            buf.append(m_attributes[i]);
        }
        return buf.toString();
    }
}
