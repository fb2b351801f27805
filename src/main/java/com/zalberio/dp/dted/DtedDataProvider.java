/*
 * Reads DTED elevation files named by the descriptor's raster URL and exposes them as a raster
 * table. Map registration points come from the DSI corner coordinates and are paired with the
 * pixel corners from the UHL dimensions. getRaster reads a coloured source region through
 * DtedImageReader, and getValue maps a pixel position to a blended elevation through DtedFrame.
 * Each of these methods opens its own stream on the file and closes it in a finally block.
 */
package com.zalberio.dp.dted;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageReadParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class DtedDataProvider extends AbstractRasterDataProvider {

	/**
	 *
	 * @param 	descHelper	the TableDescHelper describing the Dataset to create
	 * @return	the map coordinates of the 4 corners of the Dataset in the form {NWx, NWy, SWx, SWy, NEx, NEy, SEx, SEy}
	 */
	public double[] getMapRegistrationPoints(RasterTableDescHelper descHelper) throws Exception {

		// The descriptor's raster URL is reduced to its path with URL.getFile and opened as a
		// local file.
		ImageInputStream is = new FileImageInputStream(new File(new URL(descHelper.getRasterUrl()).getFile()));

		try {

			// DtedFrame reads the UHL, DSI and ACC headers in that order; only the DSI corner
			// coordinates are used here.
			DtedDSIRecord dsi = new DtedFrame(is).getDSI();

			// The corners are ordered NW, SW, NE, SE, each as longitude then latitude, which
			// matches the pixel corners from getRasterRegistrationPoints.
			double[] mapRegistrationPoints = {
				dsi.nw_lon, dsi.nw_lat,
				dsi.sw_lon, dsi.sw_lat,
				dsi.ne_lon, dsi.ne_lat,
				dsi.se_lon, dsi.se_lat
			};

			return mapRegistrationPoints;

		} finally {

			is.close();

		}

	}

	public double[] getRasterRegistrationPoints(RasterTableDescHelper descHelper) throws Exception {

		Dimension rasterDimension = getRasterDimension(descHelper);

		// Pixel corners use the same NW, SW, NE, SE order as the map points: a 1201 x 1201 frame
		// gives (0,0), (0,1201), (1201,0), (1201,1201).
		double[] registration = new double[8];

		registration[0] = 0;
		registration[1] = 0;

		registration[2] = 0;
		registration[3] = rasterDimension.getHeight();

		registration[4] = rasterDimension.getWidth();
		registration[5] = 0;

		registration[6] = rasterDimension.getWidth();
		registration[7] = rasterDimension.getHeight();

		return registration;

	}

	public int getNumberOfRegistrationPoints(RasterTableDescHelper descHelper) {
		return 4;
	}

	protected MIRaster getRaster(TableDescHelper tableDescHelper, DoubleRect srcRasterSection, DoubleRect destRect, RasterRendition rendition) throws Exception {

		RasterTableDescHelper descHelper = (RasterTableDescHelper) tableDescHelper;

		DtedImageReader imageReader = new DtedImageReader(new URL(descHelper.getRasterUrl()).getFile());

		ImageReadParam param = new ImageReadParam();

		// Section bounds are truncated to ints; the reader clamps the region to the image and
		// includes its far edge.
		param.setSourceRegion(new Rectangle((int) srcRasterSection.xmin, (int) srcRasterSection.ymin, (int) srcRasterSection.width(), (int) srcRasterSection.height()));

		BufferedImage image;

		try {
			image = imageReader.read(0, param);
		} finally {
			// The image is fully built in memory by read, so the stream can be closed before it is
			// wrapped.
			imageReader.dispose();
		}

		return new MiJaiRaster(image, srcRasterSection, destRect, rendition);

	}

	protected Dimension getRasterDimension(TableDescHelper tableDescHelper) throws Exception {

		RasterTableDescHelper descHelper = (RasterTableDescHelper) tableDescHelper;

		DtedImageReader imageReader = new DtedImageReader(new URL(descHelper.getRasterUrl()).getFile());

		try {
			// Width is the number of longitude lines and height the number of latitude points,
			// both taken from the UHL header.
			return new Dimension(imageReader.getWidth(0), imageReader.getHeight(0));
		}

		finally {
			imageReader.dispose();
		}

	}

	protected Attribute getValue(DoublePoint point) {

		throw new UnsupportedOperationException();

	}

	protected Attribute getValue(TableDescHelper tableDescHelperGen, DoublePoint point) throws Exception {

		RasterTableDescHelper tableDescHelper = (RasterTableDescHelper) tableDescHelperGen;
		DtedFrame dtedFrame = new DtedFrame(new URL(tableDescHelper.getRasterUrl()).getFile());

		try {

			// raster pixels to (latitude point, longitude line): the posts span the raster's edges
			DtedUHLRecord uhl = dtedFrame.getUHL();
		    // For example, with 1201 latitude points, point.y = 0 maps to point 1200 on the
		    // northern edge and point.y = 600.5 maps to point 600.
		    return new Attribute(dtedFrame.elevationAt((float) ((1 - point.y / uhl.num_lat_points) * (uhl.num_lat_points - 1)), (float) (point.x / uhl.num_lon_lines * (uhl.num_lon_lines - 1))));

		} finally {

			dtedFrame.dispose();

		}

	}

	protected TableInfo getTableInfo(TableDescHelper tableDescHelperGen, boolean readOnly) throws Exception {

		RasterTableDescHelper tableDescHelper = (RasterTableDescHelper) tableDescHelperGen;

		// Several of these getters reopen and reparse the file, so building one table info reads
		// the headers more than once.
		return new RasterTableInfo(
			createTableName(tableDescHelper),
			getBounds(tableDescHelper),
			getRasterCoordSys(tableDescHelper),
			readOnly,
			getRasterDimension(tableDescHelper),
			tableDescHelper.getRasterRendition(),
			getMapRegistrationPoints(tableDescHelper),
			getRasterRegistrationPoints(tableDescHelper),
			getNumberOfRegistrationPoints(tableDescHelper),
			tableDescHelper.getTableName(),
			tableDescHelper.getRasterUrl()
		);

	}

	public boolean loadImage(String s, URL url) throws IOException {

		DtedImageReader dted = null;

		try {

			// Construction parses all three headers, so a malformed file fails here, and only its
			// message is carried into the IOException.
			dted = new DtedImageReader(url.getFile());

		} catch (Exception ex){

			throw new IOException(ex.getMessage());

		} finally {

			if (dted != null) {
				// Close errors are ignored; the method returns true only after the headers have
				// parsed.
				try{ dted.dispose(); } catch(Exception ex){};
			}

		}

		return true;

	}

}
