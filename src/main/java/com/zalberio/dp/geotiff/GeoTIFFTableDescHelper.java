package com.zalberio.dp.geotiff;

import com.zalberio.dp.util.RasterTableDescHelper;

import java.io.Serializable;

/**
 * Describes a GeoTIFF raster; its size, coordinate system and registration points come from the
 * file's tags.
 */
public class GeoTIFFTableDescHelper extends RasterTableDescHelper implements Serializable {

	public GeoTIFFTableDescHelper(String rasterUrl) {
		super(null, rasterUrl, null, null);
	}
}
