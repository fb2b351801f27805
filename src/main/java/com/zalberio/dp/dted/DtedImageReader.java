package com.zalberio.dp.dted;

import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads DTED raster data as a {@link java.awt.image.BufferedImage}.
 */
public class DtedImageReader {

    protected int [] elevation_cells = {0,     50,    100,   200,	  400,   800,  1200,  1600,   2000,  3000,  4000, 6000, 8000, 10000, 12000, 33000};
    protected int [] color_cells = {0x000000,0x385CA5,0x3B626F,0x3D6424,0x2F4C4E,0x2F4D2C,0x5C8526,0x9DC427,0xFAE64E,0xF9EB25,0xF5AE29,0xE65326,0xEA702A,0xE5362A,0xC31D23,0x661D23};

	private static final InflectionTable INFLECTION_TABLE = new InflectionTable(6);

    /**
     * The input stream over the DTED file.
     */
    protected ImageInputStream is;

    /**
     * The DtedFrame for this DTED file.
     */
    protected DtedFrame dtedFrame;

	/**
     * Create a DtedImageReader backed by a File.
     * @param file - the DTED file
     * @throws Exception
     */
    public DtedImageReader(File file) throws Exception {

       	is = new FileImageInputStream(file);
    	dtedFrame = new DtedFrame(is);

    }

    /**
     *
     * Create a DtedImageReader using a file name.
     * @param fileName - the name of the DTED file
     * @throws Exception
     */
    public DtedImageReader(String fileName) throws Exception {

        this(new File(fileName));

    }

    /**
     *
     * Get the DtedFrame that handles the interface to the file and its DTED records
     * @return the DtedFrame
     */
    public DtedFrame getFrame() {

        return dtedFrame;

    }

    /**
     * Read the image, limited to the source region of param if one is given.
     */
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException, DtedFormatException {

        if(imageIndex != 0) {

            throw new IllegalArgumentException("imageIndex!=0");

        }

        DtedUHLRecord uhl = dtedFrame.getUHL();

        int width = uhl.num_lon_lines;
        int height = uhl.num_lat_points;
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // defaults
        int sourceXMin = 0;
        int sourceXMax = width - 1;
        int sourceYMin = 0;
        int sourceYMax = height - 1;

        if(param != null) {

            Rectangle r = param.getSourceRegion();

            if(r != null) {
                sourceXMin = (int) r.getX();
                sourceYMin = (int) r.getY();
                sourceXMax = (int) (r.getX() + r.getWidth());
                sourceYMax = (int) (r.getY() + r.getHeight());
            }

        }

        sourceXMin = checkRange(sourceXMin, 0, width-1);
        sourceYMin = checkRange(sourceYMin, 0, height-1);

        sourceXMax = checkRange(sourceXMax, 0, width-1);
        sourceYMax = checkRange(sourceYMax, 0, height-1);

        for(int y = sourceYMin; y <= sourceYMax; ++y) {
            for(int x = sourceXMin; x <= sourceXMax; ++x) {

				int elevation = dtedFrame.elevationAt(height - 1 - y, x);

				int color = 0;

				for (int i = 0; i < INFLECTION_TABLE.getNumberOfInflections() - 1; ++i) {

					Inflection first = INFLECTION_TABLE.getAt(i);
					Inflection second = INFLECTION_TABLE.getAt(i+1);

					if(elevation > first.getValue() && elevation <= second.getValue()) {

						double span = second.getValue() - first.getValue();
						double fraction = (elevation - first.getValue()) / span;

						color = calculateColor(first,second,fraction);

						break;

					}

				}

                bi.setRGB(x,y,ALPHA | color);

            }

        }

        return bi;

    }

	private static final int ALPHA = 0xff000000;

	static {

		INFLECTION_TABLE.appendInflection(new Inflection(-1000, 0x00, 0x40, 0x80, "-1000"));
		INFLECTION_TABLE.appendInflection(new Inflection(0, 0x16, 0x41, 0xd1, "0"));
		INFLECTION_TABLE.appendInflection(new Inflection(1, 0, 0x40, 0x00, "1"));
		INFLECTION_TABLE.appendInflection(new Inflection(1500, 0x8c, 0x5c, 0x48, "1500"));
		INFLECTION_TABLE.appendInflection(new Inflection(4000, 0x80, 0x80, 0x40, "4000"));
		INFLECTION_TABLE.appendInflection(new Inflection(10000, 0xff, 0xff, 0xff, "10000"));

	}

