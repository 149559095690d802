/*
 * Template base class mapping numeric keys onto its fields. Lesen answers the 203xx keys and
 * Schreiben the 188xx keys. Unknown keys go up to QPtObject, which reads only its name key and
 * throws IllegalArgumentException for everything else.
 */
package persistent;

import javax.persistence.Entity;

/**
 * Gemeinsame Felder aller Vorlagen; der Vorlagenname ist der Name des Objekts (1912, 20303).
 */
@Entity
public class QPtVorlage extends QPtObject
{
	int m_vorlage_art = 0;
	int m_vorlage_id = 0;
	int m_vorlage_typ = 0;
	boolean m_vom_benutzer_geaendert = false;
	String m_beschreibung = "";
	String m_gruppe = "";

	@Override
	protected Object Lesen(int key) {
		switch (key) {
		case 20300: return m_vorlage_art;
		case 20301: return m_vorlage_id;
		case 20302: return m_vorlage_typ;
		case 20303: return m_name;
		case 20304: return m_vom_benutzer_geaendert;
		case 20306: return m_beschreibung;
		case 20319: return m_gruppe;
		default: return super.Lesen(key);
		}
	}

	@Override
	protected void Schreiben(int key, Object value) {
		switch (key) {
		// Write keys differ from read keys, so a value written under 18800 is read back under
		// 20300. A value of the wrong type fails here with ClassCastException.
		case 18800: m_vorlage_art = (Integer) value; break;
		case 18801: m_vorlage_id = (Integer) value; break;
		case 18803: m_name = (String) value; break;
		case 18804: m_vom_benutzer_geaendert = (Boolean) value; break;
		case 18806: m_beschreibung = (String) value; break;
		case 18817: m_gruppe = (String) value; break;
		default: super.Schreiben(key, value);
		}
	}
}
