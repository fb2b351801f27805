/*
 * Reads one data extension segment: a subheader, then a data field, each sized by a constructor
 * argument and read in that order from the same stream.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfDataExt extends NitfItem
{
    public NitfDataExt(long LDSH, long lengthLD)
    {
        header = new NitfDataExtSubheader(LDSH);
        dataField = new NitfRegisteredExt(lengthLD);
    }

    public void read(ImageInputStream iis, Properties p) throws IOException, NitfFormatException
    {
        header.read(iis);
        dataField.read(iis);
    }
}
