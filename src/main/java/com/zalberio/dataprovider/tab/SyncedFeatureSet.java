package com.zalberio.dataprovider.tab;

import EDU.oswego.cs.dl.util.concurrent.Sync;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Verify;

/**
 * Wraps a <code>FeatureSet</code> guarded by a lock. The lock is released
 * when the set is disposed, exhausted or fails while reading.
 */
public class SyncedFeatureSet implements FeatureSet
{
	private Sync lock = null;
	private FeatureSet featureSet = null;
	private Rendition rendition = null;
	private TableInfo tableInfo = null;

	/**
	 * Creates a synced feature set.
	 *
	 * @param sync The lock released when this set is disposed.
	 * @param featureSet The inner feature set to be wrapped.
	 */
	public SyncedFeatureSet(Sync sync, FeatureSet featureSet)
	{
		Verify.notNull(sync, "lock");
		Verify.notNull(featureSet, "feature set");

		this.lock = sync;
		this.featureSet = featureSet;

		// Rendition and table info are fetched while the inner set is open so they stay readable
		// after dispose. Failures are ignored and leave the field null.
		try
		{
			getRendition();
		}
		catch(Exception e) {}

		try
		{
			getTableInfo();
		}
		catch(Exception e) {}
	}

	/**
	 * @see FeatureSet#dispose()
	 */
	public void dispose() throws Exception
	{
		// The lock is released in finally so it is freed even if disposing the inner set throws.
		// Both fields are nulled so a second dispose does nothing.
		try
		{
			if(featureSet != null)
			{
				featureSet.dispose();
				featureSet = null;
			}
		}
		finally
		{
			if(lock != null)
			{
				lock.release();
				lock = null;
			}
		}
	}

	/**
	 * @see FeatureSet#getNextFeature()
	 */
	public Feature getNextFeature() throws Exception
	{
		try
		{
			Feature result = featureSet.getNextFeature();
			// End of data releases the lock at once; the set is then disposed and cannot be read
			// again.
			if (result == null)
				dispose();
			return result;
		}
		catch (Exception e)
		{
			dispose();
			throw e;
		}
	}

	/**
	 * @see FeatureSet#getRendition()
	 */
	public Rendition getRendition() throws Exception
	{
		if (rendition == null && featureSet != null)
			rendition = featureSet.getRendition();

		return rendition;
	}

	/**
	 * @see FeatureSet#getTableInfo()
	 */
	public TableInfo getTableInfo() throws Exception
	{
		if (tableInfo == null && featureSet != null)
			tableInfo = featureSet.getTableInfo();

		return tableInfo;
	}

	/**
	 * This class is not rewindable so always returns false.
	 *
	 * @see FeatureSet#isRewindable()
	 */
	public boolean isRewindable()
	{
		return false;
	}

	/**
	 * This is not implemented for this class. It always throws <code>UnsupportedOperationException</code>.
	 *
	 * @see FeatureSet#rewind()
	 */
	public void rewind() throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
