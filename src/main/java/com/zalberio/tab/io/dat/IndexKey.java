/*
 * Represents one index entry: a fixed-length byte key followed by a four-byte record number, read
 * and written in that order through MIByteBuffer. A key is read from a buffer, wrapped around
 * given bytes, or encoded from an Attribute according to its column type. Numbers, dates and
 * logical values become big-endian byte strings whose unsigned byte order follows value order.
 * Text is trimmed, folded to plain capitals, and padded or cut to the column width. Equality
 * includes the record number, so entries with the same value for different records stay distinct.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.TabCharSet;
import com.zalberio.util.MathUtil;
import com.zalberio.util.io.MIByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Key in a .IND file
 */
public class IndexKey{

    /**
     * Read a key from a buffer.
     * @param buffer Data stored as bytes
     * @param length Length of bytes
     */
    IndexKey(MIByteBuffer buffer, int length, TabCharSet encoding){
        // The array is sized before reading because readFrom fills exactly as many bytes as the
        // array holds; the buffer ends up just past the record number.
        keyBytes= new byte[length];
        this.encoding = encoding;
        readFrom(buffer);
    }

    /**
     * Bytes stay zeroed and the record number stays 0 until readFrom is called; the index search
     * reuses one such key and refills it for every entry it scans.
     */
    IndexKey(int length, TabCharSet encoding){
        this.keyBytes = new byte[length];
        this.encoding = encoding;
    }

    /**
     * The given array is kept itself rather than copied, so later changes to it show in this key.
     */
    IndexKey(byte[] bytes, int recordNum, TabCharSet encoding){
        this.keyBytes = bytes;
        this.recordNum = recordNum;
        this.encoding = encoding;
    }

    public IndexKey(Attribute attr, int recordNum, ColumnDescriptor cd, TabCharSet encoding){
        // The type-based constructor encodes the bytes and leaves the record number at 0, so it is
        // set afterwards.
        this(attr,cd, encoding);
        this.recordNum = recordNum;
    }

