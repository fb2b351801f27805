/*
 * Holds what a DataProvider query returns with each feature and how a spatial query matches: six
 * flags for geometry, rendition, key, label point, label rendition and raster, plus a SearchType.
 * A default instance asks for everything and matches by bounding rectangle.
 */
package com.zalberio.dp;

/**
 * What a query returns with each feature, and how a spatial query matches.
 */
public class QueryParams {

    /** Everything returned, bounding-rectangle matching. */
    public static final QueryParams ALL_PARAMS = new QueryParams();

    /**
     * Every flag starts true and the search type starts as mbr, which is why the no-argument
     * constructor has no body.
     */
    private boolean m_geometry = true;
    private boolean m_rendition = true;
    private boolean m_primaryKey = true;
    private boolean m_labelPoint = true;
    private boolean m_labelRendition = true;
    private boolean m_raster = true;
    private SearchType m_searchType = SearchType.mbr;

    /**
     * Everything returned, bounding-rectangle matching.
     */
    public QueryParams() {
    }

    /**
     * Passes each of other's fields to the full constructor, so calling setGeometry on the copy
     * leaves other as it was.
     */
    public QueryParams(QueryParams other) {
        this(other.m_geometry, other.m_rendition, other.m_primaryKey, other.m_labelPoint,
                other.m_labelRendition, other.m_raster, other.m_searchType);
    }

    public QueryParams(boolean geometry, boolean rendition, boolean primaryKey, boolean labelPoint,
            boolean labelRendition, boolean raster, SearchType searchType) {
        m_geometry = geometry;
        m_rendition = rendition;
        m_primaryKey = primaryKey;
        m_labelPoint = labelPoint;
        m_labelRendition = labelRendition;
        m_raster = raster;
        m_searchType = searchType;
    }

    public boolean getGeometry() {
        return m_geometry;
    }

    public void setGeometry(boolean geometry) {
        m_geometry = geometry;
    }

    public boolean getRendition() {
        return m_rendition;
    }

    /**
     * DatTableInfo adds the MapInfo_ID key column to a query's columns when this is true.
     */
    public boolean getPrimaryKey() {
        return m_primaryKey;
    }

    public boolean getLabelPoint() {
        return m_labelPoint;
    }

    public boolean getLabelRendition() {
        return m_labelRendition;
    }

    public SearchType getSearchType() {
        return m_searchType;
    }
}
