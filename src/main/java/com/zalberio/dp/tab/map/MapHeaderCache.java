/*
 * Process-wide cache of parsed headers keyed by File. A synchronized map makes single calls
 * thread-safe. Each entry records the file's lastModified when added, and get removes and misses
 * any entry whose file time has since changed in either direction.
 */
package com.zalberio.dp.tab.map;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapHeaderCache {
	private static Map cache;

	private MapHeaderCache() {
	};

	static {
		cache = Collections.synchronizedMap(new HashMap());
	}

	public static final MapFileHeader get(File f) {
		CacheEntry e = (CacheEntry) cache.get(f);
		if (e == null)
			return null;
		if (e.isStale()) {
			remove(f);
			return null;
		}
		return e.get();
	}

	public static final void clear() {
		cache.clear();
	}

	public static final void remove(File f) {
		cache.remove(f);
	}

	public static final void add(File f, MapFileHeader h) {
		// This replaces any earlier entry for the same File and takes the timestamp at this
		// moment.
		cache.put(f, new CacheEntry(f, h));
	}

	private static class CacheEntry {
		private File file;

		private MapFileHeader header;

		private long lastModified;

		CacheEntry(File file, MapFileHeader header) {
			this.file = file;
			this.header = header;
			this.lastModified = file.lastModified();
		}

		public boolean isStale() {
			return (file.lastModified() != lastModified);
		}

		public MapFileHeader get() {
			return header;
		}

	}
}
