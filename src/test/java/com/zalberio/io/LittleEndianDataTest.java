/*
 * Checks byte order and stream reuse in the io classes. OffsetTable writes each offset as a
 * four-byte little-endian int in its slot, and a LittleEndianDataInputStream over an
 * UnsynchedByteArrayInputStream reads the array's current contents again after reset.
 */
package com.zalberio.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalberio.dataprovider.tab.OffsetTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LittleEndianDataTest {

    @TempDir
    File dir;

    /** An .ID file holds little-endian ints, written and read through a RandomAccessFile. */
    @Test
    void idFileOffsetsAreLittleEndian() throws IOException {
        File f = new File(dir, "t.id");
        OffsetTable ids = new OffsetTable(f.getPath(), true);
        // Slot 2 lands at bytes 4 to 7, so slot 1 reads back as the zeros before it and the file
        // is exactly 8 bytes long.
        ids.setOffset(2, 0x01020304);
        assertEquals(0x01020304, ids.getOffset(2));
        assertEquals(0, ids.getOffset(1));
        ids.dispose();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 4, 3, 2, 1}, Files.readAllBytes(f.toPath()));
    }

    /** IndexPage refills one array and resets the stream over it for each page. */
    @Test
    void streamRereadsItsRefilledArrayAfterReset() throws IOException {
        byte[] page = {1, 0, 0, 0, (byte) 0xFE, (byte) 0xFF};
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(page));
        assertEquals(1, in.readInt());
        // Bytes FE FF read little-endian give 0xFFFE: -2 as a signed short and 65534 unsigned.
        assertEquals(-2, in.readShort());
        // The change to the array is seen after reset, so the stream reads the caller's array
        // itself.
        page[0] = 5;
        in.reset();
        assertEquals(5, in.readInt());
        in.reset();
        in.skipBytes(4);
        assertEquals(65534, in.readUnsignedShort());
    }
}
