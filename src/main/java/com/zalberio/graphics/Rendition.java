package com.zalberio.graphics;

import com.zalberio.unit.Distance;

import java.awt.Color;

/**
 * How a feature or label is drawn: values under named keys. A key without a value is not set.
 */
public interface Rendition {

    /** A font name (String). */
    String FONT_FAMILY = "font-family";
    /** A font weight (Number): 2 is bold. */
    String FONT_WEIGHT = "font-weight";
    /** A FontStyle. */
    String FONT_STYLE = "font-style";
    /** A bit mask (Number): 1 underline. */
    String TEXT_DECORATIONS = "text-decoration";
    /** A FilterEffects. */
    String FILTER_EFFECTS = "filter";
    /** The font size (Distance). */
    String FONT_SIZE = "font-size";
    /** The colour of text and symbols (Color). */
    String SYMBOL_FOREGROUND = "symbol-foreground";
    /** The background colour of text and symbols (Color). */
    String SYMBOL_BACKGROUND = "symbol-background";
    /** The line colour (Color). */
    String STROKE = "stroke";
    /** The line width (Distance). */
    String STROKE_WIDTH = "stroke-width";
    /** The fill colour (Color). */
    String FILL = "fill";
    /** The characters of a symbol (String). */
    String SYMBOL_STRING = "symbol-string";
    /** The symbol size (Distance). */
    String SYMBOL_SIZE = "symbol-size";

    /** Values of FONT_STYLE. */
    enum FontStyle { ITALIC }

    /** Values of FILTER_EFFECTS. */
    enum FilterEffects { HALO }

    Object getValue(String key);

    /** The value if it is a String, otherwise null. */
    String getString(String key);

    /** The value if it is a Color, otherwise null. */
    Color getColor(String key);

    /** The value if it is a Distance, otherwise null. */
    Distance getDistance(String key);

    /**
     * Takes other's values: all of them when overwrite is set, otherwise only those of keys that
     * have none here. A null other changes nothing.
     */
    void merge(Rendition other, boolean overwrite);
}
