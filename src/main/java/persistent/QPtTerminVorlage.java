/*
 * Appointment template that adds two location flags, written under keys 17807 and 17808; any other
 * key goes on to QPtVorlage.
 */
package persistent;

import javax.persistence.Entity;

@Entity
public class QPtTerminVorlage extends QPtVorlage
{
	boolean m_ort_pflicht = false;
	boolean m_ort_anzeigen = false;

	@Override
	protected void Schreiben(int key, Object value) {
		switch (key) {
		case 17807: m_ort_pflicht = (Boolean) value; break;
		case 17808: m_ort_anzeigen = (Boolean) value; break;
		default: super.Schreiben(key, value);
		}
	}
}
