/*
 * Builds a raster table description for a grid .TAB file and pulls its raster rendition from that
 * file.
 */
package com.zalberio.dp.nwgrid;

import com.zalberio.dataprovider.tab.TabFileReader;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.MXJLog;

public class NWGridTableDescHelper extends RasterTableDescHelper {

    public NWGridTableDescHelper( String tabFile ) {
        super( tabFile, tabFile, null, null );
        
    //read the raster rendition
    TabFileReader tr = null;
    // If the TAB file can't be read, the error is only logged and the rendition stays as the
    // superclass set it.
    try
    {
        tr = new TabFileReader( tabFile );
        setRasterRendition( tr.getRasterRendition() );
    }
    catch ( Exception e )
    {
        if ( MXJLog.getLog().isErrorEnabled() )
        {
            MXJLog.getLog().error( "Error encountered while reading TAB File ", e );
        }
    }               
   }
}
