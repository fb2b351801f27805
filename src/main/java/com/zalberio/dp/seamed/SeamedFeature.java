package com.zalberio.dp.seamed;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

/**
 * A reusable view over one sub-table feature. When includeTableName is set, it adds the sub-table
 * name as the attribute at tableNameIndex and as the last key part.
 */
class SeamedFeature
    implements com.zalberio.dp.Feature {

    private Feature delegate;
    private Rendition rendition;
    int tableNameIndex = -1;
    private String tableName = null;
    private boolean includeTableName = false;

    public SeamedFeature() {
        
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        PrimaryKey pk = null;
        if (this.includeTableName)
        {
            // The table name is appended so the key can be routed back to its sub-table by a
            // primary key query.
            pk = delegate.getPrimaryKey();
            int nc = pk.getAttributeCount();
            Attribute[] atts = new Attribute[nc+1];
            for (int i=0;i<nc;i++)
                atts[i] = new Attribute(pk.getAttribute(i));
            atts[nc] = new Attribute(this.tableName);
            return new PrimaryKey(atts);
        }
        else
            return pk;
    }

    public Geometry getGeometry() throws Exception {
        return delegate.getGeometry();
    }

    public int getAttributeCount() {
        int nc = 0;
        if (this.includeTableName)
            nc = 1;
        return delegate.getAttributeCount() + nc;
    }

    public Attribute getAttribute(int idx) throws Exception {
        // tableNameIndex is the place of table_name among the set's columns; the delegate's
        // attributes after it come one index later. Example: with table_name at 1, index 2
        // returns the delegate's attribute 1.
        if (this.tableNameIndex == idx)
            return new Attribute(this.tableName);
        else
            return delegate.getAttribute(this.tableNameIndex >= 0 && idx > this.tableNameIndex ? idx - 1 : idx);
    }

    public Rendition getRendition() {
        return this.rendition;
    }

    public Rendition getLabelRendition() throws Exception {
        return delegate.getLabelRendition();
    }

    public MIRaster getRaster() throws Exception {
        return delegate.getRaster();
    }
    
    protected void setFeature(Feature f, Rendition r, String sTableName, boolean pIncludeTableName) throws Exception 
    {
        this.includeTableName = pIncludeTableName;
        this.tableName = new String(sTableName);    
        this.setDelegate(f,r);
    }
    
    protected void setDelegate(Feature f, Rendition r) throws Exception {
        this.delegate = f;
        // The feature's own rendition is kept and the set's rendition is merged into it. The set's
        // rendition is used alone only when the feature has none.
        this.rendition = f.getRendition();
        if (this.rendition == null)
            this.rendition = r;
        else
            this.rendition.merge(r,false);
    }
}
