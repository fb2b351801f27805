/*
 * Tests a memory-mapped buffer over a temporary file. Each test writes the starting bytes with
 * Files, then maps them read-write through a RandomAccessFile channel. It then reads and writes
 * through the buffer. The first and third tests force the buffer, close the file and check the
 * bytes on disk. The three cases cover little-endian relative and absolute access, a slice sharing
 * content with its parent, and growing the mapping in place.
 */
package com.zalberio.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MIByteBufferTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    @Test
    void readsAndWritesLittleEndianThroughTheMapping() throws IOException {
        File f = new File(dir, "t.map");
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0});
        // Try-with-resources closes the file before the final assertion, so that check reads what
        // force wrote.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            MIByteBuffer b = new MIByteBuffer(f.getPath(), raf.getChannel(), FileChannel.MapMode.READ_WRITE);
            assertEquals(f.getPath(), b.getName());
            assertEquals(12, b.limit());
            // The bytes 1, 2, 3, 4 read as 0x04030201, showing the buffer starts little-endian;
            // the position moves to 4.
            assertEquals(0x04030201, b.getInt());
            // 0xFF is -1 as a signed byte, and unsignByte turns it into 255.
            assertEquals(255, MIByteBuffer.unsignByte(b.get()));
            // This absolute read gives 0x0201 and leaves the position at 5, so 12 - 5 = 7 bytes
            // remain.
            assertEquals(0x0201, b.getShort(0));
            assertEquals(7, b.remaining());

            b.position(8);
            // -2 is written little-endian as FE FF FF FF at bytes 8 to 11; putShort then puts 34
            // 12 at bytes 5 and 6, and byte 11 is overwritten by 9.
            b.putInt(-2);
            b.putShort(5, (short) 0x1234);
            b.put(11, (byte) 9);
            b.force();
            b.rewind();
            assertEquals(0, b.position());
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xFF, 0x34, 0x12, 0, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, 9},
                          Files.readAllBytes(f.toPath()));
    }

    /** A slice, as PagedBuffer takes per block, sees and changes its parent's bytes. */
    @Test
    void sliceSharesTheContentFromThePosition() throws IOException {
        File f = new File(dir, "s.map");
        Files.write(f.toPath(), new byte[16]);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            MIByteBuffer b = new MIByteBuffer("s", raf.getChannel(), FileChannel.MapMode.READ_WRITE);
            b.position(8);
            // The view starts at the parent's position 8, so view index 0 is byte 8 of the file.
            MIByteBuffer view = b.slice();
            view.order(ByteOrder.LITTLE_ENDIAN);
            // An int plus a short fill the six bytes exactly, which leaves the view's position at
            // 6.
            view.limit(6);
            view.putInt(0x0A0B0C0D);
            view.putShort((short) 7);
            assertEquals(6, view.position());
            // Absolute reads on the parent see the slice's writes and leave the parent's position
            // at 8.
            assertEquals(0x0A0B0C0D, b.getInt(8));
            assertEquals(7, b.getShort(12));
            assertEquals(8, b.position());
        }
    }

    /** expand grows the same object in place: holders of it see the new limit. */
    @Test
    void expandKeepsTheObjectItsPositionAndItsContent() throws IOException {
        File f = new File(dir, "g.ind");
        Files.write(f.toPath(), new byte[] {7, 0, 0, 0});
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            MIByteBuffer b = new MIByteBuffer("g", raf.getChannel(), FileChannel.MapMode.READ_WRITE);
            MIByteBuffer held = b;
            b.position(3);
            // Appends 512 zero bytes, so the limit and the file length both become 4 + 512 = 516.
            b.expand(512, (byte) 0);
            assertSame(held, b);
            assertEquals(516, held.limit());
            assertEquals(3, held.position());
            // The original bytes 7, 0, 0, 0 still read as 7 after the growth.
            assertEquals(7, held.getInt(0));
            // 99 is written little-endian, so its low byte lands at file byte 512.
            held.putInt(512, 99);
            held.force();
        }
        assertEquals(516, f.length());
        assertEquals(99, Files.readAllBytes(f.toPath())[512]);
    }
}
