/*
 * Parses a whole NITF file from one stream. The file header is read first, and its per-segment
 * descriptor arrays supply the subheader and data lengths used to build and read each image,
 * symbol, label, text, data extension and reserved extension segment. Segments are read back to
 * back in that fixed group order, so each read must consume exactly its own bytes for the next one
 * to start in the right place. A group with a zero count keeps a null array, and toString allows
 * for that.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfFile extends NitfItem
{


   protected NitfHeader header;

   protected NitfImage[] images;
   protected NitfSymbol[] symbols;
   protected NitfLabel[] labels;
   protected NitfText[] textFiles;
   protected NitfDataExt[] dataExtensions;
   protected NitfReservedExt[] reservedExtensions;


    public void read(ImageInputStream iis, Properties p) throws IOException, NitfFormatException
    {
        header = new NitfHeader();
        header.read(iis);
        // The count getter only decides whether the group is read; the number of segments actually
        // read is the length of the descriptor array.
        if (header.getNUMI() > 0)
        {
            images = new NitfImage[header.IDESC.length];
            for (int i=0; i<header.IDESC.length; i++)
            {
                // Each segment is built from the two lengths in its own descriptor and read at
                // once, so segment i of a group starts where segment i-1 ended.
                images[i] = new NitfImage(header.IDESC[i].getLISH(), header.IDESC[i].getLI());
                images[i].read(iis);
            }
        }

        if (header.getNUMS() > 0)
        {
            symbols = new NitfSymbol[header.SDESC.length];
            for (int i=0; i<header.SDESC.length; i++)
            {
                symbols[i] = new NitfSymbol(header.SDESC[i].getLSSH(), header.SDESC[i].getLS());
                symbols[i].read(iis);
            }
        }

        if (header.getNUML() > 0)
        {
            labels = new NitfLabel[header.LDESC.length];
            for (int i=0; i<header.LDESC.length; i++)
            {
                labels[i] = new NitfLabel(header.LDESC[i].getLLSH(), header.LDESC[i].getLL());
                labels[i].read(iis);
            }
        }

        if (header.getNUMT() > 0)
        {
            textFiles = new NitfText[header.TDESC.length];
            for (int i=0; i<header.TDESC.length; i++)
            {
                textFiles[i] = new NitfText(header.TDESC[i].getLTSH(), header.TDESC[i].getLT());
                textFiles[i].read(iis);
            }
        }

        // Data extensions follow the text segments; each NitfDataExt reads a subheader and then a
        // data field of the descriptor's data length.
        if (header.getNUMDES() > 0)
        {
            dataExtensions = new NitfDataExt[header.DESDESC.length];
            for (int i=0; i<header.DESDESC.length; i++)
            {
                dataExtensions[i] = new NitfDataExt(header.DESDESC[i].getLDSH(), header.DESDESC[i].getLD());
                dataExtensions[i].read(iis);
            }
        }

        if (header.getNUMRES() > 0)
        {
            reservedExtensions = new NitfReservedExt[header.RESDESC.length];
            for (int i=0; i<header.RESDESC.length; i++)
            {
                reservedExtensions[i] = new NitfReservedExt(header.RESDESC[i].getLRSH(), header.RESDESC[i].getLR());
                reservedExtensions[i].read(iis);
            }
        }

    }

    public String toString()
    {
        // The header is appended first, then each group in read order, skipping null groups and
        // null slots.
        StringBuffer sb = new StringBuffer();
        sb.append(header);
        if(images != null)
        {
            for (int i=0; i<images.length; i++)
            {
                if (images[i] != null)
                    sb.append(images[i]);
            }
        }
        if (symbols != null)
        {
            for (int i=0; i<symbols.length; i++)
            {
                if (symbols[i] != null)
                    sb.append(symbols[i]);
            }
        }
        if (labels != null)
        {
            for (int i=0; i<labels.length; i++)
            {
                if (labels[i] != null)
                    sb.append(labels[i]);
            }
        }
        if (textFiles != null)
        {
            for (int i=0; i<textFiles.length; i++)
            {
                if (textFiles[i] != null)
                    sb.append(textFiles[i]);
            }
        }
        if (dataExtensions != null)
        {
            for (int i=0; i<dataExtensions.length; i++)
            {
                if (dataExtensions[i] != null)
                    sb.append(dataExtensions[i]);
            }
        }
        if (reservedExtensions != null)
        {
            for (int i=0; i<reservedExtensions.length; i++)
            {
                if (reservedExtensions[i] != null)
                    sb.append(reservedExtensions[i]);
            }
        }
        return sb.toString();
    }
}
