package com.zalberio.dp.dted;

/**
 * Thrown for DTED layout problems: a bad record sentinel or bad dimensions.
 */
public class DtedFormatException extends Exception {

    public DtedFormatException(String s) {
        super(s);
    }

}
