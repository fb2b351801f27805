package com.zalberio.dp;

import java.util.Date;

/**
 * A typed, mutable attribute value: an int, short, double, String, boolean, Date or null. The
 * getters convert between the types where that makes sense. Two attributes are equal when their
 * values are; numbers of any width compare by their double value.
 */
public class Attribute {

    /**
     * Stands for a date column that holds no date. An attribute holding it is null.
     */
    public static final Date DATE_NULL_VALUE = new Date(Long.MIN_VALUE);

    private Object m_value;

    public Attribute() {
    }

    public Attribute(Attribute other) {
        m_value = other.m_value;
    }

    public Attribute(int value) {
        setInt(value);
    }

    public Attribute(short value) {
        setShort(value);
    }

    public Attribute(double value) {
        setDouble(value);
    }

    public Attribute(String value) {
        setString(value);
    }

    public Attribute(boolean value) {
        setBoolean(value);
    }

    public Attribute(Date value) {
        setDate(value);
    }

    public void setInt(int value) {
        m_value = Integer.valueOf(value);
    }

    public void setShort(short value) {
        m_value = Short.valueOf(value);
    }

    public void setDouble(double value) {
        m_value = Double.valueOf(value);
    }

    public void setString(String value) {
        m_value = value;
    }

    public void setBoolean(boolean value) {
        m_value = Boolean.valueOf(value);
    }

    public void setDate(Date value) {
        m_value = value;
    }

    public void setNull() {
        m_value = null;
    }

    /**
     * The value itself: an Integer, Short, Double, String, Boolean, Date or null.
     */
    public Object get() {
        return m_value;
    }

    public boolean isNull() {
        return m_value == null || DATE_NULL_VALUE.equals(m_value);
    }

    public int getInt() {
        if (m_value instanceof Integer || m_value instanceof Short) {
            return ((Number) m_value).intValue();
        }
        return (int) getDouble();
    }

    public short getShort() {
        return (short) getInt();
    }

    public double getDouble() {
        if (m_value == null) {
            return 0;
        }
        if (m_value instanceof Number) {
            return ((Number) m_value).doubleValue();
        }
        if (m_value instanceof Boolean) {
            return ((Boolean) m_value).booleanValue() ? 1 : 0;
        }
        if (m_value instanceof String) {
            return Double.parseDouble(((String) m_value).trim());
        }
        throw new IllegalStateException("A " + getTypeAsString() + " attribute has no numeric value");
    }

    /**
     * True for a true logical, a non-zero number, or a string "true", "t", "y", "yes" or "1" in
     * any case.
     */
    public boolean getBoolean() {
        if (m_value instanceof Boolean) {
            return ((Boolean) m_value).booleanValue();
        }
        if (m_value instanceof Number) {
            return ((Number) m_value).doubleValue() != 0;
        }
        if (m_value instanceof String) {
            String s = ((String) m_value).trim().toLowerCase();
            return s.equals("true") || s.equals("t") || s.equals("y") || s.equals("yes") || s.equals("1");
        }
        return false;
    }

    public Date getDate() {
        if (m_value == null || m_value instanceof Date) {
            return (Date) m_value;
        }
        throw new IllegalStateException("A " + getTypeAsString() + " attribute has no date value");
    }

    /**
     * The value as text, or null for a null attribute.
     */
    public String getString() {
        return m_value == null ? null : String.valueOf(m_value);
    }

    /**
     * The name of the value's type: Null, Integer, SmallInt, Float, Character, Logical or Date.
     */
    public String getTypeAsString() {
        if (m_value instanceof Integer) return "Integer";
        if (m_value instanceof Short) return "SmallInt";
        if (m_value instanceof Double) return "Float";
        if (m_value instanceof String) return "Character";
        if (m_value instanceof Boolean) return "Logical";
        if (m_value instanceof Date) return "Date";
        return "Null";
    }

    public boolean equals(Object o) {
        if (!(o instanceof Attribute)) {
            return false;
        }
        Object v = ((Attribute) o).m_value;
        if (m_value instanceof Number && v instanceof Number) {
            return Double.compare(((Number) m_value).doubleValue(), ((Number) v).doubleValue()) == 0;
        }
        return m_value == null ? v == null : m_value.equals(v);
    }

    public int hashCode() {
        if (m_value instanceof Number) {
            return Double.hashCode(((Number) m_value).doubleValue());
        }
        return m_value == null ? 0 : m_value.hashCode();
    }

    /**
     * The value as text; empty for a null attribute, the day (yyyy-MM-dd) for a date.
     */
    public String toString() {
        return m_value == null ? "" : m_value instanceof Date ? String.format("%tF", m_value) : String.valueOf(m_value);
    }
}