	private static int calculateColor(Inflection first, Inflection second, double fraction) {

		int red, green, blue;

		int redOne = first.getRed();
		int redTwo = second.getRed();
		double redDelta =  (double) redTwo - redOne;

		if (redOne == redTwo ) {

			red = redOne;

		} else if (redDelta < 0) {

			red = (int) (-1d * redDelta * (1d - fraction) + redTwo);

		} else {

			red = (int) ((redDelta * fraction) + redOne);

		}

		int greenOne = first.getGreen();
		int greenTwo = second.getGreen();
		double greenDelta =  (double)greenTwo - greenOne;

		if (greenOne == greenTwo ) {

			green = greenOne;

		} else if (greenDelta < 0) {

			green = (int) (-1d * greenDelta * (1d - fraction) + greenTwo);

		} else {

			green = (int) ((greenDelta * fraction) + greenOne);

		}

		int blueOne = first.getBlue();
		int blueTwo = second.getBlue();
		double blueDelta =  (double) blueTwo - blueOne;

		if (blueOne == blueTwo ) {

			blue = blueOne;

		} else if (blueDelta < 0) {

			blue = (int) (-1d * blueDelta * (1d - fraction) + blueTwo);

		} else {

			blue = (int) ((blueDelta * fraction) + blueOne);

		}

       	return ALPHA + (red << 16) + (green << 8) + blue;

	}

    /**
     * Is the image tiled.
     * @return false
     */
    public boolean isImageTiled(int imageIndex) throws IOException {

        return false;

    }

    /**
     * Get the format name
     * @return "DTED"
     */
    public String getFormatName() throws IOException {

        return "DTED";

    }

    /**
     * Get the tile width. The image is a single tile, so this is the image width.
     *
     * @param imageIndex
     * @return the image width
     * @throws IOException
     */
    public int getTileWidth(int imageIndex) throws IOException {

        return getWidth(imageIndex);

    }

    /**
     * Get the tile height. The image is a single tile, so this is the image height.
     *
     * @param imageIndex
     * @return the image height
     * @throws IOException
     */
    public int getTileHeight(int imageIndex) throws IOException {

        return getHeight(imageIndex);

    }

    /**
     * Get the entire image width.
     * @param imageIndex - must be zero
     * @return the image width. ie. num_lon_lines
     */
    public int getWidth(int imageIndex) throws IOException {

        if(imageIndex != 0) {

            throw new IllegalArgumentException("imageIndex!=0");

        }

        return dtedFrame.getUHL().num_lon_lines;

    }

    /**
     * Get the entire image height
     * @param imageIndex - must be zero
     * @return the image height, ie. num_lat_points
     */
    public int getHeight(int imageIndex) throws IOException {

        if(imageIndex != 0) {

            throw new IllegalArgumentException("imageIndex!=0");

        }

        return dtedFrame.getUHL().num_lat_points;

    }

    /**
     * Get number of images in the file.
     * @param allowSearch
     * @return 1
     */
    public int getNumImages(boolean allowSearch) throws IOException {
        return 1;
    }

    /**
     * Dispose this object, closing the stream.
     */
    public void dispose() {

        try {

            if(is != null) {

                is.close();

            }

        } catch (IOException ignore) {

        } // ignore

    }

    /**
     * Reset the ImageInputStream
     */
    public void reset() {

        try {

            if(is != null) {

                is.reset();

            }

        } catch (IOException ignore) {

        }

    }

    /**
     * Internal range checking for raster parameter screening.
     * @param coord
     * @param min
     * @param max
     * @return min if coord < min or max if coord > max or coord if min <= coord <= max.
     */
    private int checkRange(int coord, int min, int max) {

        if(coord < min) {

            return min;

        }

        if(coord > max) {

            return max;

        }

        return coord;

    }

}
