package com.zalberio.dp;

/**
 * A reference to a data provider set up by the host, as named in a layer's connection.
 */
public interface DataProviderRef {
}
