package com.zalberio.iso8211;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A field description of the DDR: field controls and name (not needed here), array descriptor (subfield labels
 * separated by '!', a '*' starting the repeating part) and format controls, such as
 * (A(3),2I(6),R,B(16),b12), expanded to one format per label.
 */
class ISOFieldDescription {

   /**
    * One format control: the type letter, the width in bytes (-1 when the subfield ends with a
    * unit terminator) and, for 'b', the binary form digit
    */
   static class Format {
      char m_type;
      int m_width;
      int m_binaryForm;

      Format(char type, int width, int binaryForm) {
         m_type = type;
         m_width = width;
         m_binaryForm = binaryForm;
      }
   }

   private String[] m_labels;

   /**
    * Index of the first repeating label; the label count if nothing repeats
    */
   private int m_repeatFrom;

   private List<Format> m_formats = new ArrayList<Format>();

   ISOFieldDescription(byte[] b, int start, int length) throws IOException {
      int end = start + length;
      if (end > start && b[end - 1] == ISOFile.FIELD_TERMINATOR)
         end--;
      String[] parts = new String(b, start, end - start, StandardCharsets.ISO_8859_1).split("\u001f", -1);
      String labels = parts.length > 1 ? parts[1].trim() : "";
      int star = labels.indexOf('*');
      String once = star < 0 ? labels : labels.substring(0, star);
      String repeating = star < 0 ? "" : labels.substring(star + 1);
      List<String> list = new ArrayList<String>();
      addLabels(list, once);
      m_repeatFrom = list.size();
      addLabels(list, repeating);
      m_labels = list.toArray(new String[list.size()]);
      String formats = parts.length > 2 ? parts[2].replace(" ", "") : "";
      if (formats.length() > 0) {
         int[] pos = new int[] { 0 };
         try {
            parseList(formats, pos, m_formats);
         }
         catch (RuntimeException e) {
            throw new IOException("Bad ISO 8211 format controls: " + formats);
         }
      }
   }

   private static void addLabels(List<String> list, String labels) {
      if (labels.length() == 0)
         return;
      String[] split = labels.split("!");
      for (int i = 0; i < split.length; i++)
         list.add(split[i]);
   }

   /**
    * Parses items separated by commas up to the closing parenthesis, expanding repeat counts.
    */
   private static void parseList(String s, int[] pos, List<Format> out) {
      if (s.charAt(pos[0]) == '(') {
         pos[0]++;
         while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
            parseItem(s, pos, out);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
               pos[0]++;
         }
         pos[0]++;
      }
      else {
         while (pos[0] < s.length()) {
            parseItem(s, pos, out);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
               pos[0]++;
         }
      }
   }

   private static void parseItem(String s, int[] pos, List<Format> out) {
      int repeat = readNumber(s, pos, 1);
      List<Format> item = new ArrayList<Format>();
      char c = s.charAt(pos[0]);
      if (c == '(') {
         parseList(s, pos, item);
      }
      else {
         pos[0]++;
         int width = -1;
         int form = 0;
         if (c == 'b') {
            form = s.charAt(pos[0]++) - '0';
            width = s.charAt(pos[0]++) - '0';
         }
         else if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
            pos[0]++;
            width = readNumber(s, pos, -1);
            pos[0] = s.indexOf(')', pos[0]) + 1;
            // B gives its width in bits
            if (c == 'B' && width > 0)
               width /= 8;
         }
         item.add(new Format(c, width, form));
      }
      for (int i = 0; i < repeat; i++)
         out.addAll(item);
   }

   private static int readNumber(String s, int[] pos, int none) {
      int start = pos[0];
      while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0])))
         pos[0]++;
      return pos[0] == start ? none : Integer.parseInt(s.substring(start, pos[0]));
   }

   String[] getLabels() {
      return m_labels;
   }

   int getRepeatFrom() {
      return m_repeatFrom;
   }

   /**
    * @return the format of the i-th label; formats are reused cyclically when fewer than labels
    */
   Format getFormat(int i) {
      if (m_formats.isEmpty())
         return new Format('A', -1, 0);
      return m_formats.get(i % m_formats.size());
   }
}
