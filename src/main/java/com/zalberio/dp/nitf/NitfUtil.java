/*
 * Static helpers that turn fixed-width NITF coordinate tokens into DoublePoint values, raise an
 * integer to a power, and print a 2D int mask as hex text. The geographic and decimal parsers read
 * characters at fixed positions. Any failure inside them, such as a short string, a non-digit or a
 * wrong letter, is rethrown as NitfFormatException with the token in the message.
 */
package com.zalberio.dp.nitf;

import com.zalberio.util.DoublePoint;

public class NitfUtil {

  public static final int HEMISPHERE_N = 0;
  public static final int HEMISPHERE_S = 1;

/*
 * Parses UTM coordinate pair (4 + 6) from NITF to UTM map coord
 */
  public static DoublePoint parsePlainUTMCoord(String s, int zone) throws NitfFormatException {
    throw new NitfFormatException("Methog not implemented");
  }

/*
 * Parses UTM coordinate triple (2 + 6 + 6) from NITF to UTM map coord
 */
  public static DoublePoint parseUTMCoord(String s, int zone) throws NitfFormatException {
    throw new NitfFormatException("Methog not implemented");
  }

/*
 * Parses Geographics coordinates from NITF to Longlat. Return value in degrees!!!
 */
  public static DoublePoint parseGeographicCoord(String s) throws Exception {
    try {
      DoublePoint dp = new DoublePoint();
      // The first 7 characters are latitude as ddmmss plus N/S, and they go into x. Example
      // "301530N0451000E": x = 30 + 15/60 + 30/3600 ≈ 30.2583.
      dp.x = Integer.parseInt(s.substring(0, 2)) + Integer.parseInt(s.substring(2, 4)) * (1.0 / 60.0) + Integer.parseInt(s.substring(4, 6)) * (1.0 / 3600.0);
      char h1 = s.charAt(6);
      if (h1 != 'N' && h1 != 'S') {
        // A letter other than N or S has no sign rule, so it is rejected here; the catch below
        // turns it into NitfFormatException.
        throw new Exception();
      }
      if (h1 == 'S') {
        dp.x = -dp.x;
      }
      // Characters 7 to 14 are longitude as dddmmss plus E/W, and they go into y. In the example,
      // y = 45 + 10/60 ≈ 45.1667.
      dp.y = Integer.parseInt(s.substring(7, 10)) + Integer.parseInt(s.substring(10, 12)) * (1.0 / 60.0) + Integer.parseInt(s.substring(12, 14)) * (1.0 / 3600.0);
      char h2 = s.charAt(14);
      if (h2 != 'E' && h2 != 'W') {
        throw new Exception();
      }
      if (h2 == 'W') {
        dp.y = -dp.y;
      }
      return dp;
    } catch (Exception e) {
      throw new NitfFormatException("Wrong Geographic coordinate token " + s);
    }
  }

/*
 * Parses Decimal coordinates from NITF to Longlat.
 */
  public static DoublePoint parseDecimalCoord(String s) throws NitfFormatException {
    try {
      DoublePoint dp = new DoublePoint();
      // The token holds two 7-character signed decimals. Example "+12.345-045.67" gives x = 12.345
      // and y = -45.67.
      dp.x = Double.parseDouble(s.substring(0, 7));
      dp.y = Double.parseDouble(s.substring(7, 14));
      return dp;
    } catch (Exception e) {
      throw new NitfFormatException("Wrong Decimal coordinate token " + s);
    }
  }

  public static int pow(int base, int e) {
    int p = 1;
    // Multiplies e times, so e <= 0 returns 1. Results past the int range wrap with no error.
    // Example: pow(2, 10) = 1024.
    for(int i = 0; i < e; i++) {
      p *= base;
    }
    return p;
  }

  public static String printBitmask2D(int[][] mask2D) {
    if(mask2D == null) {
       return null;
    }

    StringBuffer result = new StringBuffer();
    for(int h = 0; h < mask2D.length; h++) {
      if(h > 0) {
        result.append("\n");
      }
      for(int w = 0; w < mask2D[h].length; w++) {
        if(w > 0) {
          result.append("\t");
        }
        String value = Integer.toHexString(mask2D[h][w]);
        // Left-pads each value to 8 hex digits, so 255 prints as "000000ff". Negative values
        // already have 8 digits and get no padding.
        result.append("00000000".substring(value.length()));
        result.append(value);
      }
    }
    return result.toString();
  }

} // end of NitfUtil
