package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.CoordSys;

/**
 * The text form of a CoordSys as XML documents carry it: its MapBasic CoordSys clause.
 */
public final class CoordSysXMLCreator
{
    private CoordSysXMLCreator()
    {
    }

    public static String getMapInfoString(CoordSys coordSys)
    {
        return coordSys.toMapBasicString();
    }

    /**
     * The CoordSys of a string from getMapInfoString (or computeMapInfoString).
     */
    public static CoordSys createFromMapInfoString(String s) throws Exception
    {
        return CoordSys.createFromMapBasic(s);
    }
}
