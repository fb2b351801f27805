/*
 * Maps a numeric TAB character-set code to a display name and a Java encoding name using one flat
 * table of pairs, where code n has its name at index 2n and its encoding at 2n+1. Each instance
 * holds only the code, and both constructors fall back to the Windows Latin-1 code when their
 * input is out of range or unmatched. The public constants are the pair indexes, so adding or
 * reordering a table row shifts every code after it.
 */
package com.zalberio.dataprovider.tab;

import com.zalberio.xmlprot.XMLUtils;

public class CharacterSet {
	private int code;

	/**
	 * Substituted for the name "Neutral" in the name constructor; the result is looked up among
	 * the table's names, not its encodings, and falls back to Windows Latin-1 when nothing
	 * matches.
	 */
	private static final String defaultEncoding = XMLUtils.getXmlEncoding();
	/**
	 * Pairs of name and encoding; the rows marked unconvertible carry an empty encoding, which
	 * getEncoding returns as it is.
	 */
	private static final String[] codeTable = {
		"Neutral",			"ASCII", // TAB Neutral is 7-bit ASCII
		"ISO8859_1",		"ISO8859_1",
		"ISO8859_2",		"ISO8859_2",
		"ISO8859_3",		"ISO8859_3",
		"ISO8859_4",		"ISO8859_4",
		"ISO8859_5",		"ISO8859_5",
		"ISO8859_6",		"ISO8859_6",
		"ISO8859_7",		"ISO8859_7",
		"ISO8859_8",		"ISO8859_8",
		"ISO8859_9",		"ISO8859_9",
		"WindowsLatin1",	"Cp1252",
		"WindowsLatin2",	"Cp1250",
		"WindowsArabic",	"Cp1256",
		"WindowsCyrillic",	"Cp1251",
		"WindowsGreek",		"Cp1253",
		"WindowsHebrew",	"Cp1255",
		"WindowsTurkish",	"Cp1254",
		"WindowsTradChinese","MS950",
		"WindowsSimpChinese","MS936",
		"WindowsJapanese",	"MS932",
		"WindowsKorean",	"MS949",
		"MacRoman",			"MacRoman",
		"MacArabic",		"MacArabic",
		"MacGreek",			"MacGreek",
		"MacHebrew",		"MacHebrew",
		"MacCentralEuropean","MacCentralEuropean",
		"MacCroatian",		"MacCroatian",
		"MacCyrillic",		"MacCyrillic",
		"MacIcelandic",		"MacIceland",
		"MacThai",			"MacThai",
		"MacTurkish",		"MacTurkish",
		"MacTradChinese",	"Big5",
		"MacJapanese",		"SJIS",
		"MacKorean",		"EUC_KR",
		"CodePage437",		"Cp437",
		"CodePage850",		"Cp850",
		"CodePage852",		"Cp852",
		"CodePage857",		"Cp857",
		"CodePage860",		"Cp860",
		"CodePage861",		"Cp861",
		"CodePage863",		"Cp863",
		"CodePage865",		"Cp865",
		"CodePage855",		"Cp855",
		"CodePage864",		"Cp864",
		"CodePage869",		"Cp869",
		"LICS",				"", // unconvertible character set
		"LMBCS",			"", // unconvertible character set
		"LMBCS1",			"", // unconvertible character set
		"LMBCS2",			"", // unconvertible character set
		"MacSimpChinese",	"EUC_CN",
		"?PackedEUCTradChinese","EUC_TW",
		"?PackedEUCSimpChinese","EUC_CN",
		"PackedEUCJapanese","EUC_JP",
		"?PackedEUCKorean",	"EUC_KR",
		"WindowsThai",		"MS874",
		"WindowsBalticRim",	"Cp1257",
		"WindowsVietnamese","Cp1258",
	};

