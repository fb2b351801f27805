/*
 * Defines a closed set of character sets, each pairing a numeric code and a name with the encoding
 * names Java uses for stream IO and for NIO charsets. Every constant registers itself in one
 * shared static map while the class loads, so both lookups work as soon as the class is
 * initialized. Lookup by name reads that map directly, while lookup by code scans its values and
 * falls back to Windows Latin 1 when nothing matches. Instances are only the constants declared
 * here and have no setters, so their values do not change after construction.
 */
package com.zalberio.tab;

import java.util.HashMap;
import java.util.Iterator;

public class TabCharSet
{

  /**
   * Must stay declared before the constants. Static initializers run in textual order and each
   * constructor call below adds itself here, so moving this later would throw NullPointerException
   * during class loading.
   */
  private static final HashMap registry = new HashMap();

  /**
   * Arguments are the numeric code, the name used as lookup key, the Java IO encoding name and the
   * Java NIO charset name.
   */
  public static final TabCharSet NEUTRAL = new TabCharSet(0, "Neutral", "ASCII", "US-ASCII");
  /**
   * Codes run from 0 to 56 in declaration order, one per constant with no gaps or repeats, and
   * getCharSet(int) matches on exactly these numbers.
   */
  public static final TabCharSet ISO8859_1 = new TabCharSet(1, "ISO8859_1", "ISO8859_1", "ISO8859-1");
  public static final TabCharSet ISO8859_2 = new TabCharSet(2, "ISO8859_2", "ISO8859_2", "ISO8859-2");
  public static final TabCharSet ISO8859_3 = new TabCharSet(3, "ISO8859_3", "ISO8859_3", "ISO8859-3");
  public static final TabCharSet ISO8859_4 = new TabCharSet(4, "ISO8859_4", "ISO8859_4", "ISO8859-4");
  public static final TabCharSet ISO8859_5 = new TabCharSet(5, "ISO8859_5", "ISO8859_5", "ISO8859-5");
  public static final TabCharSet ISO8859_6 = new TabCharSet(6, "ISO8859_6", "ISO8859_6", "ISO8859-6");
  public static final TabCharSet ISO8859_7 = new TabCharSet(7, "ISO8859_7", "ISO8859_7", "ISO8859-7");
  public static final TabCharSet ISO8859_8 = new TabCharSet(8, "ISO8859_8", "ISO8859_8", "ISO8859-8");
  public static final TabCharSet ISO8859_9 = new TabCharSet(9, "ISO8859_9", "ISO8859_9", "ISO8859-9");
  public static final TabCharSet WLATIN1 = new TabCharSet(10, "WindowsLatin1", "Cp1252", "windows-1252");
  public static final TabCharSet WLATIN2 = new TabCharSet(11, "WindowsLatin2", "Cp1250", "windows-1250");
  public static final TabCharSet WARABIC = new TabCharSet(12, "WindowsArabic", "Cp1256", "windows-1256");
  public static final TabCharSet WCYRILLIC = new TabCharSet(13, "WindowsCyrillic", "Cp1251", "windows-1251");
  public static final TabCharSet WGREEK = new TabCharSet(14, "WindowsGreek", "Cp1253", "windows-1253");
  public static final TabCharSet WHEBREW = new TabCharSet(15, "WindowsHebrew", "Cp1255", "windows-1255");
  public static final TabCharSet WTURKISH = new TabCharSet(16, "WindowsTurkish", "Cp1254", "windows-1254");
  public static final TabCharSet WTCHINESE = new TabCharSet(17, "WindowsTradChinese", "MS950", "windows-950");
  public static final TabCharSet WSCHINESE = new TabCharSet(18, "WindowsSimpChinese", "MS936", "windows-936");
  public static final TabCharSet WJAPANESE = new TabCharSet(19, "WindowsJapanese", "MS932", "windows-31j");
  public static final TabCharSet WKOREAN = new TabCharSet(20, "WindowsKorean", "MS949", "windows-949");
  public static final TabCharSet MROMAN = new TabCharSet(21, "MacRoman", "MacRoman", "");
  public static final TabCharSet MARABIC = new TabCharSet(22, "MacArabic", "MacArabic", "");
  public static final TabCharSet MGREEK = new TabCharSet(23, "MacGreek", "MacGreek", "");
  public static final TabCharSet MHEBREW = new TabCharSet(24, "MacHebrew", "MacHebrew", "");
  public static final TabCharSet MCENTEURO = new TabCharSet(25, "MacCentralEuropean", "MacCentralEuropean", "");
  public static final TabCharSet MCROATIAN = new TabCharSet(26, "MacCroatian", "MacCroatian", "");
  public static final TabCharSet MCYRILLIC = new TabCharSet(27, "MacCyrillic", "MacCyrillic", "");
  public static final TabCharSet MICELANDIC = new TabCharSet(28, "MacIcelandic", "MacIceland", "");
  public static final TabCharSet MTHAI = new TabCharSet(29, "MacThai", "MacThai", "");
  public static final TabCharSet MTURKISH = new TabCharSet(30, "MacTurkish", "MacTurkish", "");
  public static final TabCharSet MTCHINESE = new TabCharSet(31, "MacTradChinese", "Big5", "Big5");
  public static final TabCharSet MJAPANESE = new TabCharSet(32, "MacJapanese", "SJIS", "Shift_JIS");
  public static final TabCharSet MKOREAN = new TabCharSet(33, "MacKorean", "EUC_KR", "EUC-KR");
  public static final TabCharSet CP437 = new TabCharSet(34, "CodePage437", "Cp437", "");
  public static final TabCharSet CP850 = new TabCharSet(35, "CodePage850", "Cp850", "");
  public static final TabCharSet CP852 = new TabCharSet(36, "CodePage852", "Cp852", "");
  public static final TabCharSet CP857 = new TabCharSet(37, "CodePage857", "Cp857", "");
  public static final TabCharSet CP860 = new TabCharSet(38, "CodePage860", "Cp860", "");
  public static final TabCharSet CP861 = new TabCharSet(39, "CodePage861", "Cp861", "");
  public static final TabCharSet CP863 = new TabCharSet(40, "CodePage863", "Cp863", "");
  public static final TabCharSet CP865 = new TabCharSet(41, "CodePage865", "Cp865", "");
  public static final TabCharSet CP855 = new TabCharSet(42, "CodePage855", "Cp855", "");
  public static final TabCharSet CP864 = new TabCharSet(43, "CodePage864", "Cp864", "");
  public static final TabCharSet CP869 = new TabCharSet(44, "CodePage869", "Cp869", "");
  public static final TabCharSet LICS = new TabCharSet(45, "LICS", "", "");
  public static final TabCharSet LMBCS = new TabCharSet(46, "LMBCS", "", "");
  public static final TabCharSet LMBCS1 = new TabCharSet(47, "LMBCS1", "", "");
  public static final TabCharSet LMBCS2 = new TabCharSet(48, "LMBCS2", "", "");
  public static final TabCharSet MSCHINESE = new TabCharSet(49, "MacSimpChinese", "EUC_CN", "EUC-CN");

