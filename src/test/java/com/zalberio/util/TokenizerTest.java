package com.zalberio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class TokenizerTest {

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    /** Drives the tokenizer over a native .TAB header the way TabFileReader parses one. */
    @Test
    void readsTheFieldsOfANativeTabHeader() throws IOException {
        BufferedReader in = reader("!table\n!version 300\n!charset WindowsLatin1\n\n"
            + "Definition Table\n"
            + "  Type NATIVE Charset \"WindowsLatin1\"\n"
            + "  Fields 3\n"
            + "    Name Char (20) Index 1 ;\n"
            + "    Price Decimal (10, 2) ;\n"
            + "    Id Integer ;\n"
            + "begin_metadata\n\"\\IsSeamless\" = \"TRUE\"\nend_metadata\n");
        Tokenizer t = new Tokenizer(in);

        // the !table, !version and !charset lines are skipped, as after a charset reopen
        assertTrue(t.looktok("definition"));
        t.gettok();
        t.matchtok("Table");
        assertTrue(t.looktok("type"));
        t.gettok();
        assertEquals("NATIVE", t.matchstring());
        t.matchtok("charset");
        assertEquals("WindowsLatin1", t.matchstring());
        t.matchtok("fields");
        assertEquals(3, (int) t.matchnum());

        assertEquals("Name", t.matchstring());
        assertEquals("Char", t.matchstring());
        t.matchtok(10);
        assertEquals(20, (int) t.matchnum());
        t.matchtok(11);
        t.matchtok("index");
        assertEquals(1, (int) t.matchnum());
        assertEquals(16, t.gettok());

        assertEquals("Price", t.matchstring());
        assertEquals("Decimal", t.matchstring());
        t.matchtok(10);
        assertEquals(10, (int) t.matchnum());
        t.matchtok(13);
        assertEquals(2, (int) t.matchnum());
        t.matchtok(11);
        assertFalse(t.looktok("index"));
        assertTrue(t.looktok(16));
        t.gettok();

        assertEquals("Id", t.matchstring());
        assertEquals("Integer", t.matchstring());
        t.matchtok(16);

        // nothing past the last token was read, so the metadata scan goes on from the reader
        assertEquals("begin_metadata", in.readLine());
    }

    /** Registration points and the clause after them, as in a raster .TAB. */
    @Test
    void readsSignedNumbersAndQuotedStrings() throws IOException {
        Tokenizer t = new Tokenizer(reader(
            "(-75.5,4.25e1) (0,.5) Label \"Pt 1\",\n  CoordSys Earth Projection 1, 104\n"));
        t.matchtok(10);
        assertEquals(-75.5, t.matchnum());
        t.matchtok(13);
        assertEquals(42.5, t.matchnum());
        t.matchtok(11);
        t.matchtok(10);
        assertEquals(0.0, t.matchnum());
        t.matchtok(13);
        assertEquals(0.5, t.matchnum());
        t.matchtok(11);
        t.matchtok("label");
        assertEquals("Pt 1", t.matchstring());
        assertTrue(t.looktok(13));
        t.gettok();
        assertTrue(t.looktok("CoordSys"));
    }

    /** readLine gives the rest of the line after a peeked token, which stays pending. */
    @Test
    void readLineTakesTheRestOfTheLine() throws IOException {
        Tokenizer t = new Tokenizer(reader("Description: Roads of 2004\nFile \"a.jpg\"\n"));
        t.matchtok("description");
        assertTrue(t.looktok(15));
        assertEquals(" Roads of 2004", t.readLine());
        assertEquals(15, t.gettok());
        t.matchtok("file");
        assertEquals("a.jpg", t.matchstring());

        // with nothing left on the line the next line is returned, and null at the end
        t = new Tokenizer(reader("Description:\nsecond line\n"));
        t.matchtok("description");
        t.looktok(15);
        assertEquals("second line", t.readLine());
        assertEquals(null, t.readLine());
    }

    @Test
    void matchFailsOnAnotherKindOfToken() {
        assertThrows(IOException.class, () -> new Tokenizer(reader("Fields x")).matchtok("table"));
        Tokenizer t = new Tokenizer(reader("Fields x"));
        assertThrows(IOException.class, () -> t.matchnum());
        assertThrows(IOException.class, () -> new Tokenizer(reader("(")).matchstring());
        assertThrows(IOException.class, () -> new Tokenizer(reader("")).matchtok(10));
    }
}
