package com.zalberio.graphics;

/**
 * How a raster image is drawn, as a raster TAB's rasterstyle entries give it.
 */
public class RasterRendition extends RenditionImpl {

    /** Brightness in percent (Integer); 50 leaves the image as it is. */
    public static final String BRIGHTNESS = "brightness";
    /** Contrast in percent (Integer); 50 leaves the image as it is. */
    public static final String CONTRAST = "contrast";
    /** Draw in shades of grey (Boolean). */
    public static final String GRAYSCALE = "grayscale";
    /** Whether TRANSPARENCY is applied (Boolean). */
    public static final String TRANSPARENCY_TOGGLE = "transparency-toggle";
    /** The colour drawn transparent (Integer, 0xBBGGRR). */
    public static final String TRANSPARENCY = "transparency";
    /** Translucency in percent (Integer); 0 is opaque. */
    public static final String TRANSLUCENCY = "translucency";

    /**
     * A new rendition holding the neutral settings.
     */
    public static RasterRendition getDefaultRendition() {
        RasterRendition r = new RasterRendition();
        r.setValue(BRIGHTNESS, 50);
        r.setValue(CONTRAST, 50);
        r.setValue(GRAYSCALE, false);
        r.setValue(TRANSPARENCY_TOGGLE, false);
        r.setValue(TRANSLUCENCY, 0);
        return r;
    }

    public void setValue(String key, int value) {
        setValue(key, Integer.valueOf(value));
    }

    public void setValue(String key, boolean value) {
        setValue(key, Boolean.valueOf(value));
    }
}
