/*
 * Base for feature sets that read features from a .map/.dat file group. The constructor takes the
 * map file and data reader from the group, applies the optional query flags that choose what each
 * feature carries, and builds the table description and one DatFeature record. Subclasses set
 * geometryReader, refill that record and return it from getNextFeature, so each returned feature
 * is overwritten by the next call. Sets are forward-only: isRewindable is false and rewind throws.
 * dispose releases the file group at most once.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DataReader;
import com.zalberio.dp.dat.DatTableInfo;
import com.zalberio.dp.dat.DatFeature;
import com.zalberio.dataprovider.tab.TabFileGroup;
import com.zalberio.graphics.Rendition;

/**
 * Abstract class of common MapFile operations.
 *
 */
public abstract class BaseFeatureSet implements FeatureSet {

	protected TabFileGroup fileGroup;

	protected MapFile mapFile;

	protected DataReader datReader;

	protected DatFeature datSet;

	protected GeometryReader geometryReader;

	/**
	 * These four read flags default to true and change only when queryParams is non-null.
	 */
	protected boolean readGeometry = true;

	protected boolean readRendition = true;

	protected boolean readLabelRendition = true;

	protected boolean readLabelPoint = true;

	protected DatTableInfo tableInfo;

	/**
	 * Constructor
	 * 
	 * @param fileGroup -
	 *            reader group to take info from
	 * @param fieldList -
	 *            field list
	 * @param cs -
	 *            coordinate system
	 */
	public BaseFeatureSet(TabFileGroup fileGroup, String[] fieldList, CoordSys cs,
			QueryParams queryParams) throws Exception {
		this.fileGroup = fileGroup;

		mapFile = this.fileGroup.getMapFile();
		datReader = this.fileGroup.getDATReader();

		if (queryParams != null) {
			readRendition = queryParams.getRendition();
			readGeometry = queryParams.getGeometry();
			readLabelPoint = queryParams.getLabelPoint();
			readLabelRendition = queryParams.getLabelRendition();
		}

		// The check runs only when geometry is requested, so an attribute-only query can proceed
		// when the map file has no open handle.
		if (readGeometry && !mapFile.isOpen())
			throw new Exception("No levels found in .map file.");

		// create table record
		tableInfo = new DatTableInfo(this.fileGroup.getTableInfo(), cs, fieldList,
				queryParams);
		// The single DatFeature is reused: SearchFeatureSet moves it to each matching record and
		// returns the same object every time.
		datSet = new DatFeature(datReader, tableInfo);
	}

	public void dispose() throws Exception {
		// Nulling the group makes repeated calls, including the one from finalize, do nothing.
		if (this.fileGroup != null) {
			this.fileGroup.dispose();
			this.fileGroup = null;
		}
	}

	protected void finalize() throws Throwable {
		this.dispose();
		super.finalize();
	}

	@Override
	public Rendition getRendition() {
		// The set has no rendition of its own; per-feature renditions are put on datSet.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public TableInfo getTableInfo() {
		return tableInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract Feature getNextFeature() throws Exception;

	/**
	 * {@inheritDoc}
	 */
	public boolean isRewindable() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void rewind() throws Exception {
		throw new Exception("FeatureSet is not rewindable");
	};
}
