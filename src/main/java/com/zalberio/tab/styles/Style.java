/*
 * Contract for a style record: a numeric type code, plus reading and writing a binary form whose
 * length getByteSize reports.
 */
package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.io.Serializable;

public interface Style extends Serializable {
	public static final int TYPE_PEN =1;
	public static final int TYPE_BRUSH =2;
	public static final int TYPE_FONT =3;
	public static final int TYPE_SYMBOL =4;
	public static final int TYPE_FONTPEN =5;
	public int getType();
	public void read(MIByteBuffer buf);
	public void write(MIByteBuffer buf);
    public int getByteSize();
}
