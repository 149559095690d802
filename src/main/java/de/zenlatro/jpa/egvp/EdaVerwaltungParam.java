package de.zenlatro.jpa.egvp;

import java.util.TreeMap;

/**
 * EDA-Einstellungen der Kanzlei, gespeichert als JSON.
 */
public class EdaVerwaltungParam
{
	boolean m_kanzleiweit = false;
	int m_postfach = 0;
	/**
	 * Stays null until UpdateMahngerichte; SetEdaParam before that throws. The TreeMap keeps the
	 * court numbers sorted.
	 */
	TreeMap<Long, EdaParam> m_mahngerichte;

	public void SetKanzleiweit() {
		m_kanzleiweit = true;
	}

	/**
	 * Beginnt die Liste der Mahngerichte neu.
	 */
	public void UpdateMahngerichte() {
		// Discards all earlier entries.
		m_mahngerichte = new TreeMap<Long, EdaParam>();
	}

	public void SetPostfachValue(int postfach) {
		m_postfach = postfach;
	}

	public void SetEdaParam(long mahngericht, EdaParam param) {
		m_mahngerichte.put(mahngericht, param);
	}
}
