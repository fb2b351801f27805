/*
 * Strategy behind SpatialFilter, comparing a filter rectangle with bounds or geometry.
 */
package com.zalberio.tab;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;

interface SpatialTest
{
  public boolean test(final IntRect filterBounds, final IntRect geomBounds);
  public boolean test(final IntRect filterBounds, final AbstractGeometry geom);
}
