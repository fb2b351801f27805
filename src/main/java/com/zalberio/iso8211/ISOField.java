package com.zalberio.iso8211;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field of a data record. Its data is read from the file and split into subfields on the first
 * subfield asked for, following the field's description in the DDR.
 */
public class ISOField {

   private ISOFile m_file;

   private ISOFieldDescription m_description;

   /**
    * File position of the field data
    */
   private long m_position;

   private int m_length;

   private int m_offset;

   /**
    * Subfields by label, repeats in order
    */
   private Map<String, List<ISOSubField>> m_subFields = null;

   ISOField(ISOFile file, ISOFieldDescription description, long position, int length, int offset) {
      m_file = file;
      m_description = description;
      m_position = position;
      m_length = length;
      m_offset = offset;
   }

   /**
    * @return the position of the field data in its record, counted from the end of the record's
    *         24-byte leader
    */
   public int getOffset() {
      return m_offset;
   }

   /**
    * @param label - the subfield label, with or without the leading '*' of a repeating one
    * @return the first value, or null if there is none
    */
   public ISOSubField getSubField(String label) {
      return getSubField(label, 0);
   }

   /**
    * @return the index-th value of the subfield, or null if there is none
    */
   public ISOSubField getSubField(String label, int index) {
      List<ISOSubField> list = getSubFieldList(label);
      return index >= 0 && index < list.size() ? list.get(index) : null;
   }

   /**
    * @return every value of the subfield in order
    */
   public List<ISOSubField> getSubFieldList(String label) {
      if (m_subFields == null)
         load();
      if (label.startsWith("*"))
         label = label.substring(1);
      List<ISOSubField> list = m_subFields.get(label);
      return list == null ? Collections.<ISOSubField>emptyList() : list;
   }

   private void load() {
      byte[] b;
      try {
         b = m_file.readAt(m_position, m_length);
      }
      catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      int end = m_length;
      if (end > 0 && b[end - 1] == ISOFile.FIELD_TERMINATOR)
         end--;
      m_subFields = new HashMap<String, List<ISOSubField>>();
      String[] labels = m_description == null ? new String[0] : m_description.getLabels();
      if (labels.length == 0) {
         // an elementary field: one value without a label
         add("", new ISOSubField(new ISOFieldDescription.Format('A', -1, 0), b, 0, end));
         return;
      }
      int pos = 0;
      int i = 0;
      while (pos < end) {
         if (i == labels.length) {
            if (m_description.getRepeatFrom() == labels.length)
               break;
            i = m_description.getRepeatFrom();
         }
         ISOFieldDescription.Format format = m_description.getFormat(i);
         int stop;
         int next;
         if (format.m_width >= 0) {
            stop = Math.min(pos + format.m_width, end);
            next = stop;
         }
         else {
            stop = pos;
            while (stop < end && b[stop] != ISOFile.UNIT_TERMINATOR)
               stop++;
            next = stop + 1;
         }
         add(labels[i], new ISOSubField(format, b, pos, stop));
         pos = next;
         i++;
      }
   }

   private void add(String label, ISOSubField subField) {
      List<ISOSubField> list = m_subFields.get(label);
      if (list == null) {
         list = new ArrayList<ISOSubField>();
         m_subFields.put(label, list);
      }
      list.add(subField);
   }
}
