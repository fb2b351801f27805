package com.zalberio.coordsys;

import com.zalberio.util.FileUtilities;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates coordinate systems by code. "EPSG:n" is looked up in micsys.txt, the projection file
 * shipped with the library, whose lines name their EPSG code as "\pn" in the quoted name.
 */
public final class CoordSysFactory
{
    private CoordSysFactory()
    {
    }

    public static CoordSys createCoordSys(String code) throws IOException
    {
        if (!code.regionMatches(true, 0, "EPSG:", 0, 5))
            throw new IllegalArgumentException("Unsupported coordinate system code " + code);
        String tag = "\\p" + Integer.parseInt(code.substring(5).trim()) + "\"";
        InputStream in = FileUtilities.getFileAsStream("micsys.txt");
        if (in == null)
            throw new IOException("micsys.txt not found");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                if (line.indexOf(tag) >= 0)
                    return CoordSys.createFromPRJ(line);
        }
        finally {
            reader.close();
        }
        throw new IOException("Coordinate system " + code + " not found in micsys.txt");
    }
}
