/*
 * Supplies GeoTIFF raster metadata to the JAI-based provider: pixel size, coordinate system and
 * three registration point pairs, all read from one parsed GeoTIFFInfo. The dimension,
 * coordinate-system and point getters each turn the descriptor's raster URL into a URL, ask
 * getGeoTIFFInfo for the parsed file, and read from it. getTableInfo gathers their results into a
 * GeoTIFFTableInfo. The parsed info and both point arrays are instance state kept between calls.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.JaiDataProvider;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

public class GeoTIFFDataProvider extends JaiDataProvider{

	/**
	 * Parsed on first use, and again when a call names another file.
	 */
	private GeoTIFFInfo	m_geoTiffInfo = null;
	private double[] m_mapRegPoints = null;
	private double[] m_rasterRegPoints = null;
	
    /**
     * Width and height come from the TIFF width and length tags; a descriptor that is not a
     * RasterTableDescHelper fails the cast with ClassCastException.
     */
    protected Dimension getRasterDimension(TableDescHelper dh) throws Exception{
        RasterTableDescHelper rth = (RasterTableDescHelper)dh;
        GeoTIFFInfo gti = getGeoTIFFInfo(new URL(rth.getRasterUrl()));
        return new Dimension(gti.m_width,gti.m_length);
    }

    /**
     * The coordinate system was looked up when the file was parsed, so repeated calls for the same
     * file reuse it without reopening the file.
     */
    protected CoordSys getRasterCoordSys(TableDescHelper dh) throws Exception{
        RasterTableDescHelper rth = (RasterTableDescHelper)dh;
        GeoTIFFInfo gti = getGeoTIFFInfo(new URL(rth.getRasterUrl()));
        return gti.getImageRegistration().getCoordSys();
    }


	/**
	 * The descriptor must be a GeoTIFFTableDescHelper; the calls below that read the file share
	 * its URL, so it is parsed once and the cached info is reused.
	 */
	protected TableInfo getTableInfo(TableDescHelper tdh, boolean bReadOnly) throws Exception {

		GeoTIFFTableDescHelper gtdh = (GeoTIFFTableDescHelper)tdh;
		String tableName = gtdh.getTableName();
		String rasterUrl = gtdh.getRasterUrl();
		return new GeoTIFFTableInfo(
				tableName,
				rasterUrl,
				AbstractRasterDataProvider.createTableName(gtdh),
				bReadOnly,
				getBounds(gtdh),
				getRasterCoordSys(gtdh),
				gtdh.getRasterRendition(),
				getMapRegistrationPoints(gtdh),
				getRasterRegistrationPoints(gtdh),
				getNumberOfRegistrationPoints(gtdh),
				getRasterDimension(gtdh));

	}
	
	private GeoTIFFInfo getGeoTIFFInfo(URL url) throws IOException
	{
		// The file is opened and parsed only here; the cached points belong to the file parsed last.
		if (null == m_geoTiffInfo || !m_geoTiffInfo.getImageRegistration().m_filename.equals(url.getFile()))
		{
			// The point arrays from the previous file are dropped here; otherwise the point
			// getters would return that file's points.
			m_geoTiffInfo = new GeoTIFFInfo(url.getFile());
			m_mapRegPoints = null;
			m_rasterRegPoints = null;
		}
		
		return m_geoTiffInfo;
		
	}
	
	public double[] getMapRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception
	{
		GeoTIFFInfo gtfi = getGeoTIFFInfo(new URL(rasterTableDescHelper.getRasterUrl()));
		if (m_mapRegPoints == null)
		{
			// Flattened as x1,y1,x2,y2,x3,y3 in model space, so a first tie point at model
			// (500000, 4200000) fills slots 0 and 1.
			m_mapRegPoints = new double[] {gtfi.getImageRegistration().getFirstPoint().m_model.m_x, gtfi.getImageRegistration().getFirstPoint().m_model.m_y,
										   gtfi.getImageRegistration().getSecondPoint().m_model.m_x, gtfi.getImageRegistration().getSecondPoint().m_model.m_y,
										   gtfi.getImageRegistration().getThirdPoint().m_model.m_x, gtfi.getImageRegistration().getThirdPoint().m_model.m_y};
		}
		
		// The cached array itself is returned, so a caller that changes it changes what later
		// calls see.
		return m_mapRegPoints;
	}
	
	public int getNumberOfRegistrationPoints(RasterTableDescHelper rasterTableDescHelper)
	{
		// GeoTIFFInfo either fills three point pairs or throws, so three matches the six values in
		// each array; the descriptor is not consulted.
		return 3;
	}
	
	public double[] getRasterRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception
	{
		GeoTIFFInfo gtfi = getGeoTIFFInfo(new URL(rasterTableDescHelper.getRasterUrl()));
		if (m_rasterRegPoints == null)
		{
			// Same order as the map array but with pixel column and row, so index k here pairs
			// with index k there.
			m_rasterRegPoints = new double[] {gtfi.getImageRegistration().getFirstPoint().m_raster.m_x, gtfi.getImageRegistration().getFirstPoint().m_raster.m_y,
										      gtfi.getImageRegistration().getSecondPoint().m_raster.m_x, gtfi.getImageRegistration().getSecondPoint().m_raster.m_y,
										      gtfi.getImageRegistration().getThirdPoint().m_raster.m_x, gtfi.getImageRegistration().getThirdPoint().m_raster.m_y};
		}
		
		return m_rasterRegPoints;
	}

}
