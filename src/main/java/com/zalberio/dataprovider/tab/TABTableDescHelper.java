package com.zalberio.dataprovider.tab;

import com.zalberio.dp.util.TableDescHelperImpl;

/**
 * Describes a native TAB table by its name, absolute or relative to the provider's directory,
 * with or without the .tab extension.
 */
public class TABTableDescHelper extends TableDescHelperImpl {

	/**
	 * The table name with ".tab" appended unless it already ends with it, in any case.
	 */
	public String getNameWithExtension() {
		String name = getTableName();
		return name.toLowerCase().endsWith(".tab") ? name : name + ".tab";
	}
}
