package com.zalberio.dp;

import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The image of a raster feature, drawn into its destination rectangle on a device.
 */
public interface MIRaster {

    void draw(BufferedImage image);

    void draw(Graphics2D graphics);

    Rectangle2D getDestinationBounds();

    DoubleRect getBounds();

    void dispose();
}
