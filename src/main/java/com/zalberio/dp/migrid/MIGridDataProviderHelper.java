package com.zalberio.dp.migrid;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
* Settings for creating grid table in data provider
*/
public class MIGridDataProviderHelper extends DataProviderHelperImpl implements Serializable{

}
