/*
 * Describes a DTED table by name alone, with WGS84 longitude/latitude as its coordinate system.
 */
package com.zalberio.dp.dted;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;

public class DtedTableDescHelper extends RasterTableDescHelper {

	public DtedTableDescHelper(String tableName) {

		super(
			null,
			tableName,
			CoordSys.longLatWGS84,
			null
		);

	}

}
