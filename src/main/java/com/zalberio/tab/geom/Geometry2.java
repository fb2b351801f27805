package com.zalberio.tab.geom;

import com.zalberio.tab.styles.Style;

/**
 * A geometry of a table record: a .MAP object or a raster table's image.
 * getType codes: 0 none, 1 point, 2 polyline, 3 region, 4 line, 5 arc, 6 ellipse, 8 rectangle,
 * 9 rounded rectangle, 10 text, 11 image.
 */
public interface Geometry2 {

    public Style[] getStyles();

    public int getType();
}
