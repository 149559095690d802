package de.zenlatro.jpa.egvp;

/**
 * EDA-Zugang eines Mahngerichts: die Kennung aus den alten EDA-Parametern.
 */
public class EdaParam
{
	final String m_kennung;

	public EdaParam(String kennung) {
		// Trimmed; a null kennung throws.
		m_kennung = kennung.trim();
	}
}
