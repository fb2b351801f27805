package com.zalberio.dp.ecw;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Data provider helper for the ECW Data Provider.
 */

public class ECWDataProviderHelper extends DataProviderHelperImpl implements Serializable {

}
