/*
 * Streams a grid as an RGB image through the AWT ImageProducer protocol. A new consumer gets the
 * dimensions, properties, color model and hints, then one scanline per row that the subclass's
 * readRow fills into the shared pixels array, and finally a completion status, after which it is
 * dropped. Subclasses supply readRow, getCellValue and endProduction, and set width, height,
 * pixels and the start offsets first.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.dp.Attribute;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

public abstract class GridImageProducer
        implements ImageProducer
{

    private static final boolean debugEnabled = false;
    private long timestamp;
    private Vector consumers;
    private Hashtable properties;
    private ColorModel colorModel;
    protected int pixels[];
    protected int startX;
    protected int startY;
    protected int regionWidth;
    protected int regionHeight;
    protected int width;
    protected int height;

    public GridImageProducer()
    {
        consumers = new Vector();
        properties = new Hashtable();
        colorModel = ColorModel.getRGBdefault();
    }

    public synchronized void addConsumer(ImageConsumer consumer)
    {
        // A consumer already registered is ignored, and this early return also skips
        // endProduction.
        if(consumers.contains(consumer))
            return;
        consumers.addElement(consumer);
        try
        {
            sendImageInfo(consumer);
            sendPixels(consumer, startX, startY, regionWidth, regionHeight);
            // Each step rechecks membership because a consumer may remove itself during a
            // callback; after STATICIMAGEDONE it is dropped, since the image is sent in a single
            // pass.
            if(isConsumer(consumer))
            {
                consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
                if(isConsumer(consumer))
                {
                    removeConsumer(consumer);
                }
            }
        }
        catch(Exception e)
        {
            // Reported when reading or sending fails.
            if(isConsumer(consumer))
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
        }
        finally
        {
            // Runs after every production, whether it succeeded or failed.
            endProduction();
        }
    }

    public synchronized boolean isConsumer(ImageConsumer consumer)
    {
        return consumers.contains(consumer);
    }

    public synchronized void removeConsumer(ImageConsumer consumer)
    {
        consumers.removeElement(consumer);
    }

    public void startProduction(ImageConsumer consumer)
    {
        addConsumer(consumer);
    }

    /**
     * Does nothing, since rows are already sent top-down and left-to-right.
     */
    public void requestTopDownLeftRightResend(ImageConsumer consumer)
    {
    }

    private void sendImageInfo(ImageConsumer consumer)
    {
        if(isConsumer(consumer))
            consumer.setDimensions(width, height);
        if(isConsumer(consumer))
            consumer.setProperties(properties);
        if(isConsumer(consumer))
            consumer.setColorModel(colorModel);
        if(isConsumer(consumer))
            consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                    | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
    }

    private void sendPixels(ImageConsumer consumer, int startX, int startY, int regionWidth, int regionHeight)
            throws Exception
    {
        if(!isConsumer(consumer))
            return;
        // Rows are read from startY onward into the same pixels array, which must hold at least
        // width values.
        for(int y = 0; y < height; y++)
        {
            readRow(startX, startY + y, pixels);
            // Each row goes out as a one-line scanline, matching the COMPLETESCANLINES and
            // TOPDOWNLEFTRIGHT hints.
            consumer.setPixels(0, y, width, 1, colorModel, pixels, 0, width);
        }
    }

    protected abstract void readRow(int x, int y, int row[])
            throws Exception;

    public abstract Attribute getCellValue(int x, int y)
            throws Exception;

    protected abstract void endProduction();

}
