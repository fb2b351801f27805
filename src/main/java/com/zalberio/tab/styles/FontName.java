package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.io.Serializable;
import java.util.Arrays;

/**
A Style that specifies the name of a true-type font that can be
rendered on the system. The font name can be any string of at most
32 characters. A set of MapInfo font names is predefined as constants.
 */
public final class FontName
	extends AbstractStyle
	implements Serializable
{
	/**
	  The MapInfo Arrows font.
	 */
	public static final FontName MAPINFO_ARROWS = new FontName("MapInfo Arrows");

	/**
	  The MapInfo Cartographic font.
	 */
	public static final FontName MAPINFO_CARTOGRAPHIC = new FontName("MapInfo Cartographic");

	/**
	  The MapInfo Miscellaneous font.
	 */
	public static final FontName MAPINFO_MISCELLANEOUS = new FontName("MapInfo Miscellaneous");

	/**
	  The MapInfo Oil&Gas Font.
	 */
	public static final FontName MAPINFO_OILANDGAS = new FontName("MapInfo Oil&Gas");

	/**
	  The MapInfo Real Estate font.
	 */
	public static final FontName MAPINFO_REALESTATE = new FontName("MapInfo Real Estate");

	/**
	  The MapInfo Symbols font.
	 */
	public static final FontName MAPINFO_SYMBOLS = new FontName("MapInfo Symbols");

	/**
	  The MapInfo Transportation font.
	 */
	public static final FontName MAPINFO_TRANSPORTATION = new FontName("MapInfo Transportation");

	/**
	  The MapInfo Weather font.
	 */
	public static final FontName MAPINFO_WEATHER = new FontName("MapInfo Weather");

	/**
	  The default MapInfo font to be used when no other is specified.
	 */
	public static final FontName MAPINFO_30COMPATIBLE = new FontName("MapInfo 3.0 Compatible");

	/**
	  This is the default font used when a FontName is created without
	  specifying a font. The standard MapInfo "MapInfo 3.0 Compatible"
	  is the default font.
	 */
	public static final FontName DEFAULT_FONT = MAPINFO_30COMPATIBLE;

	/**
	 * Source of the zero bytes that pad the name to its fixed 32-byte field in write.
	 */
	private static final byte[]zeroPadding = new byte[32];
		static {
			Arrays.fill(zeroPadding, (byte)0);
		}

	private String name;

	/**
	  Create a FontName based on the specified name. The following
	  restriction are applied to the name:
	  <blockquote>
	    The font name can be no longer the 32 characters.
	  </blockquote>
	 */
	public FontName(String name)
	{
		// The limit counts characters, and a null name is accepted. A null name is written as 32
		// zero bytes and reads back as an empty string.
		if( name!=null && name.length()>32 )
			throw new IllegalArgumentException(
				"Fonts with names longer then 32 characters cannot be saved to a tab file.");
		this.name = name;
	}

	/**
	  Copy constructor.
	 */
	public FontName(final FontName that)
	{
		this(that.name);
	}

	/**
	  Default constructor - uses default font.
	 */
	public FontName()
	{
		// Copies the name of DEFAULT_FONT, so a new instance is equal to it but is a separate
		// object.
		this(DEFAULT_FONT);
	}

	void copyFrom(FontName that)
	{
		name = that.name;
	}

	void setName(String n)
	{
		name = n;
	}

	/**
	  {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		if(!super.equals(o))
			return false;
		if(!(o instanceof FontName))
			return false;
		return equivalent((FontName)o);
	}

	/**
	  {@inheritDoc}
	 */
	public int hashCode()
	{
		return name==null?0: name.hashCode();
	}

	/**
	  Always returns 3.
	 */
	public final int getType()
	{
		return Style.TYPE_FONT;
	}

	/**
	  Gets the FontName's name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	  {@inheritDoc}
	 */
	public final int getByteSize()
	{
		// A 4-byte use count followed by a fixed 32-byte name field, so 36 bytes in all.
		return 4+32;
	}

	/**
	  {@inheritDoc}
	 */
	public final void read(MIByteBuffer mib)
	{
		// The field order must match write: use count first, then the name bytes.
		setUseCount(mib.getInt());

		byte[] namebytes = new byte[32];
		mib.get(namebytes);
		int len;

		// the name ends at the first zero byte or after 32 bytes
		for(len=0; len<32 && namebytes[len]!=0; len++)
			;
		// A name filling all 32 bytes has no terminating zero and is taken whole.
		name = new String(namebytes, 0, len);
	}

	/**
	  {@inheritDoc}
	 */
	public final void write(MIByteBuffer mib)
	{
		mib.putInt(getUseCount());

		int len = 0;
		if (name!=null && name.length()>0)
		{
			byte[] chars = name.getBytes();
			// The field holds 32 bytes, so a name that encodes to more is cut there.
			len = Math.min(chars.length, 32);
			mib.put(chars, 0, len);
		}

		// Pads the record to exactly 32 name bytes. For example, "MapInfo Symbols" writes 15 bytes
		// plus 17 zero bytes.
		mib.put(zeroPadding, 0, 32-len);
	}

	/**
	 * Compares names only, and two null names count as equivalent.
	 */
	public boolean equivalent(FontName f)
	{
		if(f==null)
			return false;
		if(name==null)
			return (f.name==null);
		return name.equals(f.name);
	}
}
