package com.zalberio.dp;

/**
 * Connection settings that go with a data provider.
 */
public interface DataProviderHelper {
}
