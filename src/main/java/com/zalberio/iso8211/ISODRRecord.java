package com.zalberio.iso8211;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data record: its fields by tag.
 */
public class ISODRRecord extends ISORecord {

   private ISOFile m_file;

   private ISODDRRecord m_ddr;

   /**
    * File position of the record
    */
   private long m_start;

   private Map<String, ISOField> m_fields = new HashMap<String, ISOField>();

   ISODRRecord(ISOFile file, ISODDRRecord ddr, byte[] leader, long start) throws IOException {
      super(leader);
      m_file = file;
      m_ddr = ddr;
      m_start = start;
   }

   /**
    * @param b - the directory, which follows the leader
    */
   void parse(byte[] b) throws IOException {
      parseDirectory(b);
   }

   /**
    * @return the first field with that tag, or null if the record has none
    */
   public ISOField getField(String tag) {
      ISOField field = m_fields.get(tag);
      if (field == null) {
         for (int i = 0; i < m_tags.length && field == null; i++) {
            if (m_tags[i].equals(tag)) {
               int offset = getBaseAddress() - ISOFile.LEADER_LENGTH + m_positions[i];
               field = new ISOField(m_file, m_ddr.getFieldDescription(tag), m_start + ISOFile.LEADER_LENGTH + offset,
                     m_lengths[i], offset);
               m_fields.put(tag, field);
            }
         }
      }
      return field;
   }
}
