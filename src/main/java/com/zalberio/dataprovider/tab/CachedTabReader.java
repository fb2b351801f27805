package com.zalberio.dataprovider.tab;

import com.zalberio.util.cache.AbstractCachedObject;

import java.io.File;

/**
 * Maintains a reference to a TabFile reader and also the associated file and file timestamp to
 * allow later checking to see if the file has been modified.
 */
public class CachedTabReader extends AbstractCachedObject
{
	private File file;
	private long lastModified;

	/**
	 * The timestamp is taken here; isStale reports any later change in either direction.
	 */
	public CachedTabReader(TabFileReader reader)
	{
		super(reader);
		file = new File(reader.getTabFilename());
		lastModified = file.lastModified();
	}

	public boolean isStale()
	{
		return (file.lastModified() != lastModified);
	}

	public TabFileReader getTabReader()
	{
		return (TabFileReader)getObject();
	}
}
