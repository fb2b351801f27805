/*
 * Parses a data extension subheader from an image input stream one field at a time and keeps each
 * field as the raw fixed-width string it read. Three fields exist only when earlier fields meet
 * certain conditions, so read must consume the fields in stream order. The 4-character DESSHL
 * value decides whether a nested NitfRegisteredExt of that many bytes follows. skip and length
 * ignore the parsed fields and use the LDSH given at construction, so a caller can step past the
 * subheader without parsing it.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfDataExtSubheader extends NitfObjectImpl
{

    // Content
    public String	DE; // 2a char (DE)
    public String	DESTAG; // 25a char
    public String	DESVER; // 2n char
    public String	DESCLAS; // 1a char
    public String	DESCODE; // 40a char
    public String	DESCTLH; // 40a char
    public String	DESREL; // 40a char
    public String	DESCAUT; // 20a char
    public String	DESCTLN; // 20a char
    public String	DESDWNG; // 6a char
    public String	DESDEVT; // 0/40a char (only if DESDWNG == '999998')
    public String	DESOFLW; // 0/6a char
    public String	DESITEM; // 0/3n char
    public String	DESSHL; // 4n char
    public NitfObject   DESSHF;

    /**
     * Integer.parseInt throws NumberFormatException on padding or non-digits, so "0012" gives 12
     * but " 12" throws; read calls this as soon as DESSHL is filled.
     */
    public int getDESSHL()
    {
        return Integer.parseInt(DESSHL);
    }


    protected long LDSH;

    public NitfDataExtSubheader(long LDSH)
    {
        super();
        this.LDSH = LDSH;
    }

    /**
     * Advances by the LDSH given at construction without parsing anything, so the stream must sit
     * at the start of the subheader.
     */
    public void skip(ImageInputStream iis) throws IOException, NitfFormatException
    {
        iis.skipBytes(LDSH);
    }

    public long length()
    {
        return LDSH;
    }

    public void read(ImageInputStream iis, Properties p) throws IOException, NitfFormatException
    {

        // Every width is fixed, so changing the order or a width shifts all later fields; the
        // unconditional fields up to DESSHL total 2+25+2+1+40+40+40+20+20+6+4 = 200 bytes.
        DE	= IOUtil.readFixedLengthString(iis, 2);
        if(!DE.equals("DE"))
            throw new NitfFormatException("DE Header not found");
        DESTAG	= IOUtil.readFixedLengthString(iis, 25);
        DESVER	= IOUtil.readFixedLengthString(iis, 2);
        DESCLAS	= IOUtil.readFixedLengthString(iis, 1);
        DESCODE	= IOUtil.readFixedLengthString(iis, 40);
        DESCTLH	= IOUtil.readFixedLengthString(iis, 40);
        DESREL	= IOUtil.readFixedLengthString(iis, 40);
        DESCAUT	= IOUtil.readFixedLengthString(iis, 20);
        DESCTLN	= IOUtil.readFixedLengthString(iis, 20);
        DESDWNG	= IOUtil.readFixedLengthString(iis, 6);
        // DESDEVT is read only when DESDWNG begins with 999998; otherwise it stays null.
        if (DESDWNG.startsWith("999998"))
            DESDEVT	= IOUtil.readFixedLengthString(iis, 40);
        // The 6-byte and 3-byte overflow fields exist only for these three DESTAG prefixes; with
        // both optional parts present the fixed part grows from 200 to 200 + 40 + 9 = 249 bytes.
        if (DESTAG.startsWith("Registered Extensions") ||
            DESTAG.startsWith("Controlled Extensions") ||
            DESTAG.startsWith("TRE_OVERFLOW"))
        {
            DESOFLW	= IOUtil.readFixedLengthString(iis, 6);
            DESITEM	= IOUtil.readFixedLengthString(iis, 3);
        }
        DESSHL	= IOUtil.readFixedLengthString(iis, 4);
        int shl = getDESSHL();
        // A length of "0000" leaves DESSHF null and no further bytes are consumed.
        if (shl > 0)
        {
            DESSHF = new NitfRegisteredExt(shl);
            DESSHF.read(iis);
        }
    }

    /**
     * Fields that were never read, such as absent optional ones, print as "null" because
     * StringBuffer.append writes null references that way.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("File Part Type: ").append(DE).append("\n");
        sb.append("Unique DES type identifier: ").append(DESTAG).append("\n");
        sb.append("Version of the data field definition: ").append(DESVER).append("\n");
        sb.append("Data Extension Security Classification: ").append(DESCLAS).append("\n");
        sb.append("Data Extension Codewords: ").append(DESCODE).append("\n");
        sb.append("Data Extension Control and Handling: ").append(DESCTLH).append("\n");
        sb.append("Data Extension Releasing Instructions: ").append(DESREL).append("\n");
        sb.append("Data Extension Classification Authority: ").append(DESCAUT).append("\n");
        sb.append("Data Extension Security Control Number: ").append(DESCTLN).append("\n");
        sb.append("Data Extension Security Downgrade: ").append(DESDWNG).append("\n");
        sb.append("Data Extension Downgrading Event: ").append(DESDEVT).append("\n");
        sb.append("Overflowed header type: ").append(DESOFLW).append("\n");
        sb.append("Data item overflowed: ").append(DESITEM).append("\n");
        sb.append("Length of user-defined subheader fields: ").append(DESSHL).append("\n");
        sb.append("User-defined subheader fields: ").append(DESSHF).append("\n");
        return sb.toString();
    }


}
