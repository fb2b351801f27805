/*
 * Adapts a big-endian DataInput to little-endian reading. Single bytes, byte arrays, booleans and
 * readLine pass straight through, while multi-byte values are read big-endian and then
 * byte-reversed. Floats and doubles go through readInt and readLong, so their bit patterns are
 * reversed before conversion. Every read advances the wrapped input.
 */
package com.zalberio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads little-endian values (the byte order of MapInfo files) from a big-endian DataInput such
 * as a RandomAccessFile, at that input's current position.
 */
public class LittleEndianDataInput implements DataInput
{
    private final DataInput in;

    public LittleEndianDataInput(DataInput in)
    {
        this.in = in;
    }

    public void readFully(byte[] b) throws IOException
    {
        in.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        in.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException
    {
        return in.skipBytes(n);
    }

    public boolean readBoolean() throws IOException
    {
        return in.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException
    {
        return Short.reverseBytes(in.readShort());
    }

    public int readUnsignedShort() throws IOException
    {
        // Masking after the reversal turns the bytes FF FF into 65535 rather than -1.
        return readShort() & 0xFFFF;
    }

    public char readChar() throws IOException
    {
        return Character.reverseBytes(in.readChar());
    }

    public int readInt() throws IOException
    {
        return Integer.reverseBytes(in.readInt());
    }

    public long readLong() throws IOException
    {
        return Long.reverseBytes(in.readLong());
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException
    {
        return in.readLine();
    }

    public String readUTF() throws IOException
    {
        // Passing this makes the two-byte length prefix of the string little-endian, while the
        // string's own bytes are read as they are.
        return DataInputStream.readUTF(this);
    }
}
