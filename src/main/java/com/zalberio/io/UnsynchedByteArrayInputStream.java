package com.zalberio.io;

import java.io.InputStream;

/**
 * A ByteArrayInputStream without synchronization, for a buffer read by one thread at a time. The
 * array is not copied, so refilling it and calling reset reads the new content.
 */
public class UnsynchedByteArrayInputStream extends InputStream
{
    private final byte[] buf;
    private int pos = 0;

    public UnsynchedByteArrayInputStream(byte[] buf)
    {
        this.buf = buf;
    }

    public int read()
    {
        return (pos < buf.length) ? (buf[pos++] & 0xFF) : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        if (pos >= buf.length)
            return (len == 0) ? 0 : -1;
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n)
    {
        long k = Math.max(0, Math.min(n, buf.length - pos));
        pos += (int) k;
        return k;
    }

    public void reset()
    {
        pos = 0;
    }
}
