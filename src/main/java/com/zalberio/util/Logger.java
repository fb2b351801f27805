package com.zalberio.util;

import com.zalberio.mapj.MXJLog;

/**
 * Writes messages to the library's general log at a given level.
 */
public final class Logger
{
    public static final int LOG_LEVEL_DEBUG = 0;

    private Logger()
    {
    }

    /**
     * Logs at debug level for LOG_LEVEL_DEBUG, at info level otherwise.
     */
    public static void log(String message, int level)
    {
        if (level == LOG_LEVEL_DEBUG)
            MXJLog.getLog().debug(message);
        else
            MXJLog.getLog().info(message);
    }
}
