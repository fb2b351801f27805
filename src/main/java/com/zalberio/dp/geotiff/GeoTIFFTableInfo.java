/*
 * Carries one GeoTIFF table's settings into RasterTableInfo unchanged, only rearranging the
 * parameter order.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

public class GeoTIFFTableInfo extends RasterTableInfo {

	public GeoTIFFTableInfo(
			String tableName, 
			String rasterUrl, 
			String generatedUrlName, 
			boolean isReadOnly,
            DoubleRect bounds,
            CoordSys mapCoordSys,
            RasterRendition rasterRendition,
            double[] modelRegistrationPoints,
            double[] rasterRegistrationPoints,
            int numRegistrationPoints,
            Dimension dim
            ) throws Exception {
		// The parent takes the generated name first, the dimension before the rendition, and
		// tableName and rasterUrl last.
		super(
				generatedUrlName, 
                bounds, 
                mapCoordSys, 
                isReadOnly, 
                dim, 
                rasterRendition, 
                modelRegistrationPoints, 
                rasterRegistrationPoints, 
                numRegistrationPoints, 
                tableName, 
                rasterUrl);
  	}

}
