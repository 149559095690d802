/*
 * Builds test installations and databases for the update tests. Installation writes the
 * configuration and sets the install directory. Anlegen opens the database, runs a lambda with its
 * client manager inside one transaction and commits. The small factory methods each persist one
 * object and fill the fields the update reads. Abfrage opens the database again for a single JPQL
 * query. Installation, Anlegen and Abfrage end by logging off from Network, so the next open or
 * update run finds no database still connected.
 */
package persistent;

import de.zenlatro.config.local.Config;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;
import de.zenlatro.jpa.param.GebuehrParamDE;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

import com.google.gson.Gson;

/**
 * Testdaten: Installation mit Konfiguration und Datenbanken, gebaut mit den Klassen des Programms.
 */
public class TestDaten
{
	/**
	 * Installationsverzeichnis &lt;temp&gt;/install mit server.properties (DATA_DIR=&lt;temp&gt;/daten
	 * und die Zeilen "KEY=Wert") und local.properties; liefert den Datenordner.
	 */
	public static String Installation(File temp, List<String> server_zeilen, List<String> local_zeilen) throws IOException {
		// Static state left by an earlier test is reset and any open connection is dropped, so the
		// new installation starts without leftovers.
		QPtObject.m_bulk_import = false;
		Network.Abmelden();
		String install = new File(temp, "install").getAbsolutePath();
		String daten = new File(temp, "daten").getAbsolutePath();
		FileHelper.CreateDir(daten + "/db");
		Config.SetInstallDir(install);
		// server.properties always begins with DATA_DIR pointing at the new data folder, followed
		// by the given lines; local.properties holds only the given lines.
		FileHelper.SaveFileText("DATA_DIR=" + daten + "\n" + String.join("\n", server_zeilen) + "\n", install + "/config/server.properties", "UTF-8");
		FileHelper.SaveFileText(String.join("\n", local_zeilen) + "\n", install + "/config/local.properties", "UTF-8");
		return daten;
	}

	/**
	 * Öffnet die Datenbank im Datenordner, legt in einer Transaktion an und schließt sie wieder.
	 */
	public static void Anlegen(String daten, Consumer<XToolClientManager> anlegen) {
		// Creates the db folder for data folders that Installation did not set up, such as the
		// mobile and archive databases.
		FileHelper.CreateDir(daten + "/db");
		XToolClientManager client_manager = new XToolClientManager(daten);
		// The lambda runs inside the transaction; EndTransaction writes its objects, and logging
		// off closes the database so that DoUpdate can open it.
		client_manager.StartTransaction();
		anlegen.accept(client_manager);
		client_manager.EndTransaction();
		Network.Abmelden();
	}

	public static <T extends QPtObject> T Neu(EntityManager em, T objekt, String name, String text) {
		objekt.m_name = name;
		objekt.m_text = text;
		// Callers set further fields after persist; the object is then managed, so these changes
		// are still written when the transaction ends.
		em.persist(objekt);
		return objekt;
	}

	public static QPtKanzleiDaten Kanzleidaten(EntityManager em, int version, String parameter) {
		QPtKanzleiDaten kanzleidaten = Neu(em, new QPtKanzleiDaten(), "Kanzlei", "");
		kanzleidaten.m_version = version;
		kanzleidaten.m_parameter = parameter;
		return kanzleidaten;
	}

	public static QPtBeteiligung Beteiligung(EntityManager em, long person_nummer) {
		QPtBeteiligung beteiligung = Neu(em, new QPtBeteiligung(), "Mandant", "");
		beteiligung.m_person_nummer = person_nummer;
		return beteiligung;
	}

	public static QPtFoko Foko(EntityManager em, String alte_liste) {
		QPtFoko foko = Neu(em, new QPtFoko(), "Foko", "");
		foko.m_alte_liste = alte_liste;
		return foko;
	}

	public static QPtBuchung Buchung(EntityManager em, long uid, int ta, int kreis) {
		QPtBuchung buchung = new QPtBuchung();
		// The UID is set before Neu persists the booking; split number 1 and year 2024 are fixed.
		buchung.m_uid = new ZenlatroUID(uid, ZenlatroUID.DB_ANWALT);
		buchung.m_ta_nummer = ta;
		buchung.m_ta_splittnummer = 1;
		buchung.m_buchungsjahr = 2024;
		buchung.m_buchungskreis = kreis;
		return Neu(em, buchung, "Buchung " + ta, "");
	}

	/**
	 * Rechnung, deren Auslagen (alte Liste der Nummern) und offene Posten die Buchungen nennen.
	 */
	public static QPtRechnung Rechnung(EntityManager em, int nummer, String auslagen_alt, List<ZenlatroUID> op_liste) {
		QPtRechnung rechnung = Neu(em, new QPtRechnung(), "Rechnung " + nummer, "");
		rechnung.m_nummer = nummer;
		rechnung.m_jahr = 2024;
		rechnung.m_auslagen_alt = auslagen_alt;
		rechnung.m_op_liste = op_liste;
		return rechnung;
	}

	/**
	 * Each year gets one period attached to the circle. The rules text is written to the file path
	 * the circle reports once it has been persisted.
	 */
	public static QPtBuchungsKreis Kreis(EntityManager em, String kontologik, int... jahre) throws IOException {
		QPtBuchungsKreis kreis = Neu(em, new QPtBuchungsKreis(), "Kreis", "");
		for (int jahr : jahre) {
			QPtBuchungsPeriode periode = Neu(em, new QPtBuchungsPeriode(), "Periode " + jahr, "");
			periode.m_jahr = jahr;
			kreis.m_perioden.add(periode);
		}
		FileHelper.SaveFileText(kontologik, kreis.GetKontoLogikPath(), "UTF-8");
		return kreis;
	}

