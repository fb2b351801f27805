package com.zalberio.rf.grid;

/**
 * A grid reader, as GridHandlerFactory loads it by class name.
 */
public interface Grid {
}