    /**
     * Create an IndexKey for the row specified
     * @param attr an Attribute for a column in that row
     * @param cd the ColumnDescriptor corresponding to {@code attr}
     * @param encoding the character set of the key
     */
    IndexKey(Attribute attr, ColumnDescriptor cd, TabCharSet encoding){
        this.encoding = encoding;
        // Only the column type picks the encoding; a type without a case throws
        // TABRuntimeException.
        int type = cd.getType();
        switch(type)
        {
            case ColumnDescriptor.TYPE_CHAR:
                String srcStr;
                // A null attribute is indexed like an empty string, so every byte of its key stays
                // zero.
                if(attr != null)
                    srcStr = attr.getString().trim();
                else
                    srcStr = "";
                // Folding happens before encoding, so letters differing only by case or by a
                // listed accent give the same key bytes.
                String upperString = toUpperAscii(srcStr);
                byte stringBytes[];
                try
                {
                    // If the charset name is not supported, the platform default encoding is used
                    // instead.
                    stringBytes = upperString.getBytes(this.encoding.getJavaNIOEncoding());
                }
                catch(UnsupportedEncodingException e)
                {
                    stringBytes = upperString.getBytes();
                }
                // Width is the column's first precision value capped at 0x80 bytes; the new array
                // starts zeroed, so shorter text is zero-padded and longer text is cut. With width
                // 10 and " ab " in a one-byte-per-letter charset, the key is the bytes of AB
                // followed by eight zeros.
                int keyLength = Math.min(cd.getPrecision()[0], 0x80);
                keyBytes = new byte[keyLength];
                System.arraycopy(stringBytes, 0, keyBytes, 0, Math.min(stringBytes.length, keyBytes.length));
                break;

            case ColumnDescriptor.TYPE_INT:
                long intBits;
                if(attr == null)
                    intBits = 0L;
                else
                    intBits = attr.getInt() ^ 0x80000000;
                // The int XOR result is sign-extended to long, but only the low four bytes are
                // kept. For example, 5 becomes 0x80000005, written 80 00 00 05, while -1 becomes
                // 0x7FFFFFFF, written 7F FF FF FF, so negatives sort below positives byte by byte.
                encodeLong(intBits, 4);
                break;

            case ColumnDescriptor.TYPE_SMALLINT:
                long shortBits;
                if(attr == null)
                    shortBits = 0L;
                else
                    shortBits = attr.getShort() ^ 0x8000;
                // The short is promoted to int before the XOR and only two bytes are kept: 3 gives
                // 80 03 and -1 gives 7F FF.
                encodeLong(shortBits, 2);
                break;

            case ColumnDescriptor.TYPE_DECIMAL:
            case ColumnDescriptor.TYPE_FLOAT:
                double d = 0.0D;
                if(attr == null)
                {
                    d = 0.0D;
                } else
                {
                    d = attr.getDouble();
                }
                if(type == ColumnDescriptor.TYPE_DECIMAL)
                {
                    int decimals = cd.getPrecision()[1];
                    // Decimals are first passed to MathUtil.round with a step of ten to the minus
                    // scale, for example 0.01 for two decimals.
                    d = MathUtil.round(d, Math.pow(10D, -decimals));
                }
                long doubleBits = Double.doubleToLongBits(d);
                // Non-negative doubles get their sign bit set and negative ones have every bit
                // inverted, so unsigned bytes follow numeric order. For example, 1.0 (0x3FF0...)
                // becomes BF F0 00..., -1.0 (0xBFF0...) becomes 40 0F FF..., and 0.0 becomes 80
                // 00....
                if((doubleBits & 0x8000000000000000L) == 0L)
                {
                    doubleBits ^= 0x8000000000000000L;
                } else
                {
                    doubleBits = ~doubleBits;
                }
                encodeLong(doubleBits, 8);
                break;

            case ColumnDescriptor.TYPE_DATE:
                keyBytes = new byte[4];
                // Null and the DATE_NULL_VALUE sentinel both encode as four zero bytes.
                if(attr == null || Attribute.DATE_NULL_VALUE.equals(attr.getDate()))
                {
                    Arrays.fill(keyBytes, (byte)0);
                } else
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(0L);
                    calendar.setTime(attr.getDate());
                    // The year takes two bytes, high byte first, then month and day take one byte
                    // each. Calendar months start at 0, so the first month is stored as 1. Fields
                    // come from a default Calendar, so they follow the JVM's default time zone.
                    int year = calendar.get(Calendar.YEAR);
                    keyBytes[0] = (byte)(year >> 8);
                    keyBytes[1] = (byte)year;
                    keyBytes[2] = (byte)(calendar.get(Calendar.MONTH) + 1);
                    keyBytes[3] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
                }
                break;

            case ColumnDescriptor.TYPE_LOGICAL:
                keyBytes = new byte[2];
                // The first byte is always 0x80; the second is 1 for true and 0 for false or null.
                keyBytes[0] = -128; 
                keyBytes[1] = (byte)(attr != null && attr.getBoolean() ? 1 : 0);
                break;

            default:
                throw new TABRuntimeException("Unsupported index column type");
        }
    }

    /**
     * Get a string representation of the keys.
     * @return A string representation of the keys.
     */
    public String toString(){
        // Each byte reaches Integer.toHexString sign-extended to int, so 0x80 prints as ffffff80
        // while 0x05 prints as 5.
        StringBuffer retVal = new StringBuffer("[INDKey: bytes=");
        for(int i=0; i<this.keyBytes.length; i++){
            retVal.append(Integer.toHexString(this.keyBytes[i])+"  ");
        }
        retVal.append(", num="+recordNum);
        retVal.append(", charset="+encoding);
        return retVal.toString();
    }

    /**
     * Writes the low byteCount bytes of value, most significant first; e.g. 0x80000005 with
     * byteCount = 4 gives 80 00 00 05.
     */
    private void encodeLong(long value, int byteCount){
        keyBytes = new byte[byteCount];
        for(int j=0; j<byteCount; j++){
            // The byte cast drops every bit above the kept bytes, which is why sign-extended
            // inputs such as the XORed int still come out right.
            keyBytes[j] = (byte)(value >> 8 * ((byteCount - 1) - j));
        }
    }

   /************************************************************************************************
    * Private datamembers
    ************************************************************************************************/
