package persistent;

import javax.persistence.Entity;

@Entity
public class QPtFrist extends QPtDatum
{
	/**
	 * Ab 5.000 tragen Fristen die Kategorie "Frist".
	 */
	public void Update5000() {
		// A category that is already set is kept.
		if (m_kategorie.isEmpty()) {
			m_kategorie = "Frist";
		}
	}
}
