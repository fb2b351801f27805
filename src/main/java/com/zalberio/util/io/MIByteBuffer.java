package com.zalberio.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A named, little-endian byte buffer over a memory-mapped file, with the relative and absolute
 * get and put methods of java.nio.ByteBuffer. The file's owner keeps one instance per file and
 * grows it in place with expand, so references taken before the growth stay valid. A slice
 * shares the content of its parent.
 */
public class MIByteBuffer
{
    private final String name;
    private ByteBuffer buffer;
    private FileChannel channel;
    private FileChannel.MapMode mode;

    /**
     * Maps the whole file open on the channel. The channel stays the caller's to close.
     *
     * @param name a name for messages, usually the file's path
     * @param mode READ_ONLY or READ_WRITE
     */
    public MIByteBuffer(String name, FileChannel channel, FileChannel.MapMode mode)
        throws IOException
    {
        this(name, channel.map(mode, 0, channel.size()));
        this.channel = channel;
        this.mode = mode;
    }

    /**
     * A buffer over the given bytes, set to little-endian.
     */
    public MIByteBuffer(String name, ByteBuffer buffer)
    {
        this.name = name;
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the byte as an unsigned value, 0 to 255.
     */
    public static int unsignByte(byte b)
    {
        return b & 0xFF;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Appends bytes of the given value to the mapped file and maps it again. This object, its
     * position and its byte order are kept; the limit becomes the new file size.
     */
    public void expand(int bytes, byte fill) throws IOException
    {
        ByteBuffer tail = ByteBuffer.allocate(bytes);
        while (tail.hasRemaining())
            tail.put(fill);
        tail.flip();
        long end = channel.size();
        while (tail.hasRemaining())
            end += channel.write(tail, end);
        ByteBuffer grown = channel.map(mode, 0, end).order(buffer.order());
        grown.position(buffer.position());
        buffer = grown;
    }

    /**
     * Writes changes to the file.
     */
    public void force()
    {
        if (buffer instanceof MappedByteBuffer && !buffer.isReadOnly())
            ((MappedByteBuffer) buffer).force();
    }

    /**
     * Drops the mapping; the buffer cannot be used afterwards.
     */
    public void dispose() throws IOException
    {
        buffer = null;
        channel = null;
    }

    /**
     * A buffer over the content from the current position to the limit, little-endian, with the
     * same name. Changes to either show in the other.
     */
    public MIByteBuffer slice()
    {
        return new MIByteBuffer(name, buffer.slice());
    }

    public void order(ByteOrder order)
    {
        buffer.order(order);
    }

    public int position()
    {
        return buffer.position();
    }

    public void position(int position)
    {
        buffer.position(position);
    }

    public int limit()
    {
        return buffer.limit();
    }

    public void limit(int limit)
    {
        buffer.limit(limit);
    }

    public int remaining()
    {
        return buffer.remaining();
    }

    public void rewind()
    {
        buffer.rewind();
    }

    public byte get()
    {
        return buffer.get();
    }

    public void get(byte[] dst)
    {
        buffer.get(dst);
    }

    public short getShort()
    {
        return buffer.getShort();
    }

    public short getShort(int index)
    {
        return buffer.getShort(index);
    }

    public char getChar()
    {
        return buffer.getChar();
    }

    public int getInt()
    {
        return buffer.getInt();
    }

    public int getInt(int index)
    {
        return buffer.getInt(index);
    }

    public long getLong()
    {
        return buffer.getLong();
    }

    public float getFloat()
    {
        return buffer.getFloat();
    }

    public double getDouble()
    {
        return buffer.getDouble();
    }

    public double getDouble(int index)
    {
        return buffer.getDouble(index);
    }

    public void put(byte b)
    {
        buffer.put(b);
    }

    public void put(int index, byte b)
    {
        buffer.put(index, b);
    }

    public void put(byte[] src)
    {
        buffer.put(src);
    }

    public void put(byte[] src, int offset, int length)
    {
        buffer.put(src, offset, length);
    }

    public void putShort(short value)
    {
        buffer.putShort(value);
    }

    public void putShort(int index, short value)
    {
        buffer.putShort(index, value);
    }

    public void putChar(char value)
    {
        buffer.putChar(value);
    }

    public void putInt(int value)
    {
        buffer.putInt(value);
    }

    public void putInt(int index, int value)
    {
        buffer.putInt(index, value);
    }

    public void putLong(long value)
    {
        buffer.putLong(value);
    }

    public void putFloat(float value)
    {
        buffer.putFloat(value);
    }

    public void putDouble(double value)
    {
        buffer.putDouble(value);
    }
}
