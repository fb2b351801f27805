package com.zalberio.tab;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for accessing a common logging framework.
 */
public final class TabLogger {

    /**
     * The logger name
     */
    private static final String LOGGER_NAME = "com.zalberio.tab";

    /**
     * Common Logging log object
     */
    private final static Log LOG = LogFactory.getLog(LOGGER_NAME);

    /**
     * Get the Log object.
     * 
     * @return Log object
     */
    public final static Log getLog() {
        // Every caller shares one Log named "com.zalberio.tab", created once when the class loads.
        return LOG;
    }
}
