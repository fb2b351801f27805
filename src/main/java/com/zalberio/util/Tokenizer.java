package com.zalberio.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Splits MapBasic-style text, such as the body of a .TAB header or a CoordSys clause, into
 * tokens: words, quoted strings, numbers and punctuation. Words match without regard to case.
 * Lines whose first non-blank character is '!' (the !table, !version and !charset lines) are
 * skipped. Input is read one line at a time, only as far as the tokens asked for, so the reader
 * can be read on directly after the last token used.
 *
 * <p>The looktok methods peek at the next token without consuming it; gettok and the match
 * methods consume it. A match method throws an IOException when the next token is not of the
 * expected kind. Punctuation codes: '(' 10, ')' 11, ',' 13, ':' 15 (may follow a keyword such as
 * Description or Fields) and ';' 16 (ends a field entry).
 */
public class Tokenizer
{
    /** End of input. */
    public static final int EOF = 0;
    /** A word: a run of characters other than blanks, quotes and punctuation. */
    public static final int WORD = 1;
    /** A quoted string; its value has the quotes removed. */
    public static final int STRING = 2;
    /** A number such as 7, -75 or 0.9996. */
    public static final int NUMBER = 3;
    public static final int LPAREN = 10;
    public static final int RPAREN = 11;
    public static final int COMMA = 13;
    public static final int COLON = 15;
    public static final int SEMICOLON = 16;

    private static final String PUNCTUATION = "(),:;";
    private static final int[] PUNCTUATION_CODES = {LPAREN, RPAREN, COMMA, COLON, SEMICOLON};

    private final BufferedReader reader;
    private String line = "";
    private int col = 0;

    // the peeked token, valid when hasToken is true
    private boolean hasToken = false;
    private int type;
    private String text;

    public Tokenizer(BufferedReader reader)
    {
        this.reader = reader;
    }

    /**
     * Consumes the next token and returns its code.
     */
    public int gettok() throws IOException
    {
        peek();
        hasToken = false;
        return type;
    }

    /**
     * True if the next token is the given word (any case).
     */
    public boolean looktok(String word) throws IOException
    {
        peek();
        return type == WORD && text.equalsIgnoreCase(word);
    }

    /**
     * True if the next token has the given code.
     */
    public boolean looktok(int code) throws IOException
    {
        peek();
        return type == code;
    }

    /**
     * Consumes the next token, which must be the given word (any case).
     */
    public void matchtok(String word) throws IOException
    {
        if (!looktok(word))
            throw unexpected("'" + word + "'");
        gettok();
    }

    /**
     * Consumes the next token, which must have the given code.
     */
    public void matchtok(int code) throws IOException
    {
        if (!looktok(code))
            throw unexpected("token " + code);
        gettok();
    }

    /**
     * Consumes the next token, a quoted string or a word, and returns its text.
     */
    public String matchstring() throws IOException
    {
        peek();
        if (type != STRING && type != WORD)
            throw unexpected("a string");
        hasToken = false;
        return text;
    }

    /**
     * Consumes the next token, which must be a number, and returns its value.
     */
    public double matchnum() throws IOException
    {
        if (!looktok(NUMBER))
            throw unexpected("a number");
        hasToken = false;
        return Double.parseDouble(text);
    }

    /**
     * Returns the rest of the current line after the last token read or peeked, or the next line
     * when nothing is left on this one; null at the end of input. A peeked token stays pending.
     */
    public String readLine() throws IOException
    {
        String rest = (line == null) ? null : line.substring(col);
        if (rest != null && rest.trim().length() == 0)
            rest = reader.readLine();
        line = "";
        col = 0;
        return rest;
    }

    private IOException unexpected(String expected)
    {
        String found = (type == EOF) ? "end of input" : "'" + text + "'";
        return new IOException("Expected " + expected + " but found " + found);
    }

    private void peek() throws IOException
    {
        if (hasToken)
            return;
        hasToken = true;
        while (line != null) {
            while (col < line.length() && Character.isWhitespace(line.charAt(col)))
                col++;
            if (col < line.length()) {
                scan();
                return;
            }
            do {
                line = reader.readLine();
            } while (line != null && line.trim().startsWith("!"));
            col = 0;
        }
        type = EOF;
        text = "";
    }

    private void scan()
    {
        int start = col;
        char c = line.charAt(col);
        int p = PUNCTUATION.indexOf(c);
        if (p >= 0) {
            col++;
            type = PUNCTUATION_CODES[p];
            text = String.valueOf(c);
        }
        else if (c == '"') {
            int end = line.indexOf('"', start + 1);
            if (end < 0)
                end = line.length();
            text = line.substring(start + 1, end);
            col = Math.min(end + 1, line.length());
            type = STRING;
        }
        else {
            while (col < line.length() && !Character.isWhitespace(line.charAt(col))
                   && line.charAt(col) != '"' && PUNCTUATION.indexOf(line.charAt(col)) < 0)
                col++;
            text = line.substring(start, col);
            type = isNumber(text) ? NUMBER : WORD;
        }
    }

    private static boolean isNumber(String s)
    {
        return s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }
}
