/*
 * Booking entity whose new UIDs belong to the bookkeeping database. The get_activate_ accessors
 * expose its transaction, split, year and circle numbers and its UID number.
 */
package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import javax.persistence.Entity;

@Entity
public class QPtBuchung extends QPtObject
{
	int m_ta_nummer = 0;
	int m_ta_splittnummer = 0;
	int m_buchungsjahr = 0;
	int m_buchungskreis = 0;

	public int get_activate_ta_nummer() {
		return m_ta_nummer;
	}

	public int get_activate_ta_splittnummer() {
		return m_ta_splittnummer;
	}

	public int get_activate_buchungsjahr() {
		return m_buchungsjahr;
	}

	public int get_activate_buchungskreis() {
		return m_buchungskreis;
	}

	public long get_activate_uid() {
		return m_uid.GetUID();
	}

	/**
	 * Neue UID in der Buchhaltungsdatenbank.
	 */
	public void SetNeueZenlatroUID() {
		// Replaces any existing UID, so a stored booking gets a different identity.
		m_uid = ZenlatroUID.Neu(ZenlatroUID.DB_BUCHHALTUNG);
	}
}
