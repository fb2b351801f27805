/*
 * Three fixed spatial predicates comparing a filter rectangle with a geometry or its bounds. Each
 * instance forwards both test overloads to a SpatialTest. The private constructors mean WITHIN,
 * INTERSECT and CONTAINS are the only instances, so they can be compared by identity.
 */
package com.zalberio.tab;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;

public final class SpatialFilter
{


  private static final SpatialTest WITHIN_TEST = new SpatialTest()
  {
    // Calls within on the filter rectangle, passing the geometry bounds as the argument.
    public boolean test(final IntRect filterBounds,
                        final IntRect geomBounds)
    {
      return filterBounds.within(geomBounds);
    }

    // Tests the geometry through its internal bounds, so its exact shape is not examined.
    public boolean test(IntRect filterBounds, AbstractGeometry geom)
    {
      return test(filterBounds, geom.getInternalBounds());
    }
  };

  private static final SpatialTest INTERSECT_TEST = new SpatialTest()
  {
    public boolean test(final IntRect filterBounds,
                        final IntRect geomBounds)
    {
      return filterBounds.intersects(geomBounds);
    }

    public boolean test(IntRect filterBounds,
                        AbstractGeometry geom)
    {
      return test(filterBounds, geom.getInternalBounds());
    }
  };


  private static final SpatialTest CONTAINS_TEST = new SpatialTest()
  {
    // The rectangle form only checks overlap, while the geometry form below requires the filter to
    // contain the bounds.
    public boolean test(IntRect filterBounds,
                        IntRect geomBounds)
    {
      return filterBounds.intersects(geomBounds);
    }

    public boolean test(IntRect filterBounds,
                        AbstractGeometry geom)
    {
      return filterBounds.contains(geom.getInternalBounds());
    }
  };

  public static final SpatialFilter WITHIN =
    new SpatialFilter(WITHIN_TEST);
  public static final SpatialFilter INTERSECT =
    new SpatialFilter(INTERSECT_TEST);

  public static final SpatialFilter CONTAINS =
    new SpatialFilter(CONTAINS_TEST);
  private SpatialTest test = null;

  private SpatialFilter() {}

  private SpatialFilter(SpatialTest test)
  {
    this.test = test;
  }

  public boolean test(IntRect filterBounds,
                      IntRect geomBounds)
  {
    return this.test.test(filterBounds, geomBounds);
  }

  public boolean test(IntRect filterBounds,
                      AbstractGeometry geom)
  {
    return this.test.test(filterBounds, geom);
  }

  public String toString()
  {
    // Yields the anonymous test class name rather than WITHIN, INTERSECT or CONTAINS.
    return this.test.getClass().getName();
  }

}
