package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the commons-logging logs of the library.
 */
public final class MXJLog
{
    /** Name of the log returned by getLog(). */
    public static final String DEFAULT_LOG = "com.zalberio";

    private MXJLog()
    {
    }

    /**
     * The library's general log.
     */
    public static Log getLog()
    {
        return LogFactory.getLog(DEFAULT_LOG);
    }

    public static Log getLog(String name)
    {
        return LogFactory.getLog(name);
    }
}
