package com.zalberio.tab;

import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

/**
 * The rendition of a TAB object, made from its styles: pen, brush, font name, symbol and font
 * pen, each optional. Their values are also set under the Rendition keys. A value set after
 * construction makes the rendition dirty: its styles no longer describe it, so it cannot be
 * written to a TAB file.
 */
public class TABRendition extends RenditionImpl
{
   /** Points per 96-dpi pixel, for pen widths given in pixels. */
   private static final double POINTS_PER_PIXEL = 0.75;

   private Pen pen = null;
   private Brush brush = null;
   private FontName font = null;
   private Symbol symbol = null;
   private com.zalberio.tab.styles.FontStyle fontPen = null;
   private boolean built = false;
   private boolean dirty = false;

   /**
    * @param styles the object's styles; null entries and a null array are allowed
    */
   public TABRendition(Style[] styles)
   {
      for (int i = 0; styles != null && i < styles.length; i++)
      {
         Style s = styles[i];
         switch (s == null ? 0 : s.getType())
         {
            case Style.TYPE_PEN:
               pen = (Pen) s;
               setValue(STROKE, pen.getColor());
               setValue(STROKE_WIDTH, new Distance(pen.isPixel() ? pen.getWidth() * POINTS_PER_PIXEL
                  : pen.getWidth(), LinearUnit.point));
               break;
            case Style.TYPE_BRUSH:
               brush = (Brush) s;
               if (brush.getPattern() != Brush.PATTERN_HOLLOW)
               {
                  setValue(FILL, brush.getForegroundColor());
               }
               break;
            case Style.TYPE_FONT:
               font = (FontName) s;
               setValue(FONT_FAMILY, font.getName());
               break;
            case Style.TYPE_SYMBOL:
               symbol = (Symbol) s;
               setValue(SYMBOL_STRING, String.valueOf(symbol.getChar()));
               setValue(SYMBOL_SIZE, new Distance(symbol.getPointSize(), LinearUnit.point));
               setValue(SYMBOL_FOREGROUND, symbol.getColor());
               break;
            case Style.TYPE_FONTPEN:
               fontPen = (com.zalberio.tab.styles.FontStyle) s;
               // character 0 (a label's font pen) is no symbol
               setValue(SYMBOL_STRING, fontPen.getChar() == 0 ? null : String.valueOf(fontPen.getChar()));
               setValue(FONT_SIZE, new Distance(fontPen.getPointSize(), LinearUnit.point));
               setValue(FONT_WEIGHT, fontPen.isBold() ? Integer.valueOf(2) : null);
               setValue(FONT_STYLE, fontPen.getItalics() ? FontStyle.ITALIC : null);
               setValue(TEXT_DECORATIONS, fontPen.getUnderline() ? Integer.valueOf(1) : null);
               setValue(FILTER_EFFECTS, fontPen.hasHalo() ? FilterEffects.HALO : null);
               setValue(SYMBOL_FOREGROUND, fontPen.getForegroundColor());
               setValue(SYMBOL_BACKGROUND, fontPen.getBackgroundColor());
               break;
            default:
               break;
         }
      }
      built = true;
   }

   /**
    * Pen, brush, font and symbol of the library defaults.
    */
   public static TABRendition getDefaultRendition()
   {
      return new TABRendition(new Style[] {Pen.DEFAULT_PEN, Brush.DEFAULT_BRUSH,
         FontName.DEFAULT_FONT, Symbol.DEFAULT_SYMBOL});
   }

   public void setValue(String key, Object value)
   {
      super.setValue(key, value);
      dirty = built;
   }

   /**
    * True once a value has been set after construction.
    */
   public boolean isDirty()
   {
      return dirty;
   }

   public Pen getPen()
   {
      return pen;
   }

   public Brush getBrush()
   {
      return brush;
   }

   public FontName getFont()
   {
      return font;
   }

   public Symbol getSymbol()
   {
      return symbol;
   }

   public com.zalberio.tab.styles.FontStyle getFontPen()
   {
      return fontPen;
   }
}