/*===============================================================================================*/

    private byte[] keyBytes;
    /**
     * Written after the key bytes. In leaf entries the index code uses it as the record's offset,
     * and in inner entries as a child block offset.
     */
    private int recordNum;
    /**
     * Charset used to encode text keys and to decode them in getValue; it also takes part in
     * equals.
     */
    private TabCharSet encoding;

    /************************************************************************************************
     * Setters
     ************************************************************************************************/
    /*===============================================================================================*/
    /**
     * Set keybytes
     * @param bytes the new bytes
     */
    public void setBytes(byte[] bytes){
        // Replaces the array reference without copying; the index code passes a child block's
        // first key bytes here to update the parent entry that points to that block.
        this.keyBytes = bytes;
    }


    /************************************************************************************************
     * Functions
     ************************************************************************************************/
    /*===============================================================================================*/
    /**
     * Put keybytes and the record number in a buffer
     * @param buffer the buffer where the keybytes are going.
     */
    void writeTo(MIByteBuffer buffer){
        // Each entry takes the key length plus four bytes, so the array length must equal the
        // index key length for entries to line up in a block.
        buffer.put(this.keyBytes);
        buffer.putInt(this.recordNum);
    }

    /**
     * Move bytes from a buffer to the key.
     * @param buffer the buffer where the keybytes are coming from.
     */
    void readFrom(MIByteBuffer buffer){
        // Overwrites the existing array in place, reading exactly its length, then the record
        // number.
        buffer.get(this.keyBytes);
        this.recordNum = buffer.getInt();
    }

    /************************************************************************************************
     * Getters
     ************************************************************************************************/
