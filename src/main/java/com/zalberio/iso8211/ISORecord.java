package com.zalberio.iso8211;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Leader and directory of an ISO 8211 record. The directory gives, per field, its tag, its
 * length and its position counted from the start of the field area.
 */
abstract class ISORecord {

   /**
    * Record length as the leader gives it, leader included
    */
   private int m_recordLength;

   /**
    * Start of the field area, counted from the start of the record
    */
   private int m_baseAddress;

   private int m_sizeLength;

   private int m_sizePosition;

   private int m_sizeTag;

   protected String[] m_tags = new String[0];

   protected int[] m_lengths = new int[0];

   protected int[] m_positions = new int[0];

   protected ISORecord(byte[] leader) throws IOException {
      m_recordLength = number(leader, 0, 5);
      m_baseAddress = number(leader, 12, 5);
      m_sizeLength = number(leader, 20, 1);
      m_sizePosition = number(leader, 21, 1);
      m_sizeTag = number(leader, 23, 1);
      if (m_baseAddress < ISOFile.LEADER_LENGTH || m_sizeLength == 0 || m_sizePosition == 0 || m_sizeTag == 0)
         throw new IOException("Bad ISO 8211 leader");
   }

   /**
    * @return the length of the record without its 24-byte leader
    */
   public int getRecordLength() {
      return m_recordLength - ISOFile.LEADER_LENGTH;
   }

   int getBaseAddress() {
      return m_baseAddress;
   }

   /**
    * Parses the directory, which starts at b[0] and ends with a field terminator.
    */
   protected void parseDirectory(byte[] b) throws IOException {
      int entry = m_sizeTag + m_sizeLength + m_sizePosition;
      int n = 0;
      while (n * entry < b.length && b[n * entry] != ISOFile.FIELD_TERMINATOR)
         n++;
      m_tags = new String[n];
      m_lengths = new int[n];
      m_positions = new int[n];
      int end = 0;
      for (int i = 0; i < n; i++) {
         int p = i * entry;
         if (p + entry > b.length)
            throw new IOException("Bad ISO 8211 directory");
         m_tags[i] = new String(b, p, m_sizeTag, StandardCharsets.ISO_8859_1);
         m_lengths[i] = number(b, p + m_sizeTag, m_sizeLength);
         m_positions[i] = number(b, p + m_sizeTag + m_sizeLength, m_sizePosition);
         end = Math.max(end, m_positions[i] + m_lengths[i]);
      }
      // A record too long for its leader's length may give 0 there
      if (m_recordLength == 0)
         m_recordLength = m_baseAddress + end;
   }

   static boolean isNumber(byte[] b, int off, int len) {
      boolean digit = false;
      for (int i = off; i < off + len; i++) {
         if (b[i] >= '0' && b[i] <= '9')
            digit = true;
         else if (b[i] != ' ')
            return false;
      }
      return digit;
   }

   static int number(byte[] b, int off, int len) throws IOException {
      String s = new String(b, off, len, StandardCharsets.ISO_8859_1).trim();
      try {
         return s.length() == 0 ? 0 : Integer.parseInt(s);
      }
      catch (NumberFormatException e) {
         throw new IOException("Bad ISO 8211 number: " + s);
      }
   }
}
