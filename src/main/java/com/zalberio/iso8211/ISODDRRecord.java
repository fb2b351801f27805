package com.zalberio.iso8211;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The data descriptive record: one description per field tag. The file control field (tag of
 * zeros) only lists the field tree and is skipped.
 */
public class ISODDRRecord extends ISORecord {

   private Map<String, ISOFieldDescription> m_descriptions = new HashMap<String, ISOFieldDescription>();

   ISODDRRecord(byte[] leader) throws IOException {
      super(leader);
      if (leader[6] != 'L')
         throw new IOException("No ISO 8211 DDR leader");
   }

   /**
    * @param b - the record after its leader
    */
   void parse(byte[] b) throws IOException {
      parseDirectory(b);
      int area = getBaseAddress() - ISOFile.LEADER_LENGTH;
      for (int i = 0; i < m_tags.length; i++) {
         if (m_tags[i].replace('0', ' ').trim().length() == 0)
            continue;
         int start = area + m_positions[i];
         if (start + m_lengths[i] > b.length)
            throw new IOException("Bad ISO 8211 field description " + m_tags[i]);
         m_descriptions.put(m_tags[i], new ISOFieldDescription(b, start, m_lengths[i]));
      }
   }

   ISOFieldDescription getFieldDescription(String tag) {
      return m_descriptions.get(tag);
   }
}
