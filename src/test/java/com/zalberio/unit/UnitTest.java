/*
 * Checks that linear and angular units are found by numeric code and by name, that a code or a
 * name with no unit gives null, and that conversions give the expected factors both between
 * lengths and, through UnitUtil, between an angle and a length.
 */
package com.zalberio.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UnitTest {

    /** The unit codes of .MAP headers and the names of CoordSys clauses. */
    @Test
    void unitsByCodeAndByName() {
        // Codes are accepted as short or byte.
        assertSame(LinearUnit.meter, UnitFactory.createLinearUnit((short) 7));
        assertEquals("ft", UnitFactory.createLinearUnit((byte) 3).getName());
        assertEquals("rd", UnitFactory.createLinearUnit((short) 32).getName());
        assertNull(UnitFactory.createLinearUnit((short) 13));
        assertSame(LinearUnit.surveyFoot, UnitFactory.createLinearUnit("Survey Ft"));
        assertNull(UnitFactory.createLinearUnit("furlong"));

        // getLinearUnitIndex gives back the code for a unit, for example 8 for the survey foot.
        assertEquals(8, UnitUtil.getLinearUnitIndex(LinearUnit.surveyFoot));
        assertEquals(31, UnitUtil.getLinearUnitIndex(UnitFactory.createLinearUnit("ch")));
        assertEquals(13, UnitUtil.getAngularUnitIndex(AngularUnit.degree));
    }

    @Test
    void conversions() {
        // convert on a unit takes a value in the argument's unit and returns it in the receiver's
        // unit: one mile is 1609.344 meters.
        assertEquals(1609.344, LinearUnit.meter.convert(1, LinearUnit.mile), 1e-9);
        assertEquals(3.2808333, LinearUnit.surveyFoot.convert(1, LinearUnit.meter), 1e-7);
        assertEquals(0.3048, UnitUtil.convert(1, LinearUnit.foot, LinearUnit.meter), 1e-12);
        assertEquals(0.3048, LinearUnit.foot.getMetersPerUnit(), 1e-12);
        // an angle against a length is an arc of the equator
        assertEquals(111319.49, UnitUtil.convert(1, AngularUnit.degree, LinearUnit.meter), 0.01);
        assertEquals(1.0, UnitUtil.convert(111.31949, LinearUnit.kilometer, AngularUnit.degree), 1e-6);
        // UnitUtil.convert bridges angle and length, while a linear unit's own convert throws when
        // given an angular unit.
        assertThrows(IllegalArgumentException.class, () -> LinearUnit.meter.convert(1, AngularUnit.degree));
    }
}
