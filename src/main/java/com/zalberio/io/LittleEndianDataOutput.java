/*
 * Adapts a big-endian DataOutput to little-endian writing. Bytes, arrays, booleans, writeBytes and
 * writeUTF pass straight through, while multi-byte values are byte-reversed before the wrapped
 * big-endian write. Floats and doubles go through writeInt and writeLong.
 */
package com.zalberio.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes little-endian values (the byte order of MapInfo files) to a big-endian DataOutput such
 * as a RandomAccessFile, at that output's current position.
 */
public class LittleEndianDataOutput implements DataOutput
{
    private final DataOutput out;

    public LittleEndianDataOutput(DataOutput out)
    {
        this.out = out;
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException
    {
        out.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException
    {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException
    {
        // Only the low 16 bits of v count: 0x1234 is written as the bytes 0x34 then 0x12.
        out.writeShort(Short.reverseBytes((short) v));
    }

    public void writeChar(int v) throws IOException
    {
        out.writeChar(Character.reverseBytes((char) v));
    }

    public void writeInt(int v) throws IOException
    {
        out.writeInt(Integer.reverseBytes(v));
    }

    public void writeLong(long v) throws IOException
    {
        out.writeLong(Long.reverseBytes(v));
    }

    public void writeFloat(float v) throws IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException
    {
        // The eight-byte IEEE bit pattern is reversed as a whole, so the byte holding the sign and
        // high exponent bits is written last.
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) throws IOException
    {
        out.writeBytes(s);
    }

    public void writeChars(String s) throws IOException
    {
        // Each char goes through writeChar here so that it is byte-reversed; the wrapped
        // writeChars would write it big-endian.
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    public void writeUTF(String s) throws IOException
    {
        out.writeUTF(s);
    }
}
