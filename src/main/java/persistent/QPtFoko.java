/*
 * Receivables account whose item UIDs are stored through UIDListConverter. Update5000NeueListe
 * converts a non-empty old list once and empties it, so later calls change nothing.
 */
package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Convert;
import javax.persistence.Entity;

/**
 * Forderungskonto; bis 5.000 mit der alten Liste der Nummern seiner Posten.
 */
@Entity
public class QPtFoko extends QPtObject
{
	String m_alte_liste = "";

	@Convert(converter = UIDListConverter.class)
	List<ZenlatroUID> m_liste = new ArrayList<ZenlatroUID>();

	public void Update5000NeueListe() {
		if (!m_alte_liste.isEmpty()) {
			m_liste = UIDListConverter.AusAlterListe(m_alte_liste);
			m_alte_liste = "";
		}
	}
}
