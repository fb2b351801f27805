/*
 * Sets up the table name and the fixed longitude/latitude WGS84 coordinate system for an NITF
 * table.
 */
package com.zalberio.dp.nitf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

public class NitfTableDescHelper extends TableDescHelperImpl implements Serializable
{

    public NitfTableDescHelper(String tabFileName)
    {
        setTableName(tabFileName);
        setCoordSys(CoordSys.longLatWGS84);
    }
}
