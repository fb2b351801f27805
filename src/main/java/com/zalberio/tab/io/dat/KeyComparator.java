package com.zalberio.tab.io.dat;

import java.util.Comparator;

/**
 * Compares index keys.
 *
  */

public class KeyComparator implements Comparator
{

    public int compare(Object o1, Object o2) {

        return compareTo((IndexKey)o1, (IndexKey)o2);
    }

    /**
     * Compares the key bytes of two index keys as unsigned values;
     * keys of different length are ordered by length.
     */
    public static final int compareTo(IndexKey k1, IndexKey k2) {

        final byte[] b1 = k1.getKeyBytes();
        final byte[] b2 = k2.getKeyBytes();

        final int len1 = b1.length;
        final int len2 = b2.length;
        int result = 0, z1 = 0, z2 = 0;

        if (len1 == len2) {

            for (int i=0; i < len1; i++) {

                // Propogate unsigned bytes to maintain sort order.
                z1 = b1[i] & 0xFF;
                z2 = b2[i] & 0xFF;
                // Example: 0x80 against 0x7F gives 128 - 127 = 1; without the mask it would give
                // -128 - 127 = -255.
                result = z1 - z2;

                if (result != 0) {

                    return result;
                }
            }
        }
        // Also reached when every byte matches, returning 0 for equal keys.
        return len1 - len2;
    }
}
