package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.QueryParams;
import com.zalberio.dataprovider.tab.OffsetTable;
import com.zalberio.dataprovider.tab.TabFileGroup;

/**
 * Walks a caller-supplied list of record ids in order and returns only ids that are in range and
 * not deleted. An id that appears twice in the list is returned twice.
 */
public class TabFeatureIterator extends BaseFeatureSet {

    protected OffsetTable idReader;
    protected FeatureReader mapReader;
    protected int[] recordIds;
    protected int position = 0;

    public TabFeatureIterator(TabFileGroup tabFileGroup, String[] fields, CoordSys coordSys, QueryParams queryParams, int[] recordIds)
            throws Exception {
        super(tabFileGroup, fields, coordSys, queryParams);
        idReader = fileGroup.getIDReader();
        this.recordIds = recordIds;
        // The map readers are built only when geometry or rendition is requested. Otherwise
        // mapReader stays null, and getNextFeature never touches it in that case.
        if (readGeometry || readRendition) {
            mapReader = new FeatureReader(mapFile);
            geometryReader = new GeometryReader(mapFile, coordSys);
        }
    }

    /**
     * Gets the next feature from this feature set. Returns null when no more
     * features are to be read.
     * <p>Returns the same <code>Feature</code> instance every time.
     *
     * @return feature instance or null
     * @throws Exception if reading fails
     */
    public Feature getNextFeature() throws Exception {
        if (position < recordIds.length) {
            int recordId = 0;
            int currOffset = 0;
            int numRecords = datReader.getRecordCount();
            // Skips ids below 1, ids above the record count, and deleted records. If the list runs
            // out while skipping, the set is disposed and null is returned.
            do {
                if (position < recordIds.length) {
                    recordId = recordIds[position++];
                } else {
                    this.dispose();
                    return null;
                }
            } while ((recordId < 1) || (recordId > numRecords) || datReader.isDeleted(recordId));
            // The record index is set before any geometry read, so attributes are available even
            // when the geometry is cleared below.
            datSet.setRecordIndex(recordId);
            if ((readGeometry) || (readRendition)) {
                currOffset = idReader.getOffset(recordId);
                // An offset of zero or less means the record has no map object. The feature is
                // still returned, with geometry and renditions cleared.
                if (currOffset <= 0) {
                    datSet.setGeometry(null);
                    datSet.setRendition(null);
                    datSet.setLabelRendition(null);
                    return datSet;
                }
                mapReader.seek(currOffset);
                // The geometry is read even when only the rendition is wanted, because the
                // rendition comes from the geometry record.
                TabGeometry geom = geometryReader.readGeometry(mapReader);
                if (readGeometry && geom != null) {
                    geom.setLabelEnabled(readLabelPoint);
                    datSet.setGeometry(geom);
                } else {
                    datSet.setGeometry(null);
                }
                datSet.setRendition(readRendition && geom != null ? geom.getRendition() : null);
                datSet.setLabelRendition(
                        readLabelRendition ? datSet.computeLabelRendition() : null);
            } else {
                datSet.setGeometry(null);
                datSet.setRendition(null);
                datSet.setLabelRendition(null);
            }
            return datSet;
        }
        this.dispose();
        return null;
    }
}
