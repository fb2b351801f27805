/*
 * Signals malformed or unsupported RPF data; as a NitfFormatException subtype, handlers for NITF
 * errors also catch it.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;

public class RpfFormatException extends NitfFormatException {

    public RpfFormatException() {
    }

    public RpfFormatException(String s) {
        super(s);
    }

    public RpfFormatException(String s, Throwable thrown) {
        super(s,thrown);
    }

}
