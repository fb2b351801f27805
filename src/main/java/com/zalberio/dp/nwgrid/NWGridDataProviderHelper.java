package com.zalberio.dp.nwgrid;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * A DataProviderHelper for the NWGridDataProvider.
 */

public class NWGridDataProviderHelper extends DataProviderHelperImpl implements Serializable{}