	public static final int NEUTRAL = 0x00;
	public static final int ISO8859_1 = 0x01;
	public static final int ISO8859_2 = 0x02;
	public static final int ISO8859_3 = 0x03;
	public static final int ISO8859_4 = 0x04;
	public static final int ISO8859_5 = 0x05;
	public static final int ISO8859_6 = 0x06;
	public static final int ISO8859_7 = 0x07;
	public static final int ISO8859_8 = 0x08;
	public static final int ISO8859_9 = 0x09;
	public static final int WLATIN1 = 0x0A;
	public static final int WLATIN2 = 0x0B;
	public static final int WARABIC = 0x0C;
	public static final int WCYRILLIC = 0x0D;
	public static final int WGREEK = 0x0E;
	public static final int WHEBREW = 0x0F;
	public static final int WTURKISH = 0x10;
	public static final int WTCHINESE = 0x11;
	public static final int WSCHINESE = 0x12;
	public static final int WJAPANESE = 0x13;
	public static final int WKOREAN = 0x14;
	public static final int MROMAN = 0x15;
	public static final int MARABIC = 0x16;
	public static final int MGREEK = 0x17;
	public static final int MHEBREW = 0x18;
	public static final int MCENTEURO = 0x19;
	public static final int MCROATIAN = 0x1A;
	public static final int MCYRILLIC = 0x1B;
	public static final int MICELANDIC = 0x1C;
	public static final int MTHAI = 0x1D;
	public static final int MTURKISH = 0x1E;
	public static final int MTCHINESE = 0x1F;
	public static final int MJAPANESE = 0x20;
	public static final int MKOREAN = 0x21;
	public static final int CP437 = 0x22;
	public static final int CP850 = 0x23;
	public static final int CP852 = 0x24;
	public static final int CP857 = 0x25;
	public static final int CP860 = 0x26;
	public static final int CP861 = 0x27;
	public static final int CP863 = 0x28;
	public static final int CP865 = 0x29;
	public static final int CP855 = 0x2A;
	public static final int CP864 = 0x2B;
	public static final int CP869 = 0x2C;
	public static final int LICS = 0x2D;
	public static final int LMBCS = 0x2E;
	public static final int LMBCS1 = 0x2F;
	public static final int LMBCS2 = 0x30;
	public static final int MSCHINESE = 0x31;
	public static final int UTCHINESE = 0x32;
	public static final int USCHINESE = 0x33;
	public static final int UJAPANESE = 0x34;
	public static final int UKOREAN = 0x35;
	public static final int WTHAI = 0x36;
	public static final int WBALTICRIM = 0x37;
	public static final int WVIETNAMESE = 0x38;
	/**
	 * One past the highest code, 0x38; both constructors use it as the exclusive upper bound.
	 */
	private static final int MAX_CODE = 0x39;

	/**
	 * Shared instance with code 0x0A.
	 */
	public static final CharacterSet windowsLatin1 = new CharacterSet(WLATIN1);

	/**
	 * Out-of-range codes are replaced, not rejected: 0x39 or -1 both give code 0x0A (WLATIN1).
	 */
	public CharacterSet(int i) {
		if (i >= 0x00 && i < MAX_CODE)
			code = i;
		else
			code = WLATIN1;
	}

	public CharacterSet(String name) {
		code = WLATIN1;
		if (name.equalsIgnoreCase("Neutral")) {
			name = defaultEncoding;
		}
		// Starts at 1, so the literal name "Neutral" in pair 0 is never matched; a name such as
		// "windowsgreek" matches pair 0x0E case-insensitively and sets the code to 14.
		for (int i = 0x01; i < MAX_CODE; i++) {
			if (name.equalsIgnoreCase(codeTable[i*2])) {
				code = i;
				break;
			}
		}
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		// Code 0x0E reads codeTable[28], "WindowsGreek", while getEncoding reads codeTable[29],
		// "Cp1253".
		return codeTable[code*2];
	}

	public String getEncoding() {
		return codeTable[code*2 + 1];
	}

	public boolean equals(CharacterSet c) {
		// Compares codes only, so an instance built from a name and one built from a number are
		// equal when they land on the same code.
		return code == c.code;
	}
}
