package persistent;

import de.zenlatro.jpa.param.GebuehrParam;
import de.zenlatro.jpa.param.GebuehrParamDE;

import javax.persistence.Entity;

/**
 * Die Gebührentabelle des RVG 2025 (Gebühren als JSON).
 */
@Entity
public class QPtRVG2025 extends QPtObject
{
	String m_tabelle = "[]";

	/**
	 * Die Gebühr 2025 mit dieser Nummer, null wenn die Tabelle sie nicht kennt.
	 */
	public GebuehrParamDE GetNeueGebühr(String nummer) {
		// The JSON is parsed again on every call, and the first entry with the number wins. nummer
		// must not be null.
		for (GebuehrParam gebuehr : QPtGebuehrVorlage.GebuehrenLesen(m_tabelle)) {
			if (nummer.equals(gebuehr.GetNummer())) return (GebuehrParamDE) gebuehr;
		}
		return null;
	}
}
