package com.zalberio.dp.nitf;

/**
 * Thrown when a file does not follow the NITF layout. It is checked and not an IOException, so
 * readers can tell a bad layout from a failed read.
 */
public class NitfFormatException extends Exception {

    public NitfFormatException() {
    }

    public NitfFormatException(String s) {
        super(s);
    }

    public NitfFormatException(String s, Throwable thrown) {
        super(s, thrown);
    }
}
