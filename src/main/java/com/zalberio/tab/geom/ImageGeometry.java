package com.zalberio.tab.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *  An image with pairs of image and map coordinates.
 */

public class ImageGeometry implements Geometry2 {

    private File file = null;
    private double[] imageCoords = null;
    private double[] mapCoords = null;
    private URL url = null;
    private ImageProducer imageProducer = null;

    /**
     * The content is fetched here, so I/O failures surface at construction.
     */
    public ImageGeometry(File file, double[] imgCoords, double[] mapCoords)
                throws MalformedURLException, IOException {

        this.file = file;
        this.imageCoords = imgCoords;
        this.mapCoords = mapCoords;
        url = this.file.toURI().toURL();
        imageProducer = (ImageProducer)url.getContent();
    }

    public ImageProducer getImageProducer() {

        return imageProducer;
    }

    /**
     * Returns the number of image and map point pairs, half the length of the image coordinate
     * array.
     *
     * @return the number of image and map point pairs.
     */
    public int getNumOfMappings() {

        // Point pairs use entries 2*idx and 2*idx+1, so a valid idx is below this value.
        return imageCoords.length / 2;
    }

    /**
     * Gets the image coordinate point at given index.
     *
     * @param idx index in image coordinate array.
     * @return the image coordinate point at given index.
     */
    public DoublePoint getImagePoint(int idx) {

        // Example: idx 1 reads x from entry 2 and y from entry 3.
        return new DoublePoint(imageCoords[idx * 2], imageCoords[idx * 2 + 1]);
    }

    /**
     * Gets the map coordinate point at given index.
     *
     * @param idx index in map coordinate array.
     * @return the map coordinate point at given index.
     */
    public DoublePoint getMapPoint(int idx) {

        return new DoublePoint(mapCoords[idx *2], mapCoords[idx *2 + 1]);
    }

    /**
     *   Returns the styles of this object; an image has none, so null.
     */
    public Style[] getStyles() {

        return null;
    }

    /**
     * Returns what geometry type this instance is.
     */
    public int getType() {

        return 11;
    }

    /**
     * Returns null; the image has no bounds.
     */
    public DoubleRect getBounds() {

        return null;
    }

    /**
     * Returns null; the image has no centroid.
     */
    public DoublePoint getCentroid() {

        return null;
    }

    /**
    * Returns null; the image has no coordinate system.
    */
    public CoordSys getCoordSys() {

        return null;
    }

}
