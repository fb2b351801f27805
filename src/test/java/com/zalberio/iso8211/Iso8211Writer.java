package com.zalberio.iso8211;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a small ISO 8211 file laid out as the standard says (leader, directory and
 * field area per record), a DDR from field descriptions followed by the data records.
 */
public class Iso8211Writer {

   private final List<Object[]> m_descriptions = new ArrayList<>();

   private final ByteArrayOutputStream m_records = new ByteArrayOutputStream();

   /**
    * Adds a field description: labels as in the array descriptor, formats as the format controls.
    */
   public Iso8211Writer describe(String tag, String labels, String formats) {
      String text = "1600;&" + tag + "_FIELD\u001f" + labels + "\u001f" + formats;
      m_descriptions.add(new Object[] { tag, bytes(text) });
      return this;
   }

   /**
    * Adds a data record: tag, data, tag, data... where data is a String or a byte[].
    */
   public Iso8211Writer record(Object... tagsAndData) {
      List<Object[]> fields = new ArrayList<>();
      for (int i = 0; i < tagsAndData.length; i += 2) {
         Object d = tagsAndData[i + 1];
         fields.add(new Object[] { tagsAndData[i], d instanceof String ? bytes((String) d) : (byte[]) d });
      }
      m_records.writeBytes(record(fields, false));
      return this;
   }

   /**
    * Adds bytes after the last record, as files padded to a block size have.
    */
   public Iso8211Writer pad(int count, char c) {
      for (int i = 0; i < count; i++)
         m_records.write(c);
      return this;
   }

   public File write(File file) throws IOException {
      List<Object[]> fields = new ArrayList<>();
      fields.add(new Object[] { "000", bytes("0000;&FILE") });
      fields.addAll(m_descriptions);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.writeBytes(record(fields, true));
      out.writeBytes(m_records.toByteArray());
      Files.write(file.toPath(), out.toByteArray());
      return file;
   }

   private static byte[] record(List<Object[]> fields, boolean ddr) {
      ByteArrayOutputStream area = new ByteArrayOutputStream();
      StringBuilder dir = new StringBuilder();
      int max = 0;
      for (Object[] f : fields)
         max = Math.max(max, ((byte[]) f[1]).length + 1);
      int size = Math.max(3, String.valueOf(max * fields.size()).length());
      for (Object[] f : fields) {
         byte[] data = (byte[]) f[1];
         dir.append(f[0]).append(number(data.length + 1, size)).append(number(area.size(), size));
         area.writeBytes(data);
         area.write(0x1e);
      }
      dir.append('\u001e');
      int base = 24 + dir.length();
      String map = "" + size + size + "0" + ((String) fields.get(0)[0]).length();
      String leader = number(base + area.size(), 5) + (ddr ? "3LE1 06" : " D     ") + number(base, 5)
            + (ddr ? " ! " : "   ") + map;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.writeBytes(bytes(leader + dir));
      out.writeBytes(area.toByteArray());
      return out.toByteArray();
   }

   private static String number(int n, int width) {
      return String.format("%0" + width + "d", n);
   }

   private static byte[] bytes(String s) {
      return s.getBytes(StandardCharsets.ISO_8859_1);
   }
}
