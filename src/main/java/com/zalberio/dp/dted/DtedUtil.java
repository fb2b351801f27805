/*
 * Parses DTED header coordinate strings of degrees, minutes and seconds into signed decimal
 * degrees. Latitude has two degree digits and longitude has three.
 */
package com.zalberio.dp.dted;

public class DtedUtil {

	public static float stringToLat(String ll) {

		int hemi = 1;

		int offset = 0;

		// An eight-or-longer string without '.' at index 6 is read starting at index 1.
		if (ll.length() > 7) {

			if (ll.charAt(6) != '.') {

				offset = 1; // tolerate one extra leading character

			}

		}

		char[] c = ll.toCharArray();

		String degs = String.valueOf(c, offset, 2);
		String mins = String.valueOf(c, 2 + offset, 2);

		String secs;

		if (ll.charAt(6 + offset)=='.') {

			secs = String.valueOf(c, 4 + offset, 4);
			hemi = ll.charAt(8 + offset) == 'S' ? -1 : +1;

		} else {

			secs = String.valueOf(c, 4 + offset, 2);
			hemi = ll.charAt(6 + offset) == 'S' ? -1 : +1;

		}

		// For example, "453015N" gives 45 + 30/60 + 15/3600 = 45.504167.
		return hemi*((new Float(degs).floatValue()) + ((new Float(mins).floatValue() / 60)) + ((new Float(secs).floatValue() / 3600)));

	}

	public static float stringToLon(String ll) {

		int hemi = 1;

		char[] c = ll.toCharArray();

		String degs = String.valueOf(c, 0, 3);
		String mins = String.valueOf(c, 3, 2);

		String secs;

		// A '.' at index 7 means fractional seconds at indexes 5 to 8, with the hemisphere letter
		// at index 9.
		if (ll.charAt(7)=='.') {

			secs = String.valueOf(c, 5, 4);
			hemi = ll.charAt(9) == 'W' ? -1 : +1;

		} else {

			secs = String.valueOf(c, 5, 2);
			hemi = ll.charAt(7) == 'W' ? -1 : +1;

		}

		return hemi*((new Float(degs).floatValue()) + ((new Float(mins).floatValue() / 60)) + ((new Float(secs).floatValue() / 3600)));

	}

}
