/*
 * Builds index keys whose unsigned byte-by-byte order matches the order of the column values, so a
 * query value can be compared with keys stored in index pages. Text is trimmed, accent-folded to
 * capitals, encoded in the index's character set and zero-padded; dates, numbers and logicals
 * become fixed-length bytes, most significant first. Keys read from pages are sized by the length
 * constructor and filled by readFrom.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.util.MathUtil;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

class IndexKey {
	private byte[] bytes;
	private int recordId;

	IndexKey(int keyLength) {
		bytes = new byte[keyLength];
	}

	IndexKey(Attribute attr, ColumnInfo column, CharacterSet charSet) throws Exception {
		int type = column.getType();
		switch(type) {
			case 'C':
				// The length is the column size capped at 128, so longer text is truncated to its
				// first 128 bytes.
				bytes = new byte[Math.min(column.getSize(), 128)];
				String source = foldAccents(attr.getString().trim());
				byte[] encoded;
				try {
					encoded = source.getBytes(charSet.getEncoding());
				} catch (UnsupportedEncodingException e) {
					encoded = source.getBytes();
				}

				int copyCnt = Math.min(bytes.length, encoded.length);
				System.arraycopy(encoded, 0, bytes, 0, copyCnt);
				// Zero-pads the tail: with column size 10 and an ASCII-compatible encoding, "ab"
				// folds to "AB" and becomes 41 42 followed by eight zero bytes.
				for (int i = copyCnt; i < bytes.length; i++)
					bytes[i] = 0;
				break;
			case 'D':
				Calendar date = Calendar.getInstance();
				date.setTime(attr.getDate());
				bytes = new byte[4];
				// Two bytes of year with the high byte first, then month (1 to 12) and day of month,
				// in the default time zone.
				int x = date.get(Calendar.YEAR);
				// Because each field is stored most significant first, unsigned byte comparison
				// orders two date keys chronologically.
				bytes[0] = (byte) (x >> 8);
				bytes[1] = (byte) x;
				bytes[2] = (byte) (date.get(Calendar.MONTH) + 1);
				bytes[3] = (byte) date.get(Calendar.DATE);
				break;
			case 'F':
			case 'N':
				double dbl = attr.getDouble();
				// A decimal size of 2 passes a step of 0.01, so the key is built from the value as
				// rounded by MathUtil.round.
				if (type == 'N')
					dbl = MathUtil.round(dbl, Math.pow(10d, -column.getDecimalSize()));

				long dblBits = Double.doubleToLongBits(dbl);
				// Sets the sign bit of non-negative values and inverts all bits of negative ones
				// so unsigned order matches numeric order: 1.0 (0x3FF0000000000000) becomes
				// 0xBFF0000000000000, while -1.0 (0xBFF0000000000000) becomes 0x400FFFFFFFFFFFFF
				// and sorts first.
				if ((dblBits & 0x8000000000000000l) == 0)
					dblBits ^= 0x8000000000000000l;
				else
					dblBits = ~dblBits;
				encodeBigEndian(dblBits, 8);
				break;
			case 'I':
				// Flipping the sign bit maps -1 to 0x7FFFFFFF and 0 to 0x80000000, so negatives
				// sort below positives.
				encodeBigEndian(attr.getInt() ^ 0x80000000, 4);
				break;
			case 'L':
				bytes = new byte[2];
				// A fixed 0x80 prefix, then 1 for true and 0 for false or a null attribute.
				bytes[0] = (byte)0x80;
				bytes[1] = (byte)(attr == null ? 0 : (attr.getBoolean() ? 1 : 0));
				break;
			case 'S':
				// The short is widened to int before the flip, but only the low two bytes are
				// kept: -1 gives 0x7FFF.
				encodeBigEndian(attr.getShort() ^ 0x8000, 2);
				break;
			default:
				throw new Exception("Unsupported index column type");
		}
	}

	/**
	 * Replaces bytes with a new array, most significant byte first: 0x80000001 with a count of 4
	 * gives 80 00 00 01.
	 */
	private void encodeBigEndian(long val, int bytecount) {
		bytes = new byte[bytecount];
		for (int i=0; i<bytecount; i++) {
			bytes[i] = (byte)(val >> (8 * (bytecount - 1 - i)));
		}
	}


	void readFrom(DataInput input) throws IOException {
		// Reads exactly bytes.length key bytes, which must equal the tree's key length, then the
		// record id stored after each key.
		input.readFully(bytes);
		recordId = input.readInt();
	}

	int getRecordId() {
		return recordId;
	}

	int compareTo(IndexKey key) {
		int comparison, ourlimit = bytes.length, theirlimit = key.bytes.length;

		for (int i = 0; i < ourlimit && i < theirlimit; i++) {
			// Bytes compare unsigned; when one key is a prefix of the other the shorter sorts
			// first, so {0x41} against {0x41, 0x00} gives -1.
			comparison = (0x0FF & bytes[i]) - (0x0FF & key.bytes[i]);
			if (comparison != 0) return comparison;
		}

		return ourlimit - theirlimit;
	}

	/**
	 * Replaces each listed lowercase or accented letter with its base capital, one char for one
	 * char, and leaves every other char unchanged; "Straße" becomes "STRASE".
	 */
	private static String foldAccents(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			switch (c[i])
			{
				case 'a':
				case 'À':
				case 'Á':
				case 'Â':
				case 'Ã':
				case 'Ä':
				case 'Å':
				case 'Æ':
				case 'à':
				case 'á':
				case 'â':
				case 'ã':
				case 'ä':
				case 'å':
				case 'æ':
				case 'Ă':
				case 'ă':
				case 'Ą':
				case 'ą':
					c[i] = 'A';
					break;
				case 'b':
					c[i] = 'B';
					break;
				case 'c':
				case 'Ç':
				case 'ç':
				case 'Ć':
				case 'ć':
				case 'Č':
				case 'č':
					c[i] = 'C';
					break;
				case 'd':
				case 'Ð':
				case 'ð':
				case 'Ď':
				case 'ď':
				case 'Đ':
				case 'đ':
					c[i] = 'D';
					break;
				case 'e':
				case 'È':
				case 'É':
				case 'Ê':
				case 'Ë':
				case 'è':
				case 'é':
				case 'ê':
				case 'ë':
				case 'Ę':
				case 'ę':
				case 'Ě':
				case 'ě':
					c[i] = 'E';
					break;
				case 'f':
				case 'ƒ':
				case 'ﬁ':
				case 'ﬂ':
					c[i] = 'F';
					break;
				case 'g':
					c[i] = 'G';
					break;
				case 'h':
					c[i] = 'H';
					break;
				case 'i':
				case 'Ì':
				case 'Í':
				case 'Î':
				case 'Ï':
				case 'ì':
				case 'í':
				case 'î':
				case 'ï':
					c[i] = 'I';
					break;
				case 'j':
					c[i] = 'J';
					break;
				case 'k':
					c[i] = 'K';
					break;
				case 'l':
				case 'Ĺ':
				case 'ĺ':
				case 'Ľ':
				case 'ľ':
				case 'Ł':
				case 'ł':
					c[i] = 'L';
					break;
				case 'm':
					c[i] = 'M';
					break;
				case 'n':
				case 'Ñ':
				case 'ñ':
				case 'Ń':
				case 'ń':
				case 'Ň':
				case 'ň':
					c[i] = 'N';
					break;
				case 'o':
				case 'Ò':
				case 'Ó':
				case 'Ô':
				case 'Õ':
				case 'Ö':
				case 'Ø':
				case 'ò':
				case 'ó':
				case 'ô':
				case 'õ':
				case 'ö':
				case 'ø':
				case 'Ő':
				case 'ő':
				case 'Œ':
				case 'œ':
					c[i] = 'O';
					break;
				case 'p':
					c[i] = 'P';
					break;
				case 'q':
					c[i] = 'Q';
					break;
				case 'r':
				case 'Ŕ':
				case 'ŕ':
				case 'Ř':
				case 'ř':
					c[i] = 'R';
					break;
				case 's':
				case 'ß':
				case 'ś':
				case 'Ş':
				case 'ş':
				case 'Š':
				case 'š':
					c[i] = 'S';
					break;
				case 't':
				case 'Þ':
				case 'þ':
				case 'Ţ':
				case 'ţ':
				case 'Ť':
				case 'ť':
					c[i] = 'T';
					break;
				case 'u':
				case 'Ù':
				case 'Ú':
				case 'Û':
				case 'Ü':
				case 'ù':
				case 'ú':
				case 'û':
				case 'ü':
				case 'Ů':
				case 'ů':
				case 'Ű':
				case 'ű':
					c[i] = 'U';
					break;
				case 'v':
					c[i] = 'V';
					break;
				case 'w':
					c[i] = 'W';
					break;
				case 'x':
					c[i] = 'X';
					break;
				case 'y':
				case 'Ý':
				case 'ý':
				case 'ÿ':
				case 'Ÿ':
					c[i] = 'Y';
					break;
				case 'z':
				case 'ź':
				case 'Ż':
				case 'ż':
				case 'Ž':
				case 'ž':
					c[i] = 'Z';
					break;
			}
		}

		return new String(c);
	}
}