/*===============================================================================================*/

    /**
     * Get the record number of the key
     * @return the record number
     */
    int getRecordNum(){
        return this.recordNum;
    }

    /**
     * Get the key bytes
     * @return the key bytes
     */
    byte[] getKeyBytes(){
        // The internal array is returned, so a caller's changes alter this key.
        return this.keyBytes;
    }

    /**
     * Convert a string to upper ascii.
     * @param s String
     * @return String in upper ascii.
     */
    private static String toUpperAscii(String s)
    {
        // Works on a char copy, so the result always has the input's length, for example 'ß'
        // becomes one S. Chars without a case, such as digits and ASCII capitals, are kept as they
        // are.
        char chars[] = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
            switch(chars[i])
            {
            default:
                break;

            case 192: // '\300'
            case 193: // '\301'
            case 194: // '\302'
            case 195: // '\303'
            case 196: // '\304'
            case 197: // '\305'
            case 198: // '\306'
            case 224: // 'à'
            case 225: // 'á'
            case 226: // 'â'
            case 227: // 'ã'
            case 228: // 'ä'
            case 229: // 'å'
            case 230: // 'æ'
            case 258:
            case 259:
            case 260:
            case 261:
            case 97: // 'a'
                chars[i] = 'A';
                break;

            case 98: // 'b'
                chars[i] = 'B';
                break;

            case 199: // 'Ç'
            case 231: // 'ç'
            case 262:
            case 263:
            case 268:
            case 269:
            case 99: // 'c'
                chars[i] = 'C';
                break;

            case 208: // 'Ð'
            case 240: // 'ð'
            case 270:
            case 271:
            case 272:
            case 273:
            case 100: // 'd'
                chars[i] = 'D';
                break;

            case 200: // 'È'
            case 201: // 'É'
            case 202: // 'Ê'
            case 203: // 'Ë'
            case 232: // 'è'
            case 233: // 'é'
            case 234: // 'ê'
            case 235: // 'ë'
            case 280:
            case 281:
            case 282:
            case 283:
            case 101: // 'e'
                chars[i] = 'E';
                break;

            case 402: // 'ƒ'
            case 64257:
            case 64258:
            case 102: // 'f'
                chars[i] = 'F';
                break;

            case 103: // 'g'
                chars[i] = 'G';
                break;

            case 104: // 'h'
                chars[i] = 'H';
                break;

            case 204: // 'Ì'
            case 205: // 'Í'
            case 206: // 'Î'
            case 207: // 'Ï'
            case 236: // 'ì'
            case 237: // 'í'
            case 238: // 'î'
            case 239: // 'ï'
            case 105: // 'i'
                chars[i] = 'I';
                break;

            case 106: // 'j'
                chars[i] = 'J';
                break;

            case 107: // 'k'
                chars[i] = 'K';
                break;

            case 313:
            case 314:
            case 317:
            case 318:
            case 321:
            case 322:
            case 108: // 'l'
                chars[i] = 'L';
                break;

            case 109: // 'm'
                chars[i] = 'M';
                break;

            case 209: // 'Ñ'
            case 241: // 'ñ'
            case 323:
            case 324:
            case 327:
            case 328:
            case 110: // 'n'
                chars[i] = 'N';
                break;

            case 210: // 'Ò'
            case 211: // 'Ó'
            case 212: // 'Ô'
            case 213: // 'Õ'
            case 214: // 'Ö'
            case 216: // 'Ø'
            case 242: // 'ò'
            case 243: // 'ó'
            case 244: // 'ô'
            case 245: // 'õ'
            case 246: // 'ö'
            case 248: // 'ø'
            case 336:
            case 337:
            case 338:
            case 339:
            case 111: // 'o'
                chars[i] = 'O';
                break;

            case 112: // 'p'
                chars[i] = 'P';
                break;

            case 113: // 'q'
                chars[i] = 'Q';
                break;

            case 340:
            case 341:
            case 344:
            case 345:
            case 114: // 'r'
                chars[i] = 'R';
                break;

            case 223: // 'ß'
            case 347:
            case 350:
            case 351:
            case 352:
            case 353:
            case 115: // 's'
                chars[i] = 'S';
                break;

            case 222: // 'Þ'
            case 254: // 'þ'
            case 354:
            case 355:
            case 356:
            case 357:
            case 116: // 't'
                chars[i] = 'T';
                break;

            case 217: // 'Ù'
            case 218: // 'Ú'
            case 219: // 'Û'
            case 220: // 'Ü'
            case 249: // 'ù'
            case 250: // 'ú'
            case 251: // 'û'
            case 252: // 'ü'
            case 366:
            case 367:
            case 368:
            case 369:
            case 117: // 'u'
                chars[i] = 'U';
                break;

            case 118: // 'v'
                chars[i] = 'V';
                break;

            case 119: // 'w'
                chars[i] = 'W';
                break;

            case 120: // 'x'
                chars[i] = 'X';
                break;

            case 221: // 'Ý'
            case 253: // 'ý'
            case 255: // 'ÿ'
            case 376:
            case 121: // 'y'
                chars[i] = 'Y';
                break;

            case 378:
            case 379:
            case 380:
            case 381:
            case 382:
            case 122: // 'z'
                chars[i] = 'Z';
                break;
            }
        return new String(chars);
    }


    public boolean equals(Object obj){
        if(obj == this){
            return true;
        }
        if(!(obj instanceof IndexKey)){
            return false;
        }
        IndexKey key = (IndexKey)obj;
        // Keys with equal bytes but different record numbers are unequal, so duplicate column
        // values remain separate entries.
        return this.recordNum == key.recordNum
            && this.encoding.equals(key.encoding)
            && Arrays.equals(this.keyBytes, key.keyBytes);
    }

    public String getValue()
    {
        try
        {
            // The raw key bytes are decoded in the key's charset, with the platform default as
            // fallback, and the record number is appended. For non-text keys the text part is just
            // the encoded bytes, and char keys keep their zero padding.
            return (new String(keyBytes, this.encoding.getJavaNIOEncoding())) + ": " + recordNum;
        }
        catch(UnsupportedEncodingException e)
        {
            return (new String(keyBytes)) + ": " + recordNum;
        }
    }
}