  /**
   * These three names begin with a question mark, so a name lookup must include it;
   * getCharSet("PackedEUCTradChinese") without it finds nothing and returns null.
   */
  public static final TabCharSet UTCHINESE = new TabCharSet(50, "?PackedEUCTradChinese", "EUC_TW", "EUC-TW");
  /**
   * This shares EUC_CN with MSCHINESE, and UKOREAN shares EUC_KR with MKOREAN, so one Java
   * encoding can belong to two different codes; only the code and the name tell such sets apart.
   */
  public static final TabCharSet USCHINESE = new TabCharSet(51, "?PackedEUCSimpChinese", "EUC_CN", "EUC-CN");
  public static final TabCharSet UJAPANESE = new TabCharSet(52, "PackedEUCJapanese", "EUC_JP", "EUC-JP");
  public static final TabCharSet UKOREAN = new TabCharSet(53, "?PackedEUCKorean", "EUC_KR", "EUC-KR");
  public static final TabCharSet WTHAI = new TabCharSet(54, "WindowsThai", "MS874", "windows-874");
  public static final TabCharSet WBALTICRIM = new TabCharSet(55, "WindowsBalticRim", "Cp1257", "windows-1257");
  public static final TabCharSet WVIETNAMESE = new TabCharSet(56, "WindowsVietnamese", "Cp1258", "windows-1258");

  // alias for the default character set
  public static final TabCharSet windowsLatin1 = WLATIN1;

  /**
   * Identifies the set on its own: getCharSet(int) and equals both look at this value and nothing
   * else.
   */
  private int code;
  private String name = null;
  /**
   * Holds the java.io style name, such as Cp1252, while the NIO field holds the java.nio.charset
   * style name, such as windows-1252, for the same set.
   */
  private String javaIoEncoding = null;
  private String javaNioEncoding = null;

  /**
   * Private, so no instances exist beyond the constants above; registering in the map happens as a
   * side effect of each construction.
   */
  private TabCharSet(int code, String name, String jioEncoding, String jnioEncoding)
  {
    this.code = code;
    this.name = name;
    this.javaIoEncoding = jioEncoding;
    this.javaNioEncoding = jnioEncoding;
    // Keyed by lower-cased name, so lookup by name ignores case. A second entry with the same name
    // would replace the first.
    registry.put(this.name.toLowerCase(), this);
  }

  /**
   * Example: getCharSet("WINDOWSLATIN1") and getCharSet("windowsLatin1") both return WLATIN1,
   * because the key stored and the argument are both lower-cased before the map is read.
   */
  public static final TabCharSet getCharSet(String charset)
  {
    // Returns null for an unknown name; a null argument throws NullPointerException.
    return (TabCharSet)registry.get(charset.toLowerCase());
  }

  public static final TabCharSet getCharSet(int code)
  {
    // Unknown codes fall back to Windows Latin 1 rather than null. The search is linear over the
    // registry, and codes are unique in the table above, so iteration order does not matter.
    TabCharSet set = windowsLatin1;
    // Example: code 19 stops the loop at WJAPANESE and returns it; code 99 matches no entry, so
    // all 57 entries are checked and the Windows Latin 1 default set above is returned.
    Iterator iter = registry.values().iterator();
    TabCharSet tcs;
    while (iter.hasNext())
    {
      tcs = (TabCharSet)iter.next();
      if (tcs.getCode() == code)
      {
        set = tcs;
        break;
      }
    }
    return set;
  }

  public int getCode()
  {
    return this.code;
  }

  public String getName()
  {
    return this.name;
  }

  public String getJavaIOEncoding()
  {
    return this.javaIoEncoding;
  }

  public String getJavaNIOEncoding()
  {
    return this.javaNioEncoding;
  }

  /**
   * Two sets count as equal when their codes match; names and encodings are not compared. A null
   * argument throws NullPointerException when its code is read.
   */
  public boolean equals(TabCharSet source)
  {
    return this.code == source.code;
  }
}
