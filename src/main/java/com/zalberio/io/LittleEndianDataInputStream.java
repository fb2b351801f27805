/*
 * Gives an InputStream both the plain stream methods inherited from FilterInputStream and
 * little-endian DataInput methods. The DataInput methods are forwarded to a LittleEndianDataInput
 * over a DataInputStream on the same underlying stream. Both paths consume that one stream, so
 * their reads interleave in call order.
 */
package com.zalberio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads little-endian values; reset and mark act on the underlying stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput
{
    private final LittleEndianDataInput le;

    public LittleEndianDataInputStream(InputStream in)
    {
        super(in);
        // The DataInputStream wraps the raw stream in, not this object, so DataInput reads skip
        // any read overrides here. DataInputStream keeps no buffer of its own, so the byte
        // position stays shared with the inherited read methods.
        le = new LittleEndianDataInput(new DataInputStream(in));
    }

    public void readFully(byte[] b) throws IOException
    {
        le.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        le.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException
    {
        return le.skipBytes(n);
    }

    public boolean readBoolean() throws IOException
    {
        return le.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return le.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return le.readUnsignedByte();
    }

    public short readShort() throws IOException
    {
        return le.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return le.readUnsignedShort();
    }

    public char readChar() throws IOException
    {
        return le.readChar();
    }

    public int readInt() throws IOException
    {
        return le.readInt();
    }

    public long readLong() throws IOException
    {
        return le.readLong();
    }

    public float readFloat() throws IOException
    {
        return le.readFloat();
    }

    public double readDouble() throws IOException
    {
        return le.readDouble();
    }

    public String readLine() throws IOException
    {
        return le.readLine();
    }

    public String readUTF() throws IOException
    {
        return le.readUTF();
    }
}
