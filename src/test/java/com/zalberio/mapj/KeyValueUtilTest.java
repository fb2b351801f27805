/*
 * Checks that KeyValueUtil.parseKeyValuePair splits a quoted key=value line into kv. It drops the
 * quotes and the key's leading backslash, upper-cases the key, keeps an = inside a quoted value,
 * and returns -1 for a line that holds no pair.
 */
package com.zalberio.mapj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyValueUtilTest {

    /** The .TAB metadata line that marks a seamless table, as TabFileReader tests it. */
    @Test
    void metadataKeysComeBackWithoutQuotesOrBackslashInUpperCase() {
        String[] kv = new String[2];
        assertEquals(0, KeyValueUtil.parseKeyValuePair("\"", "\"\\IsSeamless\" = \"TRUE\"", kv));
        assertEquals("ISSEAMLESS", kv[0]);
        assertEquals("TRUE", kv[1]);
        assertEquals(0, KeyValueUtil.parseKeyValuePair("\"", "  \"\\Name\"=\"a = b\" ", kv));
        assertEquals("NAME", kv[0]);
        assertEquals("a = b", kv[1]);
        assertEquals(-1, KeyValueUtil.parseKeyValuePair("\"", "end_metadata", kv));
    }
}
