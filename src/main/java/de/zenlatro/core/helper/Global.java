package de.zenlatro.core.helper;

/**
 * Versionsangaben des Programms; 5050 ist zugleich das Ziel des Datenbank-Updates.
 */
public class Global
{
	static final int VERSION_NUMMER = 5050;
	static final int BUILD_NUMMER = 1;

	public static int GetVersionNummer() {
		return VERSION_NUMMER;
	}

	public static int GetBuildNummer() {
		return BUILD_NUMMER;
	}

	public static String GetVersionText() {
		return GetVersionText(VERSION_NUMMER);
	}

	/**
	 * 4500 wird als "4.500" geschrieben.
	 */
	public static String GetVersionText(int version) {
		// 5050 gives "5.050" and 12 gives "0.012".
		return String.format("%d.%03d", version / 1000, version % 1000);
	}
}
