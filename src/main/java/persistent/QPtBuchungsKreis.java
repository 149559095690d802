package persistent;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

@Entity
public class QPtBuchungsKreis extends QPtObject
{
	/**
	 * PERSIST cascades, so new periods are stored together with the Kreis.
	 */
	@OneToMany(cascade = CascadeType.PERSIST)
	@JoinTable(name = "Kreis_Periode")
	List<QPtBuchungsPeriode> m_perioden = new ArrayList<QPtBuchungsPeriode>();

	public List<QPtBuchungsPeriode> get_activate_buchungs_perioden() {
		return m_perioden;
	}

	/**
	 * Die Kontologik liegt in einer Datei, die nach der UID des Kreises benannt ist.
	 */
	public String GetKontoLogikPath() {
		// Example: database 11, UID 7 gives "<data dir>/kontologik/11_7.klg". A new UID points to
		// a different file.
		return ServerConfig.GetConfig().GetDataDir() + "/kontologik/" + m_uid.GetDB() + "_" + m_uid.GetUID() + ".klg";
	}

	/**
	 * Neue UID in der Buchhaltungsdatenbank; die Perioden werden in eine eigene Liste übernommen.
	 */
	public void SetNeueZenlatroUID() {
		m_uid = ZenlatroUID.Neu(ZenlatroUID.DB_BUCHHALTUNG);
		// The list instance is replaced so it is no longer shared with any other holder; the
		// periods themselves are the same objects.
		m_perioden = new ArrayList<QPtBuchungsPeriode>(m_perioden);
	}

	public String GetTransientBuchungslogik() {
		// Cached per UID by PersistentBuchungLogikHelper; after a new UID, the file is read again.
		return PersistentBuchungLogikHelper.GetLogik(this);
	}

	/**
	 * Jede Periode nennt den Kreis, zu dem sie gehört.
	 */
	public void DebugPeriodenAktualisieren() {
		for (QPtBuchungsPeriode periode : m_perioden) {
			// Overwrites the Kreis reference of every period with the current UID string.
			periode.m_kreis_uid = m_uid.toString();
		}
	}
}
