/*
 * Document template that maps numeric keys to its fields and passes every other key on to
 * QPtVorlage.
 */
package persistent;

import javax.persistence.Entity;

/**
 * Dokumentvorlage mit Datei und Java-Code (Start, Aufbau, Ende).
 */
@Entity
public class QPtDocVorlage extends QPtVorlage
{
	int m_subtyp = 0;
	String m_suffix = "";
	int m_dokument_typ = 0;
	String m_start_code = "";
	String m_build_code = "";
	String m_end_code = "";

	byte[] m_vorlage_datei = new byte[0];

	@Override
	protected Object Lesen(int key) {
		switch (key) {
		case 901: return m_subtyp;
		case 902: return m_suffix;
		case 1002: return m_dokument_typ;
		// Returns the stored byte array itself.
		case 4300: return m_vorlage_datei;
		case 20312: return m_start_code;
		case 20313: return m_build_code;
		case 20314: return m_end_code;
		default: return super.Lesen(key);
		}
	}

	/**
	 * Only the file (4300) and the build code (18813) are written here; the build code is read
	 * under a different key, 20313.
	 */
	@Override
	protected void Schreiben(int key, Object value) {
		switch (key) {
		case 4300: m_vorlage_datei = (byte[]) value; break;
		case 18813: m_build_code = (String) value; break;
		default: super.Schreiben(key, value);
		}
	}
}
