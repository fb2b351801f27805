package com.zalberio.iso8211;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An ISO/IEC 8211 file. open parses the data descriptive record (DDR); readDRRecord then reads
 * the data records (DR) one after another. A field's data is loaded only when its subfields are
 * asked for, so a record may hold a large binary field (such as an image) that is never read.
 * seek and read give raw access to the file for such data.
 */
public class ISOFile {

   /**
    * Length of the leader that starts every record
    */
   public static final int LEADER_LENGTH = 24;

   static final byte FIELD_TERMINATOR = 0x1e;

   static final byte UNIT_TERMINATOR = 0x1f;

   private RandomAccessFile m_file = null;

   private ISODDRRecord m_ddr = null;

   /**
    * The last data record read
    */
   private ISODRRecord m_dr = null;

   /**
    * File position of the next data record
    */
   private long m_next = 0;

   public ISOFile() {
   }

   /**
    * Opens the file and parses its DDR.
    * @param file - file name
    * @throws IOException if the file cannot be read or does not start with a DDR
    */
   public void open(String file) throws IOException {
      m_file = new RandomAccessFile(file, "r");
      try {
         m_ddr = new ISODDRRecord(readLeader(0));
         byte[] rest = readAt(LEADER_LENGTH, m_ddr.getRecordLength());
         m_ddr.parse(rest);
      }
      catch (IOException | RuntimeException e) {
         close();
         throw e instanceof IOException ? (IOException) e : new IOException("Not an ISO 8211 file: " + file, e);
      }
      m_next = m_ddr.getRecordLength() + LEADER_LENGTH;
      m_dr = null;
   }

   public ISODDRRecord getDDRRecord() {
      return m_ddr;
   }

   /**
    * Reads the next data record.
    * @return true if a record was read; false at the end of the file, where the last record read
    *         stays the current one
    */
   public boolean readDRRecord() throws IOException {
      if (m_next + LEADER_LENGTH > m_file.length())
         return false;
      byte[] leader = readLeader(m_next);
      // files are often padded to a block size after the last record
      if (!ISORecord.isNumber(leader, 0, 5) || !ISORecord.isNumber(leader, 12, 5))
         return false;
      ISODRRecord dr = new ISODRRecord(this, m_ddr, leader, m_next);
      dr.parse(readAt(m_next + LEADER_LENGTH, dr.getBaseAddress() - LEADER_LENGTH));
      m_dr = dr;
      m_next += dr.getRecordLength() + LEADER_LENGTH;
      return true;
   }

   /**
    * @return the last data record read, or null before the first one
    */
   public ISODRRecord getDRRecord() {
      return m_dr;
   }

   /**
    * Moves to an absolute position in the file.
    */
   public void seek(long pos) throws IOException {
      m_file.seek(pos);
   }

   /**
    * Reads from the current position until b is full or the file ends.
    * @return the number of bytes read, 0 at the end of the file
    */
   public int read(byte[] b) throws IOException {
      return fill(b);
   }

   /**
    * Reads the planes one after another from the current position.
    * @return the number of bytes read
    */
   public int read(byte[][] planes) throws IOException {
      int count = 0;
      for (int i = 0; i < planes.length; i++)
         count += fill(planes[i]);
      return count;
   }

   public void close() throws IOException {
      if (m_file != null) {
         RandomAccessFile file = m_file;
         m_file = null;
         file.close();
      }
   }

   private int fill(byte[] b) throws IOException {
      int count = 0;
      while (count < b.length) {
         int n = m_file.read(b, count, b.length - count);
         if (n < 0)
            break;
         count += n;
      }
      return count;
   }

   private byte[] readLeader(long pos) throws IOException {
      return readAt(pos, LEADER_LENGTH);
   }

   /**
    * Reads len bytes at pos, leaving the current position where it was.
    */
   byte[] readAt(long pos, int len) throws IOException {
      if (m_file == null)
         throw new IOException("ISO 8211 file is closed");
      if (len < 0 || pos + len > m_file.length())
         throw new IOException("ISO 8211 record exceeds the file at " + pos);
      long mark = m_file.getFilePointer();
      byte[] b = new byte[len];
      m_file.seek(pos);
      m_file.readFully(b);
      m_file.seek(mark);
      return b;
   }
}
