package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dataprovider.tab.TabFileGroup;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dp.util.SearchGeometryUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.IntRect;

/**
 *
 * Read data (located in .map file) based upon a specified search location (region search).
 * 
 * .tab file to read provided in constructor.
 *
 */
public class SearchFeatureSet extends BaseFeatureSet {

	protected IntRect filterRect;

	protected DoubleRect searchRect;

	protected DoublePoint searchPoint;

	protected VectorGeometry searchGeometry;

	protected SearchType searchType = SearchType.mbr;

	protected RectIndexEntry indexEntry;

	protected FeatureReader[] blocks = null;

	protected int blockPosition = 0;

	protected boolean firstCall = true;

	/**
	 * SearchFeatureSet Constructor, used for sequential access only with no
	 * filter or search coordinates.
	 * 
	 * @param fileGroup - TabFileGroup
	 * @param fields - fields to read
	 * @param coordSys - coordinate system for the fields
	 * @param qp -  optional QueryParams
	 * 
	 * @throws Exception - on IO error.
	 * 
	 */
	public SearchFeatureSet(TabFileGroup fileGroup, String[] fields, CoordSys coordSys,
			QueryParams qp) throws Exception {
		super(fileGroup, fields, coordSys, qp);
		// Geometries are produced in the query coordinate system, not the map file's.
		geometryReader = new GeometryReader(mapFile, coordSys);
		indexEntry = new RectIndexEntry();
		// One reader per tree level, so each level keeps its position while a child level is
		// walked. With no first block the set stays empty.
		if (mapFile.header.levelCount > 0) {
			// initialize feature readers
			blocks = new FeatureReader[mapFile.header.levelCount];
			for (int i = 0; i < mapFile.header.levelCount; i++)
				blocks[i] = new FeatureReader(mapFile);
			int block = mapFile.header.firstBlockOffset;
			if (block > 0)
				blocks[0].seek(block);
			else
				blocks = null;
		}
	}

	/**
	 * SearchFeatureSet Constructor. Used to do an mbr search.
	 * 
	 * @param fileGroup - TabFileGroup
	 * @param fields - fields to read
	 * @param coordSys - coordinate system for the fields
	 * @param mbr - search rectangle
	 * @param qp -  optional QueryParams
	 * 
	 * @throws Exception - on IO error.
	 */
	public SearchFeatureSet(TabFileGroup fileGroup, String[] fields, CoordSys coordSys,
			DoubleRect mbr, QueryParams qp) throws Exception {
		// qp must not be null here, because its search type is read below.
		this(fileGroup, fields, coordSys, qp);
		this.searchRect = new DoubleRect(mbr);
		DoubleRect mapFileRect = new DoubleRect();
		// The filter is kept in the map file's integer coordinates so it can be compared directly
		// with stored bounds.
		CoordTransform transform = new CoordTransform(coordSys, mapFile.getCoordSys());
		transform.forward(mbr, mapFileRect);
		this.filterRect = new IntRect(mapFileRect);
		this.searchType = qp.getSearchType();
	}

	/**
	 * SearchFeatureSet Constructor. Used to do a geometry search.
	 * 
	 * @param fileGroup - TabFileGroup
	 * @param fields - fields to read
	 * @param coordSys - coordinate system for the fields
	 * @param searchGeom - search geometry not null 
	 * @param qp -  optional QueryParams
	 * 
	 */
	public SearchFeatureSet(TabFileGroup fileGroup, String[] fields, CoordSys coordSys,
			Geometry searchGeom, QueryParams qp)
			throws Exception {
		this(fileGroup, fields, coordSys, qp);

		// Only regions (type 3) can be used as a search geometry.
		if (searchGeom.getType() != 3)
			throw new Exception("Search geometry is not a region");

		// transform mbr 
		DoubleRect mapFileRect = new DoubleRect();
		CoordTransform transform = new CoordTransform(searchGeom.getCoordSys(),
				mapFile.getCoordSys());
		transform.forward(searchGeom.getBounds(), mapFileRect);
		this.filterRect = new IntRect(mapFileRect);
		this.searchType = qp.getSearchType();

		// create new search geometry
		// in the query coordinate system
		searchGeom.rewind();
		this.searchGeometry = new VectorGeometryImpl((VectorGeometry) searchGeom, coordSys);
	}

