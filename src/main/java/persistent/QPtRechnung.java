/*
 * Invoice entity whose expense and OP lists hold booking UIDs, stored as text columns through
 * UIDListConverter. Its update methods move the legacy comma list into UIDs and remap either list
 * through a map of old to new UIDs.
 */
package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Convert;
import javax.persistence.Entity;

/**
 * Rechnung; ihre Auslagen- und OP-Liste nennen Buchungen über deren UIDs (bis 5.000 über die
 * Nummern der Buchungen in der Hauptdatenbank).
 */
@Entity
public class QPtRechnung extends QPtObject
{
	int m_nummer = 0;
	int m_jahr = 0;
	String m_nummer_darstellung = "";
	String m_auslagen_alt = "";

	@Convert(converter = UIDListConverter.class)
	List<ZenlatroUID> m_auslagen_liste = new ArrayList<ZenlatroUID>();

	@Convert(converter = UIDListConverter.class)
	List<ZenlatroUID> m_op_liste = new ArrayList<ZenlatroUID>();

	public void SyncRechnungsnummerDarstellung() {
		// The display is number, slash, year; for example, number 12 and year 24 give "12/24".
		m_nummer_darstellung = String.format("%d/%d", m_nummer, m_jahr);
	}

	public void Update5000ToUID() {
		// Only a non-empty legacy text is converted, and clearing it afterwards turns a second
		// call into a no-op instead of rebuilding the list.
		if (!m_auslagen_alt.isEmpty()) {
			m_auslagen_liste = UIDListConverter.AusAlterListe(m_auslagen_alt);
			m_auslagen_alt = "";
		}
	}

	public void Update5140_OPList(Map<ZenlatroUID, ZenlatroUID> alt_neu_map) {
		// Ersetzen returns a new list, so UIDs that are not keys of the map stay as they are.
		m_op_liste = UIDListConverter.Ersetzen(m_op_liste, alt_neu_map);
	}

	public void Update5040(Map<ZenlatroUID, ZenlatroUID> alt_neu_map) {
		m_auslagen_liste = UIDListConverter.Ersetzen(m_auslagen_liste, alt_neu_map);
	}
}
