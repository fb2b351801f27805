/*
 * Keeps TableInfo objects in one process-wide synchronized map keyed by File, each stored with the
 * file's modification time at put. get returns null for an absent key, and also for an entry whose
 * file time has changed, removing that entry so a later put replaces it.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.dp.TableInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  Caches the TableInfo objects for underlying tables to reduce the overhead.
 */
public final class TableInfoCache
{
	private static Map cache = Collections.synchronizedMap(new HashMap());

	private TableInfoCache()
	{
	}

	public static final TableInfo get(File file)
	{
		CacheEntry ce = (CacheEntry)cache.get(file);

		if (ce == null)
			return null;

		if(ce.isStale())
		{
			remove(file);
			return null;
		}

		return ce.get();
	}

	public static final void clear()
	{
		cache.clear();
	}

	public static final void remove(File file)
	{
		cache.remove(file);
	}

	public static final void put(File file, TableInfo ti)
	{
		cache.put(file, new CacheEntry(file, ti));
	}

	private static final class CacheEntry
	{
		private File file;
		private TableInfo info;
		private long lastModified;

		CacheEntry(File file, TableInfo info)
		{
			this.file = file;
			this.info = info;
			// A time of 0, which File.lastModified gives for a missing file, is stored like any
			// other, and the entry turns stale once the file appears.
			this.lastModified = file.lastModified();
		}

		public boolean isStale()
		{
			return (file.lastModified() != lastModified);
		}

		public TableInfo get()
		{
			return info;
		}
	}
}
