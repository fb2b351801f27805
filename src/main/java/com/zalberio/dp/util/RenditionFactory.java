package com.zalberio.dp.util;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes renditions from MapBasic style strings: one or more of Pen(width, pattern, color),
 * Brush(pattern, forecolor[, backcolor]), Font("name", style, size, forecolor[, backcolor]) and
 * Symbol(shape, color, size), in any case. Colours are RGB numbers; pattern 1 draws nothing.
 */
public final class RenditionFactory {

    private RenditionFactory() {
    }

    /**
     * The rendition the style string describes; empty for a null or blank string.
     *
     * @throws IllegalArgumentException if the string is not such a style
     */
    public static Rendition createFromMapBasic(String style) {
        RenditionImpl r = new RenditionImpl();
        int pos = 0;
        int len = style == null ? 0 : style.length();
        while (true) {
            while (pos < len && Character.isWhitespace(style.charAt(pos))) pos++;
            if (pos >= len) {
                return r;
            }
            int start = pos;
            while (pos < len && Character.isLetter(style.charAt(pos))) pos++;
            String clause = style.substring(start, pos).toLowerCase();
            while (pos < len && Character.isWhitespace(style.charAt(pos))) pos++;
            if (clause.length() == 0 || pos >= len || style.charAt(pos) != '(') {
                throw bad(style);
            }
            List args = new ArrayList();
            pos = readArgs(style, pos + 1, args);
            apply(clause, args, r, style);
        }
    }

    /**
     * Reads comma-separated arguments, quoted strings or numbers, up to the closing parenthesis,
     * and returns the position after it.
     */
    private static int readArgs(String s, int pos, List args) {
        while (true) {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            if (pos >= s.length()) {
                throw bad(s);
            }
            if (s.charAt(pos) == '"') {
                int end = s.indexOf('"', pos + 1);
                if (end < 0) {
                    throw bad(s);
                }
                args.add(s.substring(pos + 1, end));
                pos = end + 1;
            } else {
                int start = pos;
                while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ')') pos++;
                try {
                    args.add(Double.valueOf(s.substring(start, pos).trim()));
                } catch (NumberFormatException e) {
                    throw bad(s);
                }
            }
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            if (pos >= s.length()) {
                throw bad(s);
            }
            if (s.charAt(pos++) == ')') {
                return pos;
            }
        }
    }

    private static void apply(String clause, List args, RenditionImpl r, String style) {
        try {
            if (clause.equals("pen")) {
                // widths 1 to 7 are pixels, taken as points; 11 and up are tenths of a point plus 10
                double width = num(args, 0);
                if (num(args, 1) != 1) {
                    r.setValue(Rendition.STROKE, color(args, 2));
                    r.setValue(Rendition.STROKE_WIDTH,
                            new Distance(width > 10 ? (width - 10) / 10 : width, LinearUnit.point));
                }
            } else if (clause.equals("brush")) {
                if (num(args, 0) != 1) {
                    r.setValue(Rendition.FILL, color(args, 1));
                }
            } else if (clause.equals("font")) {
                r.setValue(Rendition.FONT_FAMILY, (String) args.get(0));
                int flags = (int) num(args, 1);
                if ((flags & 1) != 0) r.setValue(Rendition.FONT_WEIGHT, Float.valueOf(2f));
                if ((flags & 2) != 0) r.setValue(Rendition.FONT_STYLE, Rendition.FontStyle.ITALIC);
                if ((flags & 4) != 0) r.setValue(Rendition.TEXT_DECORATIONS, Integer.valueOf(1));
                if ((flags & 256) != 0) r.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
                r.setValue(Rendition.FONT_SIZE, new Distance(num(args, 2), LinearUnit.point));
                r.setValue(Rendition.SYMBOL_FOREGROUND, color(args, 3));
                if (args.size() > 4) {
                    r.setValue(Rendition.SYMBOL_BACKGROUND, color(args, 4));
                }
            } else if (clause.equals("symbol")) {
                r.setValue(Rendition.SYMBOL_STRING, String.valueOf((char) num(args, 0)));
                r.setValue(Rendition.SYMBOL_FOREGROUND, color(args, 1));
                r.setValue(Rendition.SYMBOL_SIZE, new Distance(num(args, 2), LinearUnit.point));
            } else {
                throw bad(style);
            }
        } catch (RuntimeException e) {
            if (e instanceof IllegalArgumentException) {
                throw e;
            }
            // a missing argument or one of the wrong kind
            throw bad(style);
        }
    }

    private static double num(List args, int i) {
        return ((Double) args.get(i)).doubleValue();
    }

    /**
     * An RGB number as a colour; only its low 24 bits count.
     */
    private static Color color(List args, int i) {
        return new Color((int) (long) num(args, i) & 0xFFFFFF);
    }

    private static IllegalArgumentException bad(String style) {
        return new IllegalArgumentException("Not a MapBasic style: " + style);
    }
}
