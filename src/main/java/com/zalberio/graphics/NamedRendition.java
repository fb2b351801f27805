/*
 * Wraps a resolved rendition under a name. Every lookup and merge is forwarded to the resolved
 * rendition, so a merge through this object changes that shared rendition, while toString gives
 * the name instead.
 */
package com.zalberio.graphics;

import com.zalberio.unit.Distance;

import java.awt.Color;

/**
 * A rendition known by name, standing for the rendition the name resolves to.
 */
public class NamedRendition implements Rendition {

    private String m_name;
    private Rendition m_resolved;

    public NamedRendition(String name, Rendition resolved) {
        m_name = name;
        // The resolved rendition must be non-null, since each getter and merge forwards to it
        // without a check.
        m_resolved = resolved;
    }

    public Rendition getResolvedRendition() {
        return m_resolved;
    }

    public Object getValue(String key) {
        return m_resolved.getValue(key);
    }

    public String getString(String key) {
        return m_resolved.getString(key);
    }

    public Color getColor(String key) {
        return m_resolved.getColor(key);
    }

    public Distance getDistance(String key) {
        return m_resolved.getDistance(key);
    }

    public void merge(Rendition other, boolean overwrite) {
        m_resolved.merge(other, overwrite);
    }

    public String toString() {
        return m_name;
    }
}
