package com.zalberio.dp.migrid;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * A wafer thin extension to the RasterTableDescHelper.
 */
public class MIGridTableDescHelper extends RasterTableDescHelper {
  /**
   * Constructor.
   */
  public MIGridTableDescHelper( String parentTableName, boolean readOnly) {
    // Passes the parent table name as both of the first two arguments, with null or 0 for the
    // other settings.
    super( parentTableName, parentTableName, null,
           null, null,
           null, 0, readOnly);
  }

}
