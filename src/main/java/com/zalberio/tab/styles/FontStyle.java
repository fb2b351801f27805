package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
Font styles define the characteristics of a text label. The
characteristics include:
<ul>
  <li>The text.</li>
  <li>The font used to render the text.</li>
  <li>The size of the text. Text is measured in points.</li>
  <li>Pen style attributes: foreground, background, etc.
  <ul>
    <li>Bold.</li>
    <li>Italics.</li>
    <li>Underline.</li>
    <li>Border on the text.</li>
    <li>Box around the text.</li>
    <li>Halo is placed around text. The halo provides some contrast
    between the text and the rest of the map.</li>
    <li>All characters are uppercase.</li>
    <li>Extra space between each line of text.</li>
  </ul></li>
</ul>
 */
public class FontStyle
	implements Style, Serializable
{
	/**
	  The font used with a Text object when none is specified.
	 */
	public static final FontStyle DEFAULT_FONT_PEN =
		new FontStyle('D', 12, Color.black, null);

	/**
	 * Style masks apply only to styleFlags and extra masks only to extraFlags. The two sets reuse
	 * values (BOX_MASK equals BOLD_MASK), so a mask tested against the wrong field gives a wrong
	 * answer.
	 */
	public static final byte BOLD_MASK       =  1;
	public static final byte ITALIC_MASK     =  2;
	public static final byte UNDERLINE_MASK  =  4;	
	public static final byte BORDER_MASK     = 16;
	public static final byte DROPSHADOW_MASK = 32;
	
	public static final byte BOX_MASK        =  1;
	public static final byte HALO_MASK       =  2;
	public static final byte ALLCAPS_MASK    =  4;
	public static final byte DBLSPACE_MASK   =  8;

	private static final byte defaultFlags = 0;

	private char character;
	private int pointSize;
	private int styleFlags = 0;
	private int extraFlags = 0;
	private Color foregroundColor = null;
	private Color backgroundColor = null;

	/**
	  The default constructor uses the {@link #DEFAULT_FONT_PEN DEFAULT_FONT_PEN}.
	 */
	public FontStyle()
	{
		this(DEFAULT_FONT_PEN);
	}

	/**
	  Constructs a font pen with no style attributes enabled.
	 */
	public FontStyle(char letter, int size, java.awt.Color fg, java.awt.Color bg)
	{
		this(letter,size,0,0,fg,bg);
	}
	
	/**
	  Most basic constructor.
	 */
	public FontStyle(char letter, int size, int style, int extra, java.awt.Color fg, java.awt.Color bg)
	{
		// Each range check matches the single byte that write stores the value in. Values outside
		// these ranges would lose their high bits when cast to byte.
		if(size<=0)
			throw new IllegalArgumentException("Point size for a font cannot be less then 1.");
		if(size>255)
			throw new IllegalArgumentException("Point size for a font cannot be greater then 255.");
		if(letter<0 || letter>255)
			throw new IllegalArgumentException("Character must be within range 0x00 and 0xFF");
		// Only the background may be null. It is written as RGB 0,0,0.
		if(fg==null)
			throw new IllegalArgumentException("Foreground must be specified.");
		character = letter;
		pointSize = size;
		styleFlags = style;
		extraFlags = extra;
		foregroundColor = fg;
		backgroundColor = bg;
	}

	/**
	  Copy constructor for a font pen.
	 */
	public FontStyle(FontStyle pen)
	{
		// The colors are shared rather than copied. java.awt.Color is immutable, so sharing them
		// is harmless.
		character   = pen.character;
		foregroundColor = pen.foregroundColor;
		backgroundColor = pen.backgroundColor;
		styleFlags  = pen.styleFlags;
		extraFlags  = pen.extraFlags;
		pointSize   = pen.pointSize;
	}

	FontStyle(MIByteBuffer buf)
	{
		read(buf);
	}

	public boolean equals(Object o)
	{
		if(o instanceof FontStyle)
		{
			FontStyle f = (FontStyle)o;
			return  character==f.character &&
				    pointSize==f.pointSize &&
				    styleFlags==f.styleFlags &&
					extraFlags==f.extraFlags &&
				    (foregroundColor==null||foregroundColor.equals(f.foregroundColor)) &&
				    (backgroundColor==null||backgroundColor.equals(f.backgroundColor))
				    ;
		}
		else
			return false;
	}

	public int hashCode()
	{
		// The weighted sum may overflow. int arithmetic wraps, so the result stays deterministic.
		int hash = character;
		hash += (pointSize*100);
		hash += (styleFlags*10000);
		hash += extraFlags;
		hash += (foregroundColor==null?0:foregroundColor.hashCode()*100000);
		hash += (backgroundColor==null?0:backgroundColor.hashCode()*1000000);
		return hash;
	}

	/**
	  Gets the character used to display a map object.
	 */
	public char getChar()
	{
		return character;
	}

	/**
	  Gets the text size. The units are in points.
	 */
	public int getPointSize()
	{
		return pointSize;
	}

	/**
	  The color of the text.
	 */
	public Color getForegroundColor()
	{
		return foregroundColor;
	}

	/**
	  Gets the color of the background.
	 */
	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	  The style flags is a combination of the following:<br>
	  <code>BOLD_MASK|ITALIC_MASK|UNDERLINE_MASK|BORDER_MASK|DROPSHADOW_MASK</code>
	 */
	protected int getStyleFlags()
	{
		return styleFlags;
	}

	/**
	  The extra flags is a combination of the following:<br>
	  <code>BOX_MASK|HALO_MASK|ALLCAPS_MASK|DBLSPACE_MASK</code>
	 */
	protected int getExtraFlags()
	{
		return extraFlags;
	}

	/**
	  Tests the FontPen style of the font.
	 */
	public boolean isBold()
	{
		return (styleFlags & BOLD_MASK)!=0;
	}

	/**
	  Tests the FontPen style of the font.
	 */
	public boolean getItalics()
	{
		return (styleFlags & ITALIC_MASK)!=0;
	}

	/**
	  Tests the FontPen style of the font.
	  */
	public boolean getUnderline()
	{
		return (styleFlags & UNDERLINE_MASK)!=0;
	}
	
	/**
	  Gets the font's border flag.
	 */
	public boolean getBorder()
	{
		return (styleFlags & BORDER_MASK)!=0;
	}

	public boolean hasDropShadow() 
	{
		return (styleFlags & DROPSHADOW_MASK)!=0;
	}
	
	/**
	  Test to see if this FontPen draws a box around the text.
	 */
	public boolean getBox()
	{
		return (extraFlags & BOX_MASK)!=0;
	}

	/**
	  Tests the FontPen style of the font.
	 */
	public boolean hasHalo()
	{
		return (extraFlags & HALO_MASK)!=0;
	}

	/**
	  Tests the FontPen style of the font.
	 */
	public boolean isAllCaps()
	{
		return (extraFlags & ALLCAPS_MASK)!=0;
	}
	
	/**
	  Tests the FontPen style of the font.
	 */
	public boolean isDoubleSpace()
	{
		return (extraFlags & DBLSPACE_MASK)!=0;
	}

	/**
	  Always returns 5.
	 */
	public int getType()
	{
		return Style.TYPE_FONTPEN;
	}

	/**
	  The format is as follows:<br>
	  <table summary="font style record">
	  <tr><th class="vl">Size</th>
	      <th class="vl">Description</th></tr>
	  <tr><td class="vl">1 byte</td><td class="vl">Character index</td></tr>
	  <tr><td class="vl">1 byte</td><td class="vl">Point size</td></tr>
	  <tr><td class="vl">1 byte</td><td class="vl">Style flags</td></tr>
	  <tr><td class="vl">1 byte</td><td class="vl">Extra flags</td></tr>
	  <tr><td class="vl">3 bytes</td><td class="vl">Foreground color with the following format: RGB</td></tr>
	  <tr><td class="vl">3 bytes</td><td class="vl">Background color with the following format: RGB</td></tr>
	  </table>
	 */
	public final void read(MIByteBuffer mib)
	{
		// Each byte is read as unsigned, 0 to 255. The point size and character ranges checked by
		// the constructor are not re-checked here.
		character = (char) (MIByteBuffer.unsignByte(mib.get()));
		pointSize = MIByteBuffer.unsignByte(mib.get());
		styleFlags = mib.get()&0xFF;
		extraFlags = mib.get()&0xFF;
		int r = mib.get()&0xFF;
		int g = mib.get()&0xFF;
		int b = mib.get()&0xFF;
		// Both colors are always non-null after a read.
		foregroundColor = new java.awt.Color(r, g, b);
		r = mib.get()&0xFF;
		g = mib.get()&0xFF;
		b = mib.get()&0xFF;
		backgroundColor = new java.awt.Color(r, g, b);
	}

	/**
	  For the format see {@link #read read}.
	 */
	public final void write(MIByteBuffer mib)
	{
		// The byte order must match read: character, size, style flags, extra flags, then two RGB
		// triples.
		mib.put((byte)character);
		mib.put((byte)pointSize);
		mib.put((byte)styleFlags);
		mib.put((byte)extraFlags);
		writeColor(foregroundColor, mib);
		writeColor(backgroundColor, mib);
	}

	public int getByteSize()
	{
		// Four single bytes plus two 3-byte colors: 4 + 3 + 3 = 10.
		return 10;
	}

	private void writeColor(Color c, MIByteBuffer mib)
	{
		if (c != null)
		{
			// The alpha channel is not stored, so a translucent color reads back opaque.
			mib.put((byte)c.getRed());
			mib.put((byte)c.getGreen());
			mib.put((byte)c.getBlue());
		}
		else
		{
			// A null background therefore reads back as Color(0,0,0), not null, so the restored
			// style holds a black background.
			mib.put((byte)0);
			mib.put((byte)0);
			mib.put((byte)0);
		}
	}
}
