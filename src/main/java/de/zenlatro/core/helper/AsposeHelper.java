package de.zenlatro.core.helper;

public class AsposeHelper
{
	/**
	 * Bereitet das Lesen der E-Mail-Dateien vor: Adressen und Kodierungen nachsichtig lesen.
	 */
	public static void InitEmailLib() {
		// These are JVM-wide system properties. They apply to every mail session created after
		// this call.
		System.setProperty("mail.mime.address.strict", "false");
		System.setProperty("mail.mime.allowutf8", "true");
	}
}
