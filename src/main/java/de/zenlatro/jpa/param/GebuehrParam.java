package de.zenlatro.jpa.param;

/**
 * Eine Gebühr einer Gebührenvorlage.
 */
public class GebuehrParam
{
	/**
	 * Starts empty, so a new parameter has a non-null number.
	 */
	String m_nummer = "";

	public String GetNummer() {
		return m_nummer;
	}
}
