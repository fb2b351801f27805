/*
 * Turns a rendition into a compact XML string by walking RenditionImpl's fixed key list, adding
 * one Property element per set value and serialising with the protocol's encoding.
 */
package com.zalberio.xmlprot.mxtj;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes a rendition as XML: a Rendition element with a Property element (Name, Value) for each
 * value that is set. Colours are written as #rrggbb, distances as their scalar value.
 */
public final class RenditionXmlWriter {

    private RenditionXmlWriter() {
    }

    public static String createXmlString(Rendition rendition) {
        Element root = new Element("Rendition");
        // A null rendition yields an empty Rendition element rather than an error.
        if (rendition != null) {
            // Properties follow the order of RenditionImpl.KEYS; keys whose value is null are
            // skipped.
            for (int i = 0; i < RenditionImpl.KEYS.length; i++) {
                String key = RenditionImpl.KEYS[i];
                Object v = rendition.getValue(key);
                if (v != null) {
                    Element p = new Element("Property");
                    p.setAttribute("Name", key);
                    p.setAttribute("Value", valueString(v));
                    root.addContent(p);
                }
            }
        }
        Format format = Format.getCompactFormat();
        format.setEncoding(XMLUtils.getXmlEncoding());
        return new XMLOutputter(format).outputString(new Document(root));
    }

    private static String valueString(Object v) {
        if (v instanceof Color) {
            // Masking drops the alpha byte, so an opaque red (0xFFFF0000) becomes #ff0000 and any
            // transparency is not written.
            return String.format("#%06x", ((Color) v).getRGB() & 0xFFFFFF);
        }
        if (v instanceof Distance) {
            return String.valueOf(((Distance) v).getScalarValue());
        }
        return String.valueOf(v);
    }
}
