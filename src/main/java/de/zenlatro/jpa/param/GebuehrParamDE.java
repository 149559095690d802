package de.zenlatro.jpa.param;

import java.util.HashMap;

/**
 * Gebühr nach RVG mit Wert- und Textattributen.
 */
public class GebuehrParamDE extends GebuehrParam
{
	HashMap<String, String> m_werte = new HashMap<String, String>();
	HashMap<String, String> m_texte = new HashMap<String, String>();

	public boolean IsNummer(String nummer) {
		// The comparison is exact and case-sensitive; a null argument throws NullPointerException.
		return nummer.equals(m_nummer);
	}

	/**
	 * Vermindert fähig ist eine Gebühr mit vermindertem Satz.
	 */
	public boolean IsVermindertFähig() {
		// A missing key and an empty value both mean false.
		return !m_werte.getOrDefault("verminderter_satz", "").isEmpty();
	}

	public void SetWertAttribut(String name, String wert) {
		// Writing the same name again replaces the earlier value.
		m_werte.put(name, wert);
	}

	public void SetTextAttribut(String name, String text) {
		m_texte.put(name, text);
	}
}
