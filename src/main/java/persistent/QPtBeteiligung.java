package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import javax.persistence.Entity;

/**
 * Beteiligung einer Person an einer Akte; bis 5.000 über die Nummer der Person.
 */
@Entity
public class QPtBeteiligung extends QPtObject
{
	long m_person_nummer = 0;
	String m_person_uid = "";

	public void Update5000ToUID() {
		// The number is reset to 0, so a second call changes nothing. The person is always taken
		// to be in the main database.
		if (m_person_nummer != 0) {
			m_person_uid = new ZenlatroUID(m_person_nummer, ZenlatroUID.DB_ANWALT).toString();
			m_person_nummer = 0;
		}
	}
}