	/**
	 * SearchFeatureSet Constructor. Used to do a point search.
	 * 
	 * @param fileGroup - TabFileGroup
	 * @param fields - fields to read
	 * @param coordSys - coordinate system for the fields
	 * @param qp -  optional QueryParams
	 * @param searchPoint - point to search at, not null
	 * @param searchCoordSys - coordinate system for search point
	 * @throws Exception - on IO error.
	 * 
	 */
	public SearchFeatureSet(TabFileGroup fileGroup, String[] fields, CoordSys coordSys,
			QueryParams qp, DoublePoint searchPoint,
			CoordSys searchCoordSys)
			throws Exception {
		this(fileGroup, fields, coordSys, qp);
		this.searchPoint = new DoublePoint(searchPoint);
		// The point becomes a small box in the query coordinates; the box filters the index, and
		// isGeometryAtPoint decides each hit. qp may be null in this constructor.
		searchRect = SearchGeometryUtil.CreateBoxForPoint(searchPoint, coordSys,
				searchCoordSys, 6);
		DoubleRect mapFileRect = new DoubleRect();
		CoordTransform transform = new CoordTransform(coordSys, mapFile.getCoordSys());
		transform.forward(searchRect, mapFileRect);
		this.filterRect = new IntRect(mapFileRect);
		this.searchType = SearchType.SEARCH_AT_POINT;
	}

	private boolean intersectsFilter(IntRect rect, boolean isGeometry) {
		// No filter, as in the sequential constructor, matches everything.
		return (filterRect == null || rect.intersects(filterRect));
	}

	/**
	 * Depth-first walk of the index tree that returns one match per call. Readers keep their
	 * positions, so the next call resumes after the last match. Every call returns the same
	 * DatFeature, refilled each time; at the end the set is disposed and null is returned.
	 */
	public Feature getNextFeature() throws Exception {
		if (firstCall) {
			firstCall = false;
			// The whole-file bounds are checked once; a file outside the filter yields nothing.
			if (!intersectsFilter(mapFile.header.bounds, false) || blocks == null) {
				this.dispose();
				return null;
			}
		}

		while (blockPosition >= 0 && blockPosition < mapFile.header.levelCount) {
			FeatureReader blockReader = blocks[blockPosition];
			boolean ready = false;
			switch (blockReader.getBlockType()) {
				// index block: descend into the first matching child
				case 1: {
					// Entries end at the block's record count times entry size after its header.
					int p = blockReader.getBlockEnd();
					while (blockReader.getPosition() < p) {
						indexEntry.read(blockReader);
						if (intersectsFilter(indexEntry.getBounds(), false)) {
							// Descends to the child; when the child is exhausted the walk returns
							// here and carries on with the next entry.
							blocks[++blockPosition].seek(indexEntry.getOffset());
							ready = true;
							break;
						}
					}
					break;
				}

				// geometry block
				case 2: {
					int p = blockReader.getBlockEnd();
					while (blockReader.getPosition() < p) {
						TabGeometry tabGeom = geometryReader.readGeometry(blockReader);
						// Null means an unsupported type whose record was skipped; flagged
						// geometries are also passed over.
						if (tabGeom == null || tabGeom.isFlagged())
							continue;
						if (intersectsFilter(tabGeom.getIntBounds(), true)) {

							boolean found = false;

							// An mbr search accepts on bounding-box overlap alone.
							if (searchType == SearchType.mbr) {
								found = true;
							} else if (searchPoint != null) {
								found = GeoUtilities.isGeometryAtPoint(tabGeom, searchPoint, searchRect);
							} else if (searchGeometry != null) {
								found = GeoUtilities.isGeometryInFeature(tabGeom, searchGeometry, searchType.getValue());
							} else {
								found = GeoUtilities.isGeometryInRect(tabGeom, searchRect, searchType.getValue());
							}

							if (found) {
								datSet.setRecordIndex(tabGeom.getRecordId());
								if (readGeometry) {
									tabGeom.setLabelEnabled(readLabelPoint);
									datSet.setGeometry(tabGeom);
								} else {
									datSet.setGeometry(null);
								}

								if (readRendition) {
									datSet.setRendition(tabGeom.getRendition());
								} else {
									datSet.setRendition(null);
								}

								if (readLabelRendition) {
									datSet.setLabelRendition(datSet.computeLabelRendition());
								} else {
									datSet.setLabelRendition(null);
								}

								return datSet;
							}
						}

					}
					break;
				}

				default: {
					throw new MapFileException("Invalid block type: "
							+ blockReader.getBlockType());
				}
			}
			// This level is exhausted, so the walk goes back to the parent.
			if (!ready)
				blockPosition--;
		}
		this.dispose();
		return null;
	}
}