	public static QPtAkte Akte(EntityManager em, String name, QPtAkte... unterakten) {
		QPtAkte akte = Neu(em, new QPtAkte(), name, "");
		// The sub-files are created by the caller first and then added to the list.
		akte.m_unterakten.addAll(List.of(unterakten));
		return akte;
	}

	public static QPtBearbeiter Bearbeiter(EntityManager em, String name, String mail_konto_vorschlag) {
		QPtBearbeiter bearbeiter = Neu(em, new QPtBearbeiter(), name, "");
		bearbeiter.m_mail_konto_vorschlag = mail_konto_vorschlag;
		return bearbeiter;
	}

	public static GebuehrParamDE Gebuehr(String nummer, String satz) {
		// Builds the fee from JSON, with number and rate inserted unescaped, so they must not
		// contain quotes.
		return new Gson().fromJson("{\"m_nummer\":\"" + nummer + "\",\"m_werte\":{\"satz\":\"" + satz + "\"}}", GebuehrParamDE.class);
	}

	public static QPtGebuehrVorlage GebuehrVorlage(EntityManager em, String name, int jahr, List<GebuehrParamDE> gebuehren) {
		QPtGebuehrVorlage vorlage = Neu(em, new QPtGebuehrVorlage(), name, "");
		vorlage.m_jahr = jahr;
		// The fee list is stored as JSON text, the form the tests later search with contains.
		vorlage.m_gebuehren = new Gson().toJson(gebuehren);
		return vorlage;
	}

	public static QPtRVG2025 RVG2025(EntityManager em, List<GebuehrParamDE> gebuehren) {
		QPtRVG2025 tabelle = Neu(em, new QPtRVG2025(), "RVG 2025", "");
		// Same JSON form as the templates, so the update can match fee numbers between the table
		// and the templates.
		tabelle.m_tabelle = new Gson().toJson(gebuehren);
		return tabelle;
	}

	public static QPtDocVorlage DocVorlage(EntityManager em, String name, int id, boolean geaendert, String suffix, String build_code) {
		QPtDocVorlage vorlage = Neu(em, new QPtDocVorlage(), name, "");
		vorlage.m_vorlage_id = id;
		vorlage.m_vorlage_typ = 3;
		vorlage.m_vom_benutzer_geaendert = geaendert;
		vorlage.m_suffix = suffix;
		vorlage.m_build_code = build_code;
		return vorlage;
	}

	public static QPtDocVorlage DokumentTyp(QPtDocVorlage vorlage, int dokument_typ) {
		vorlage.m_dokument_typ = dokument_typ;
		return vorlage;
	}

	public static QPtLayoutDatei LayoutDatei(EntityManager em, String name, int typ, byte[] datei) {
		QPtLayoutDatei layout = Neu(em, new QPtLayoutDatei(), name, "");
		layout.m_layout_typ = typ;
		layout.m_layout_datei = datei;
		return layout;
	}

	/**
	 * Ergebnis einer JPQL-Abfrage auf der geöffneten Datenbank des Datenordners.
	 */
	public static <T> List<T> Abfrage(String daten, boolean buchhaltung, String jpql, Class<T> klasse) {
		XToolClientManager client_manager = new XToolClientManager(daten);
		try {
			// The bookkeeping manager is used when buchhaltung is true; the logoff in finally
			// closes the database even when the query fails.
			EntityManager em = buchhaltung ? client_manager.GetBHManager() : client_manager.GetEntityManager();
			return em.createQuery(jpql, klasse).getResultList();
		} finally {
			Network.Abmelden();
		}
	}

	/**
	 * Buchung mit der gegebenen UID (auch in der Buchhaltungsdatenbank, Nummer 11).
	 */
	public static QPtBuchung Buchung(EntityManager em, ZenlatroUID uid, int ta, int kreis) {
		QPtBuchung buchung = new QPtBuchung();
		// Unlike the other overload, the UID is taken as given, so the caller chooses its database
		// number.
		buchung.m_uid = uid;
		buchung.m_ta_nummer = ta;
		buchung.m_ta_splittnummer = 1;
		buchung.m_buchungsjahr = 2024;
		buchung.m_buchungskreis = kreis;
		return Neu(em, buchung, "Buchung " + ta, "");
	}

	public static QPtRechnung Auslagen(QPtRechnung rechnung, List<ZenlatroUID> auslagen_liste) {
		// Sets the new-style list directly, leaving the old comma text empty.
		rechnung.m_auslagen_liste = auslagen_liste;
		return rechnung;
	}

	/**
	 * Kanzleidaten mit den Texten der Mailkonten (JSON) und der EDA-Parameter.
	 */
	public static QPtKanzleiDaten Kanzleidaten(EntityManager em, int version, String parameter, String mail_konten, String eda_param) {
		// Delegates to the short form and adds the two texts.
		QPtKanzleiDaten kanzleidaten = Kanzleidaten(em, version, parameter);
		kanzleidaten.m_mail_konten = mail_konten;
		kanzleidaten.m_eda_param = eda_param;
		return kanzleidaten;
	}
}
