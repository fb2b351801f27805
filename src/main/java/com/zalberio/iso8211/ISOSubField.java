package com.zalberio.iso8211;

import java.nio.charset.StandardCharsets;

/**
 * One subfield value, kept as its bytes and read as its format says.
 */
public class ISOSubField {

   private ISOFieldDescription.Format m_format;

   private byte[] m_data;

   ISOSubField(ISOFieldDescription.Format format, byte[] b, int start, int end) {
      m_format = format;
      m_data = new byte[end - start];
      System.arraycopy(b, start, m_data, 0, m_data.length);
   }

   /**
    * @return the value as text without padding; a binary value as its number
    */
   public String getString() {
      if (isBinary())
         return String.valueOf(getLong());
      return new String(m_data, StandardCharsets.ISO_8859_1).trim();
   }

   /**
    * @return the value as an integer: binary forms as stored (B most significant byte first, b
    *         least significant first), text forms parsed, a real truncated; 0 when blank
    */
   public long getLong() {
      if (isBinary()) {
         long value = 0;
         boolean msbFirst = m_format.m_type == 'B';
         for (int i = 0; i < m_data.length; i++)
            value = (value << 8) | (m_data[msbFirst ? i : m_data.length - 1 - i] & 0xff);
         // form 2 is a signed integer
         if (m_format.m_binaryForm == 2 && m_data.length < 8 && m_data.length > 0)
            value = (value << (64 - 8 * m_data.length)) >> (64 - 8 * m_data.length);
         return value;
      }
      String s = getString();
      if (s.length() == 0)
         return 0;
      if (s.indexOf('.') >= 0 || s.indexOf('E') >= 0 || s.indexOf('e') >= 0)
         return (long) Double.parseDouble(s);
      return Long.parseLong(s);
   }

   /**
    * Reads the value as a signed angle in degrees, minutes and seconds, [+-]DDDMMSS.SS or
    * [+-]DDMMSS.SS, whatever its declared format.
    * @return the angle in decimal degrees
    */
   public double getForceDegree() {
      String s = getString();
      double sign = 1;
      if (s.startsWith("-") || s.startsWith("+")) {
         sign = s.charAt(0) == '-' ? -1 : 1;
         s = s.substring(1);
      }
      int dot = s.indexOf('.');
      String whole = dot < 0 ? s : s.substring(0, dot);
      String fraction = dot < 0 ? "" : s.substring(dot);
      int n = whole.length();
      if (n < 5)
         throw new NumberFormatException("Not a DMS angle: " + getString());
      double degrees = Integer.parseInt(whole.substring(0, n - 4));
      double minutes = Integer.parseInt(whole.substring(n - 4, n - 2));
      double seconds = Double.parseDouble(whole.substring(n - 2) + fraction);
      return sign * (degrees + minutes / 60 + seconds / 3600);
   }

   /**
    * @param arcSeconds true for an angle in seconds of arc (ASRP), false for degrees, minutes and
    *           seconds (ADRG)
    * @return the angle in decimal degrees
    */
   public double getForceDegree(boolean arcSeconds) {
      return arcSeconds ? Double.parseDouble(getString()) / 3600 : getForceDegree();
   }

   private boolean isBinary() {
      return m_format.m_type == 'b' || m_format.m_type == 'B';
   }
}
