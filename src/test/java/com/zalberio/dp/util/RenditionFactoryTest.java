/*
 * Checks how RenditionFactory.createFromMapBasic turns MapBasic style clauses (Font, Pen, Brush
 * and Symbol) into Rendition values. It shows that several clauses in one string add up to one
 * rendition, that a blank string gives a rendition with no stroke, and that a malformed clause
 * raises IllegalArgumentException.
 */
package com.zalberio.dp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalberio.graphics.Rendition;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class RenditionFactoryTest {

    @Test
    void aFontClauseGivesTheLabelValues() {
        // as TABDataProvider writes label renditions: bold, italic, underline and halo, 10 pt
        Rendition r = RenditionFactory.createFromMapBasic("FONT(\"Arial\",263,10,16711680,-16711936)");
        assertEquals("Arial", r.getString(Rendition.FONT_FAMILY));
        assertEquals(2f, ((Number) r.getValue(Rendition.FONT_WEIGHT)).floatValue());
        assertSame(Rendition.FontStyle.ITALIC, r.getValue(Rendition.FONT_STYLE));
        assertEquals(1, ((Number) r.getValue(Rendition.TEXT_DECORATIONS)).intValue());
        assertSame(Rendition.FilterEffects.HALO, r.getValue(Rendition.FILTER_EFFECTS));
        assertEquals(10.0, r.getDistance(Rendition.FONT_SIZE).getScalarValue());
        // The font clause's fourth and fifth numbers are expected back as the symbol's foreground
        // and background colours.
        assertEquals(Color.RED, r.getColor(Rendition.SYMBOL_FOREGROUND));
        assertEquals(Color.GREEN, r.getColor(Rendition.SYMBOL_BACKGROUND));
    }

    @Test
    void penBrushAndSymbolClausesCombine() {
        // Clauses are separated by spaces, may have a space before the parenthesis, and are
        // recognised whatever their case, as Pen, Brush and symbol show.
        Rendition r = RenditionFactory.createFromMapBasic("Pen (12, 2, 255) Brush (1, 65280) symbol(35,16711680,12)");
        assertEquals(Color.BLUE, r.getColor(Rendition.STROKE));
        // A pen width of 2 comes back as a stroke width of 0.2, and the pen colour 255 as blue.
        assertEquals(0.2, r.getDistance(Rendition.STROKE_WIDTH).getScalarValue(), 1e-9);
        // brush pattern 1 is no fill
        assertNull(r.getValue(Rendition.FILL));
        // Symbol code 35 gives the one-character string #, and the last symbol argument gives the
        // size 12.
        assertEquals("#", r.getString(Rendition.SYMBOL_STRING));
        assertEquals(12.0, r.getDistance(Rendition.SYMBOL_SIZE).getScalarValue());
        // A string of blanks parses to a rendition with no stroke set.
        assertNull(RenditionFactory.createFromMapBasic("  ").getValue(Rendition.STROKE));
    }

    @Test
    void malformedStylesAreRejected() {
        // Each case fails in its own way: an unclosed parenthesis, an unknown clause name, a
        // non-numeric argument and a Brush with only one argument.
        assertThrows(IllegalArgumentException.class, () -> RenditionFactory.createFromMapBasic("Pen(1,2"));
        assertThrows(IllegalArgumentException.class, () -> RenditionFactory.createFromMapBasic("Line(1,2,3)"));
        assertThrows(IllegalArgumentException.class, () -> RenditionFactory.createFromMapBasic("Font(\"A\",x,9,0)"));
        assertThrows(IllegalArgumentException.class, () -> RenditionFactory.createFromMapBasic("Brush(2)"));
    }
}
