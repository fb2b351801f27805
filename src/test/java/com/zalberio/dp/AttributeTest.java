/*
 * Checks that attributes compare by value, with numbers equal across int, short and double widths,
 * and that a reused attribute probing a hash set matches by whatever value it holds at that
 * moment. Also covers how the getters convert between types, and how nulls and type names are
 * reported.
 */
package com.zalberio.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AttributeTest {

    @Test
    void equalityIsByValueAndNumbersCompareAcrossWidths() {
        assertEquals(new Attribute(5), new Attribute(5.0));
        assertEquals(new Attribute(5), new Attribute((short) 5));
        // Equal numbers of different widths must also hash alike, or a hash lookup for a kept 5
        // would miss a 5.0.
        assertEquals(new Attribute(5).hashCode(), new Attribute(5.0).hashCode());
        assertEquals(new Attribute("abc"), new Attribute("abc"));
        assertEquals(new Attribute(), new Attribute());
        assertFalse(new Attribute("5").equals(new Attribute(5)));
        assertFalse(new Attribute(5).equals(new Attribute()));
        // The kind of value counts as well as the value: none of a string, a null or a boolean
        // equals the number with the same digits.
        assertFalse(new Attribute(true).equals(new Attribute(1)));

        // a reused attribute refilled for each row finds the kept values, as the scans rely on
        Set kept = new HashSet();
        kept.add(new Attribute(12));
        Attribute row = new Attribute();
        row.setDouble(12.0);
        assertTrue(kept.contains(row));
        // Refilling the same object changes its hash and equality, so once it holds the string 12
        // it no longer matches the numeric 12 in the set.
        row.setString("12");
        assertFalse(kept.contains(row));
    }

    @Test
    void gettersConvertBetweenTypes() {
        assertEquals(42, new Attribute(" 42 ").getInt());
        // Narrowing drops the fraction rather than rounding: 3.9 gives 3 and 7.2 gives 7.
        assertEquals(3, new Attribute(3.9).getInt());
        assertEquals((short) 7, new Attribute(7.2).getShort());
        assertEquals(2.0, new Attribute(2).getDouble());
        assertEquals("17", new Attribute(17).getString());
        assertTrue(new Attribute("Y").getBoolean());
        assertFalse(new Attribute(0).getBoolean());
        assertEquals(1, new Attribute(true).getInt());
        // A null attribute gives null from getString but an empty string from toString.
        assertNull(new Attribute().getString());
        assertEquals("", new Attribute().toString());
        assertThrows(IllegalStateException.class, () -> new Attribute(new Date()).getInt());
        assertThrows(IllegalStateException.class, () -> new Attribute(1).getDate());
        assertThrows(NumberFormatException.class, () -> new Attribute("x").getDouble());
    }

    @Test
    void theDateSentinelIsNullAndTypesAreNamed() {
        // The date sentinel counts as null, while the epoch date is an ordinary value.
        assertTrue(new Attribute(Attribute.DATE_NULL_VALUE).isNull());
        assertFalse(new Attribute(new Date(0)).isNull());
        assertEquals("Character", new Attribute("a").getTypeAsString());
        assertEquals("SmallInt", new Attribute((short) 1).getTypeAsString());
        assertEquals("Null", new Attribute().getTypeAsString());
    }
}
