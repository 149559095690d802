package de.zenlatro.core.helper;

import java.util.Locale;

public class StringHelper
{
	public static String Format(String format, Object... args) {
		return String.format(format, args);
	}

	/**
	 * 0, wenn der Text keine Zahl ist.
	 */
	public static int IntExt(String text) {
		// The cast wraps values outside the int range: "4294967297" gives 1.
		return (int) LongExt(text);
	}

	public static long LongExt(String text) {
		try {
			// Trims first. null and non-numbers both fall into the catch and give 0.
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean IsEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Zahl als Text mit der gegebenen Zahl von Nachkommastellen, z.B. 0.7 mit 1 -> "0.7".
	 */
	public static String Double(double wert, int nachkommastellen) {
		// Locale.ROOT keeps "." as the decimal point, where a German default locale would write
		// "0,7".
		return String.format(Locale.ROOT, "%." + nachkommastellen + "f", wert);
	}
}
