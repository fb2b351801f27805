package com.zalberio.tab.geom;

/**
 * Marks a geometry that encloses an area; the .MAP header counts these among its areas.
 */
public interface AreaFeature {
}
