package com.zalberio.dp.util.grid;

import com.zalberio.dp.TableInfo;

/**
 * The table info of a grid table, with its colour ramp.
 */
public interface GridTableInfo extends TableInfo {

  InflectionTable getInflectionTable();
}
