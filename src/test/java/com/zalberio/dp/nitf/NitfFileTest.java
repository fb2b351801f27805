/*
 * Checks that NitfFile parses the generated test files and reads exactly to the end of each. A
 * stream that gives short reads must yield the same toString dump as a file stream. The dump must
 * also name the header counts, subheaders, TREs and segment data of the RGB, masked and CADRG
 * files. dump is the shared helper, and the tests match fragments of its text.
 */
package com.zalberio.dp.nitf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dp.rpf.RpfTestFiles;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NitfFileTest {

  private static String dump(File f) throws Exception {
    NitfFile nitf = new NitfFile();
    try (ImageInputStream in = new FileImageInputStream(f)) {
      nitf.read(in);
      // Any stream position other than the length fails, so every segment must be consumed.
      assertEquals(in.length(), in.getStreamPosition(), "read to the end of the file");
    }
    return nitf.toString();
  }

  @Test
  void readsTheSameFromAStreamGivingShortReads(@TempDir File dir) throws Exception {
    File f = RpfTestFiles.nitf(dir);
    byte[] b = Files.readAllBytes(f.toPath());
    // a stream may give fewer bytes than asked for; this one gives at most 5 a read
    ImageInputStream in = new ImageInputStreamImpl() {
      // Single-byte read: the next byte as 0 to 255, or -1 past the end.
      public int read() {
        return streamPos < b.length ? b[(int) streamPos++] & 0xff : -1;
      }

      public int read(byte[] buf, int off, int len) {
        // This gives at most 5 bytes per call, capped by what is left, so the parser must loop
        // until each field is filled.
        int n = Math.min(Math.min(len, 5), b.length - (int) streamPos);
        if (n <= 0) {
          // Past the end this gives -1, except for a zero-length request, which gives 0.
          return len == 0 ? 0 : -1;
        }
        System.arraycopy(b, (int) streamPos, buf, off, n);
        streamPos += n;
        return n;
      }

      public long length() {
        return b.length;
      }
    };
    NitfFile nitf = new NitfFile();
    nitf.read(in);
    assertEquals(dump(f), nitf.toString());
  }

  @Test
  void pow() {
    assertEquals(8, NitfUtil.pow(2, 3));
    assertEquals(1, NitfUtil.pow(5, 0));
  }

  @Test
  void dumpNamesSegments(@TempDir File dir) throws Exception {
    // two TREs in the user defined and in the extended header data
    String dump = dump(RpfTestFiles.nitf(dir));
    // One image segment and one text segment, and no other kind.
    assertTrue(dump.contains("NUMI=001 NUMS=000 NUML=000 NUMT=001 NUMDES=000 NUMRES=000"), dump);
    assertTrue(dump.contains("NitfImageDescription { LISH="), dump);
    // 282 is the text subheader length, 2+10+14+80+1+160+6+1+3+5 bytes, and 12 is the length of
    // "segment text".
    assertTrue(dump.contains("NitfTextDescription { LTSH=0282 LT=00012 }"), dump);
    assertTrue(dump.contains("RETAG=RPFHDR"), dump);
    assertTrue(dump.contains("RETAG=ZTESTB"), dump);
    assertTrue(dump.contains("File Part Type: IM"), dump);
    assertTrue(dump.contains("Image Band 2: NitfImageBandDescription { IREPBAND=B "), dump);
    assertTrue(dump.contains("DataField: TETEXT1"), dump);
  }

  @Test
  void maskTableBelongsToImageData(@TempDir File dir) throws Exception {
    // the text segment after an image with a block mask is read from its own place
    String dump = dump(RpfTestFiles.maskedNitf(dir));
    assertTrue(dump.contains("Image Compression: NM"), dump);
    // 26 is the 10 bytes of IMDATOFF, BMRLNTH, TMRLNTH and TPXCDLNTH plus four 4-byte block
    // offsets.
    assertTrue(dump.contains("Blocked Image Data Offset: 26"), dump);
    assertTrue(dump.contains("DataField: TETEXT1"), dump);
  }

  @Test
  void bandLookupTablesAreSkipped(@TempDir File dir) throws Exception {
    // a CADRG frame's band carries three 216-entry LUTs
    String dump = dump(RpfTestFiles.cadrg(dir));
    assertTrue(dump.contains("NLUTS=3 NELUT=00216}"), dump);
    assertTrue(dump.contains("Image Sync Code: 0"), dump);
  }
}
