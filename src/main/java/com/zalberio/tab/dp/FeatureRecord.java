package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.RecordCursor;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.ArcGeometry;
import com.zalberio.tab.geom.EllipseGeometry;
import com.zalberio.tab.geom.LineFeature;
import com.zalberio.tab.geom.PointFeature;
import com.zalberio.tab.geom.PolylineGeometry;
import com.zalberio.tab.geom.RectFeature;
import com.zalberio.tab.geom.EllipseFeature;
import com.zalberio.tab.geom.Geometry2;
import com.zalberio.tab.TabLogger;

/**
 * An implementation of the Feature interface that uses a RecordCursor.
 * 
 */
public class FeatureRecord implements Feature {

    // local copy of the file reader
    private RecordCursor reader = null;

    // list of attribute names
    private String[] attributeNames = null;

    // coordinate transform
    private CoordTransform transform = null;

    // geometry loaded from the file reader
    private Geometry geometry = null;

    // coord sys of the record
    private CoordSys coordSys = null;

    // name of the attribute column to use as the feature label
    private String labelColumn = null;

    // type of rendition specified by the label column
    private RenditionType renditionType = null;

    // query parameters
    private QueryParams queryParams = null;

    /**
     * Constructor.
     * 
     * @param attributeNames
     *            array of attribute names in the order they are to be returned
     * @param transform
     *            the transform to use with this feature
     * @param coordSys
     *            the coordinate system of this feature
     * @param labelColumn
     *            the name of the column to use as the label, may be null
     * @param renditionType
     *            the type of rendition specified by the label column
     * @param queryParams
     *            flags indicating which parts of this feature to retrieve
     */
    public FeatureRecord(String[] attributeNames, CoordTransform transform, CoordSys coordSys,
            String labelColumn, RenditionType renditionType, QueryParams queryParams) {
        this.attributeNames = attributeNames;
        this.transform = transform;
        this.coordSys = coordSys;
        this.labelColumn = labelColumn;
        this.renditionType = renditionType;
        // A null queryParams is replaced by a default instance, so later methods never null-check
        // it.
        this.queryParams = (queryParams != null) ? queryParams : new QueryParams();
    }

    /**
     * Set the reader for this feature.
     * 
     * @param reader
     *            the reader to use for this feature
     */
    protected void setReader(RecordCursor reader) {
        this.reader = reader;
        // The cached geometry belongs to the previous reader's record. Clearing it makes
        // loadGeometry convert again.
        this.geometry = null;
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        // The row id is the key when query params ask for one or when "MapInfo_ID" is among the
        // requested attributes. Otherwise the result is null.
        if (this.queryParams.getPrimaryKey()) {
            return new PrimaryKey(new Attribute(reader.getRowId()));
        } else {
            if (attributeNames != null) {
                for (int i = 0; i < attributeNames.length; i++) {
                    if ("MapInfo_ID".equals(attributeNames[i])) {
                        return new PrimaryKey(new Attribute(reader.getRowId()));
                    }
                }
            }
        }
        return null;
    }

    public Geometry getGeometry() throws Exception {
        return loadGeometry(this.queryParams.getGeometry());
    }

    /**
     * Utility method for loading the geometry from the reader.
     * 
     * @param redrawMode
     *            if <code>true</code> geometry is loaded
     * @return the geometry
     * @exception Exception
     *                if an exception occurs
     */
    Geometry loadGeometry(boolean redrawMode) throws Exception {
        // Converts at most once per setReader. When redrawMode is false, the cached value,
        // possibly null, is returned unchanged.
        if (redrawMode && this.geometry == null) {
            // load the geometry
            Geometry2 record = this.reader.getGeometry();
            // A null geometry leaves the cache null, so the next call asks the reader again.
            if (record != null) {
                // Each type code is paired with the class it is cast to. A record of another class
                // under that code throws ClassCastException.
                switch (record.getType()) {
                case 5:
                    this.geometry = GeometryConverter.getVectorGeometry((ArcGeometry) record,
                            this.transform, this.coordSys);
                    break;
                case 6:
                    this.geometry = GeometryConverter.getVectorGeometry((EllipseGeometry) record,
                            this.transform, this.coordSys);
                    break;
                case 4:
                    this.geometry = GeometryConverter.getVectorGeometry((LineFeature) record,
                            this.transform, this.coordSys);
                    break;
                case 1:
                    this.geometry = GeometryConverter.getPointGeometry((PointFeature) record,
                            this.transform, this.coordSys);
                    break;
                // Codes 2 and 3 both convert through PolylineGeometry.
                case 2:
                case 3:
                    this.geometry = GeometryConverter.getVectorGeometry(
                            (PolylineGeometry) record, this.transform, this.coordSys);
                    break;
                case 8:
                    this.geometry = GeometryConverter.getVectorGeometry((RectFeature) record,
                            this.transform, this.coordSys);
                    break;
                case 9:
                    this.geometry = GeometryConverter.getVectorGeometry((EllipseFeature) record,
                            this.transform, this.coordSys);
                    break;
                // These codes are logged and skipped, leaving the cache null. Each later call
                // therefore reloads the geometry and logs again.
                case 0:
                case 10:
                    AbstractGeometry geom = (AbstractGeometry) record;
                    TabLogger.getLog().error(
                            "Skipping unsupported geometry encountered: " + "(type "
                                    + geom.getType() + ", row id " + geom.getRowId() + ")");
                    break;
                // Any code not listed aborts the whole load.
                default:
                    throw new TABException("Unsupported geometry type encountered.");
                }
            }
        }

        return this.geometry;
    }

    public int getAttributeCount() {
        // Null attribute names mean no attributes rather than an error.
        return this.attributeNames != null ? this.attributeNames.length : 0;
    }

    public Attribute getAttribute(int index) throws Exception {
        // "MapInfo_ID" is built from the row id, not read as a column. Null names or an
        // out-of-range index throw.
        if ("MapInfo_ID".equals(this.attributeNames[index])) {
            return new Attribute(reader.getRowId());
        }
        return this.reader.getColumnValue(this.attributeNames[index]);
    }

    public Rendition getRendition() throws Exception {
        // Uses the styles of the reader's raw geometry, whether or not it was converted. Without a
        // geometry the default rendition is used.
        if (this.reader.getGeometry() != null) {
            return new TABRendition(this.reader.getGeometry().getStyles());
        } else {
            return TABRendition.getDefaultRendition();
        }
    }

    public Rendition getLabelRendition() throws Exception {
        Rendition rendition = null;

        if (this.labelColumn != null) {
            // renditionType is read only when a label column is set, so it must be non-null in
            // that case.
            switch (this.renditionType.intValue()) {
            case 1: {
                // build the rendition object
                rendition = RenditionFactory.createFromMapBasic(this.reader.getColumnValue(
                        this.labelColumn).getString());
                break;
            }
            default: {
                // Other rendition types, and a missing label column, give an empty RenditionImpl.
                rendition = new RenditionImpl();
            }
            }
        } else {
            rendition = new RenditionImpl();
        }

        return rendition;
    }

    public MIRaster getRaster() throws Exception {
        // This feature never carries a raster.
        return null;
    }

}
