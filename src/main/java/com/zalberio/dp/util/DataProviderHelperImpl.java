package com.zalberio.dp.util;

import com.zalberio.dp.DataProviderHelper;

/**
 * The base of the providers' connection settings; it holds none of its own.
 */
public class DataProviderHelperImpl implements DataProviderHelper {
}
