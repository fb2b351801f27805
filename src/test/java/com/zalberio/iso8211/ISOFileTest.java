/*
 * Builds small ISO 8211 files with Iso8211Writer and reads them back through ISOFile. The first
 * test walks data records field by field, checking text, degree, repeated and binary subfields. It
 * also checks that readDRRecord stops at the padding after the last record and keeps that record.
 * The second test checks that a field's offset locates its raw bytes in the file and that read
 * fills planes in turn and returns 0 at end of file. The third checks that open refuses a file
 * without a valid leader.
 */
package com.zalberio.iso8211;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ISOFileTest {

   @TempDir
   File dir;

   @Test
   void readsRecordsFieldsAndSubfieldsUpToThePadding() throws IOException {
      // The expected values show b12 and b22 read as unsigned and signed two-byte little-endian
      // numbers and B(16) read as a big-endian 16-bit one; the asterisk in *TSI and *CCD marks the
      // repeating subfields.
      File f = new Iso8211Writer()
            .describe("001", "RTY!RID", "(A(3),A(2))")
            .describe("GEN", "NAM!SWO!SWA!CNT", "(A,A(11),A(10),I(3))")
            .describe("TIM", "*TSI", "(I(5))")
            .describe("BIN", "U16!S16!BIG", "(b12,b22,B(16))")
            .describe("COL", "*CCD!NSR", "(2I(3))")
            .record("001", "GIN01", "GEN", "NAME\u001f-0301530.00+451200.00007", "TIM", "000030000000012",
                  "BIN", new byte[] { 0x34, 0x12, (byte) 0xfe, (byte) 0xff, 0x12, 0x34 })
            .record("001", "QAL02", "COL", "001255002128")
            .pad(40, '^')
            .write(new File(dir, "A.GEN"));
      ISOFile iso = new ISOFile();
      iso.open(f.getPath());

      assertTrue(iso.readDRRecord());
      ISODRRecord dr = iso.getDRRecord();
      assertEquals("GIN", dr.getField("001").getSubField("RTY").getString());
      ISOField gen = dr.getField("GEN");
      assertEquals("NAME", gen.getSubField("NAM").getString());
      // -0301530.00 is 30 degrees, 15 minutes and 30 seconds, negative, and +451200.00 is 45
      // degrees 12 minutes, that is 45.2.
      assertEquals(-(30 + 15 / 60.0 + 30 / 3600.0), gen.getSubField("SWO").getForceDegree(), 1e-9);
      assertEquals(45.2, gen.getSubField("SWA").getForceDegree(), 1e-9);
      assertEquals(7, gen.getSubField("CNT").getLong());
      ISOField tim = dr.getField("TIM");
      // TIM's 15 digits split into three I(5) values, 0, 0 and 12. Index 2 is the third of them,
      // and index 3 is past the end, so it gives null.
      assertEquals(3, tim.getSubFieldList("TSI").size());
      assertEquals(12, tim.getSubField("*TSI", 2).getLong());
      assertEquals(0, tim.getSubField("TSI", 1).getLong());
      assertNull(tim.getSubField("TSI", 3));
      ISOField bin = dr.getField("BIN");
      assertEquals(0x1234, bin.getSubField("U16").getLong());
      assertEquals(-2, bin.getSubField("S16").getLong());
      assertEquals(0x1234, bin.getSubField("BIG").getLong());
      // COL appears only in the second record.
      assertNull(dr.getField("COL"));

      assertTrue(iso.readDRRecord());
      ISOField col = iso.getDRRecord().getField("COL");
      assertEquals(2, col.getSubFieldList("CCD").size());
      // COL holds two CCD/NSR pairs, 001 255 and 002 128; index 1 is the second pair.
      assertEquals(128, col.getSubField("NSR", 1).getLong());

      ISODRRecord last = iso.getDRRecord();
      // The 40 padding bytes do not form a record, so reading stops and the current record stays
      // the last one read.
      assertFalse(iso.readDRRecord());
      assertSame(last, iso.getDRRecord());
      iso.close();
   }

   @Test
   void fieldOffsetLocatesRawDataAndReadGivesZeroAtEnd() throws IOException {
      byte[] scn = { 1, 2, 0x1e, 0x1f, 5, 6 };
      File f = new Iso8211Writer()
            .describe("001", "RTY!RID", "(A(3),A(2))")
            .describe("PAD", "PAD", "(A)")
            .describe("SCN", "*PIX", "(A(1))")
            .record("001", "IMG01", "PAD", "     ", "SCN", scn)
            .write(new File(dir, "A.IMG"));
      ISOFile iso = new ISOFile();
      iso.open(f.getPath());
      iso.readDRRecord();
      // the DR starts after the DDR; the offset counts from the end of the DR's leader
      long data = iso.getDDRRecord().getRecordLength() + 24 + 24 + iso.getDRRecord().getField("SCN").getOffset();
      // The file ends with the SCN bytes and their field terminator, hence the one byte more.
      assertEquals(data + scn.length + 1, f.length());
      iso.seek(data);
      byte[][] planes = new byte[3][2];
      // read fills the planes one after another, 2 bytes each, and returns the 6 bytes read; the
      // 0x1e and 0x1f bytes inside the data are read as plain data.
      assertEquals(6, iso.read(planes));
      assertArrayEquals(new byte[] { 0x1e, 0x1f }, planes[1]);
      assertArrayEquals(new byte[] { 5, 6 }, planes[2]);
      // Only the field terminator remains, and after it nothing.
      assertEquals(1, iso.read(new byte[4]));
      assertEquals(0, iso.read(new byte[4]));
      iso.close();
   }

   @Test
   void openRejectsAFileThatIsNotIso8211() throws IOException {
      File f = new File(dir, "x.gen");
      Files.writeString(f.toPath(), "this is plain text and no ISO 8211 leader at all");
      assertThrows(IOException.class, () -> new ISOFile().open(f.getPath()));
   }
}
