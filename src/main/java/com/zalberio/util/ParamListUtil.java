package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.RasterRendition;

/**
 * Describes settings as ParamLists.
 */
public final class ParamListUtil {

    private static final String[] RASTER_KEYS = {RasterRendition.BRIGHTNESS, RasterRendition.CONTRAST,
            RasterRendition.GRAYSCALE, RasterRendition.TRANSPARENCY_TOGGLE, RasterRendition.TRANSPARENCY,
            RasterRendition.TRANSLUCENCY};

    private ParamListUtil() {
    }

    /**
     * The coordinate system's CoordSys clause under "mapbasic"; empty for null.
     */
    public static ParamList createParamList(CoordSys coordSys) {
        ParamList params = new ParamList();
        if (coordSys != null) {
            params.put("mapbasic", coordSys.toMapBasicString());
        }
        return params;
    }

    /**
     * The rendition's raster settings that are set, under their RasterRendition keys.
     */
    public static ParamList createParamList(RasterRendition rendition) {
        ParamList params = new ParamList();
        for (int i = 0; rendition != null && i < RASTER_KEYS.length; i++) {
            Object v = rendition.getValue(RASTER_KEYS[i]);
            if (v != null) {
                params.put(RASTER_KEYS[i], v);
            }
        }
        return params;
    }
}
