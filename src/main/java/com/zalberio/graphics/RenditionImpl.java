/*
 * Keeps rendition values in a map keyed by the Rendition key strings. setValue with null removes a
 * key, so a key is either absent or holds a non-null value. The typed getters return null for a
 * missing key or for a value of another type, and merge copies values from another rendition under
 * those rules.
 */
package com.zalberio.graphics;

import com.zalberio.unit.Distance;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A rendition that keeps its values in a map.
 */
public class RenditionImpl implements Rendition {

    /** Every key of Rendition, in the order renditions are written. */
    public static final String[] KEYS = {FONT_FAMILY, FONT_WEIGHT, FONT_STYLE, TEXT_DECORATIONS,
            FILTER_EFFECTS, FONT_SIZE, SYMBOL_FOREGROUND, SYMBOL_BACKGROUND, STROKE, STROKE_WIDTH,
            FILL, SYMBOL_STRING, SYMBOL_SIZE};

    protected Map m_values = new HashMap();

    public RenditionImpl() {
    }

    /**
     * Sets the value of key; null removes it.
     */
    public void setValue(String key, Object value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.put(key, value);
        }
    }

    public Object getValue(String key) {
        return m_values.get(key);
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v instanceof String ? (String) v : null;
    }

    public Color getColor(String key) {
        Object v = getValue(key);
        return v instanceof Color ? (Color) v : null;
    }

    public Distance getDistance(String key) {
        Object v = getValue(key);
        return v instanceof Distance ? (Distance) v : null;
    }

    public void merge(Rendition other, boolean overwrite) {
        if (other == null) {
            return;
        }
        // Another RenditionImpl exposes its exact key set, including keys outside KEYS such as the
        // raster keys. Any other Rendition can only be asked for the keys listed in KEYS.
        Object[] keys = (other instanceof RenditionImpl)
                ? ((RenditionImpl) other).m_values.keySet().toArray() : KEYS;
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            Object v = other.getValue(key);
            // Null values in other are skipped, so merge never removes a key here.
            if (v != null && (overwrite || getValue(key) == null)) {
                setValue(key, v);
            }
        }
    }
}
