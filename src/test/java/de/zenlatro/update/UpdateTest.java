/*
 * Drives the console database update end to end. Each test builds an installation and a database
 * with TestDaten, calls Update.DoUpdate directly, and then checks the captured console output,
 * Update.exit_code, the stored version, the migrated rows and the keys written to
 * server.properties. Update and UpdateDBCore keep their settings in static fields, so before every
 * test the setup puts them back to a fixed state and redirects System.out into a buffer. Several
 * tests run the update a second time to check that steps already done are not repeated.
 */
package de.zenlatro.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.network.helper.ZenlatroUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Calendar;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistent.QPtAkte;
import persistent.QPtBuchung;
import persistent.QPtDatum;
import persistent.QPtDocument;
import persistent.QPtEmail;
import persistent.QPtAufgabe;
import persistent.QPtVermerk;
import persistent.QPtFoko;
import persistent.QPtFrist;
import persistent.QPtBeteiligung;
import persistent.TestDaten;

/**
 * Das Datenbank-Update im Konsolenmodus, wie Update.main es aufruft (ohne System.exit).
 */
public class UpdateTest
{
	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards, so each
	 * installation and database starts empty.
	 */
	@TempDir
	File m_temp;

	/**
	 * Collects everything the update prints. Ausgabe reads it, and tests call reset before a
	 * further run so that the assertions see only that run's output.
	 */
	final ByteArrayOutputStream m_ausgabe = new ByteArrayOutputStream();
	/**
	 * Holds the real System.out so that the teardown can restore it.
	 */
	PrintStream m_system_out;

	@BeforeEach
	void Vorbereiten() {
		m_system_out = System.out;
		// Autoflush is on, so each println reaches the buffer at once and nothing is lost when an
		// assertion fails.
		System.setOut(new PrintStream(m_ausgabe, true, StandardCharsets.UTF_8));
		// The Update settings are static and survive from one test to the next. Console mode, an
		// empty database directory, the mobile and archive flags, the exit code and the core state
		// are therefore reset here; otherwise a test that changes them, like
		// MobileUndArchivDatenbank, would leak into the next one.
		Update.SetConsole(true);
		Update.SetDbDir("");
		Update.m_mobil = false;
		Update.m_archiv = false;
		Update.exit_code = 0;
		UpdateDBCore.m_state = UpdateDBCore.State.prepare;
	}

	@AfterEach
	void Aufraeumen() {
		// Restoring the stream keeps later tests and the test runner printing to the real console.
		System.setOut(m_system_out);
	}

	String Ausgabe() {
		// Decodes with the same charset the PrintStream wrote with, so umlauts in messages such as
		// the fee update line compare correctly.
		return m_ausgabe.toString(StandardCharsets.UTF_8);
	}

	static int Version(String daten) {
		// Reads the stored version from the main database, not the bookkeeping one. get(0) throws
		// if there is no office data row, so call this only on databases that have one.
		return TestDaten.Abfrage(daten, false, "select k.m_version from QPtKanzleiDaten k", Integer.class).get(0);
	}

	/**
	 * Datenbank der Version 4500 mit allem, was die Schritte bis 5050 ändern.
	 */
	static void Datenbank4500(String daten) {
		// All objects are created in one transaction and are written when Anlegen ends it.
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			// Version 4500 is the oldest the update accepts, so every step from 5.000 to 5.050 has
			// to run.
			TestDaten.Kanzleidaten(em, 4500, "");
			TestDaten.Neu(em, new QPtDatum(), "Termin", "siehe https://example.org/akte");
			TestDaten.Neu(em, new QPtFrist(), "Berufungsfrist", "");
			// The inner Akte calls are evaluated first, so both sub-files exist before the main
			// file lists them.
			TestDaten.Akte(em, "Hauptakte", TestDaten.Akte(em, "Unterakte 1"), TestDaten.Akte(em, "Unterakte 2"));
			TestDaten.Beteiligung(em, 77);
			TestDaten.Foko(em, "5,6");
			// Two bookings with transaction numbers 1 and 2 in the same circle; the test later
			// orders the migrated bookings by this number.
			TestDaten.Buchung(em, 501, 1, 1);
			TestDaten.Buchung(em, 502, 2, 1);
			// The invoice names both bookings in its old comma list and booking 502 as an open
			// item, so the migration must rewrite both references to the new UIDs.
			TestDaten.Rechnung(em, 7, "501,502", List.of(new ZenlatroUID(502, ZenlatroUID.DB_ANWALT)));
			// Kreis declares IOException, which the Consumer passed to Anlegen cannot throw, so it
			// is wrapped in an unchecked exception.
			try {
				TestDaten.Kreis(em, "Kontologik Kreis 1", 2024, 2025);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			TestDaten.Neu(em, new QPtDocument(), "Klageschrift", "Text");
			TestDaten.Neu(em, new QPtAufgabe(), "Aufgabe", "Anrufen");
			TestDaten.Neu(em, new QPtVermerk(), "Vermerk", "Notiz");
			TestDaten.Neu(em, new QPtEmail(), "Anfrage", "Guten Tag");
			TestDaten.Bearbeiter(em, "Anna Muster", "");
			// The 2021 template mixes a fee number that the 2025 table also holds with one it does
			// not, so the result shows which fees come from the table and which are carried over.
			TestDaten.GebuehrVorlage(em, "Klage", 2021, List.of(TestDaten.Gebuehr("3100", "1.3"), TestDaten.Gebuehr("Vereinbarung", "1")));
			TestDaten.RVG2025(em, List.of(TestDaten.Gebuehr("3100", "1.3"), TestDaten.Gebuehr("1000", "1.5")));
		});
	}

	/**
	 * Short form of TestDaten.Abfrage; buchhaltung true queries the bookkeeping database instead
	 * of the main one.
	 */
	static <T> List<T> Werte(String daten, boolean buchhaltung, String jpql, Class<T> klasse) {
		return TestDaten.Abfrage(daten, buchhaltung, jpql, klasse);
	}

	@Test
	void UpdateVon4500Auf5050UndZweiterLauf() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		Datenbank4500(daten);
		// The circle's UID is read before the update because moving the circle into bookkeeping
		// gives it a new one. The old rules file name is built from it so the test can check later
		// that the file is gone.
		String alte_kontologik = Werte(daten, false, "select k.m_uid from QPtBuchungsKreis k", ZenlatroUID.class).get(0).GetUID() + ".klg";

		Update.DoUpdate();

		String ausgabe = Ausgabe();
		// The captured output is passed as the failure message, so a failed run shows what the
		// update printed.
		assertEquals(0, Update.exit_code, ausgabe);
		assertEquals(5050, Version(daten));
		// Each migration step prints its new version once; all seven from 5.000 to 5.050 must
		// appear.
		for (String schritt : List.of("5.000", "5.010", "5.020", "5.030", "5.035", "5.040", "5.050")) {
			assertTrue(ausgabe.contains("Neue Version ist " + schritt), schritt);
		}
		assertTrue(ausgabe.contains("Gebühren für RVG 2025 aktualisieren ... ok"));
		// No step may report a lower-case error result, the form the failure test expects from a
		// broken step.
		assertFalse(ausgabe.contains("error"));
		// jeder Schritt hat die Daten geändert
		assertEquals(List.of("https://example.org/akte"), Werte(daten, false, "select d.m_link_index from QPtDatum d where d.m_name = 'Termin'", String.class));
		assertEquals(List.of("Frist"), Werte(daten, false, "select f.m_kategorie from QPtFrist f", String.class));
		// The display number joins number and year: 7 and 2024 give 7/2024.
		assertEquals(List.of("7/2024"), Werte(daten, false, "select r.m_nummer_darstellung from QPtRechnung r", String.class));
		// Both sub-files now point back to the main file, so its name appears twice.
		assertEquals(List.of("Hauptakte", "Hauptakte"), Werte(daten, false, "select a.m_hauptakte.m_name from QPtAkte a", String.class));
		assertEquals(List.of("77:1"), Werte(daten, false, "select b.m_person_uid from QPtBeteiligung b", String.class));
		// The old comma list "5,6" becomes the UID list (5,1), (6,1).
		assertEquals(List.of(List.of(new ZenlatroUID(5, 1), new ZenlatroUID(6, 1))), Werte(daten, false, "select f.m_liste from QPtFoko f", List.class));
		// The search entry is name and text in lower case: "Klageschrift" and "Text" give
		// "klageschrift text".
		assertEquals(List.of("klageschrift text"), Werte(daten, false, "select d.m_such_eintrag from QPtDocument d", String.class));
		for (String klasse : List.of("QPtAkte", "QPtAufgabe", "QPtVermerk", "QPtDatum")) {
			// No object of these classes may be left with an empty search entry.
			assertEquals(List.of(0L), Werte(daten, false, "select count(o) from " + klasse + " o where o.m_such_eintrag = ''", Long.class), klasse);
		}
		// Buchungen, Kreise und Perioden liegen nur noch in der Buchhaltung, die Rechnungen nennen die neuen UIDs
		assertEquals(List.of(0L, 0L, 0L), List.of(Zahl(daten, false, "QPtBuchung"), Zahl(daten, false, "QPtBuchungsKreis"), Zahl(daten, false, "QPtBuchungsPeriode")));
		// Two bookings, one circle and its two periods for 2024 and 2025 arrive in bookkeeping.
		assertEquals(List.of(2L, 1L, 2L), List.of(Zahl(daten, true, "QPtBuchung"), Zahl(daten, true, "QPtBuchungsKreis"), Zahl(daten, true, "QPtBuchungsPeriode")));
		// Ordering by transaction number puts booking 501 (number 1) before 502 (number 2), the
		// same order as the old list "501,502".
		List<ZenlatroUID> buchungen = Werte(daten, true, "select b.m_uid from QPtBuchung b order by b.m_ta_nummer", ZenlatroUID.class);
		assertEquals(List.of(buchungen), Werte(daten, false, "select r.m_auslagen_liste from QPtRechnung r", List.class));
		// The open item named booking 502, so it must now hold the second new UID.
		assertEquals(List.of(List.of(buchungen.get(1))), Werte(daten, false, "select r.m_op_liste from QPtRechnung r", List.class));
		ZenlatroUID kreis = Werte(daten, true, "select k.m_uid from QPtBuchungsKreis k", ZenlatroUID.class).get(0);
		// Each period refers to its circle by the circle's UID as text.
		assertEquals(List.of(kreis.toString(), kreis.toString()), Werte(daten, true, "select p.m_kreis_uid from QPtBuchungsPeriode p", String.class));
		// The rules file under the old prefix was removed, and its content now sits under the
		// bookkeeping prefix and the circle's new UID.
		assertFalse(new File(daten + "/kontologik/1_" + alte_kontologik).exists());
		assertEquals("Kontologik Kreis 1", Files.readString(new File(daten + "/kontologik/11_" + kreis.GetUID() + ".klg").toPath()));
		// RVG 2025: eine Vorlage je Vorlage 2021, Gebühren aus der Tabelle 2025, "Vereinbarung" übernommen
		String gebuehren_2025 = Werte(daten, false, "select v.m_gebuehren from QPtGebuehrVorlage v where v.m_jahr = 2025", String.class).get(0);
		assertTrue(gebuehren_2025.contains("\"3100\"") && gebuehren_2025.contains("\"Vereinbarung\""), gebuehren_2025);
		assertEquals(List.of("Klage"), Werte(daten, false, "select v.m_name from QPtGebuehrVorlage v where v.m_jahr = 2025", String.class));
		assertEquals(List.of("Briefeingangskorb"), Werte(daten, false, "select b.m_briefeingangskorb.m_name from QPtBearbeiter b", String.class));
		// Sicherung neben der Datenbank, Zeitpunkt gespeichert
		assertEquals(1, new File(daten, "db").list((dir, name) -> name.startsWith("anwalt.objectdb_" + Calendar.getInstance().get(Calendar.YEAR) + "_")).length);
		assertTrue(ServerConfig.GetConfig().IsKey("LAST_SERVER_BACKUP"));

		// Reset so that the checks of the second run see only its own output.
		m_ausgabe.reset();
		// A second run on the updated database must find nothing to do and must leave the version
		// at 5050.
		Update.DoUpdate();

		assertTrue(Ausgabe().contains("Die Datenbank ist aktuell"), Ausgabe());
		assertFalse(Ausgabe().contains("Update auf Version"));
		assertEquals(5050, Version(daten));
	}

	static long Zahl(String daten, boolean buchhaltung, String klasse) {
		return Werte(daten, buchhaltung, "select count(o) from " + klasse + " o", Long.class).get(0);
	}

	@Test
	void Version5035BautEmailSucheEinmalNeu() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		TestDaten.Anlegen(daten, client_manager -> {
			// Starting at 5035 means the 5.035 migration counts as done, yet the email search
			// rebuild still runs once.
			TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5035, "");
			TestDaten.Neu(client_manager.GetEntityManager(), new QPtEmail(), "Anfrage", "Guten Tag");
		});

		Update.DoUpdate();

		assertTrue(Ausgabe().contains("Sucheinträge für Emails erstellen ... ok"), Ausgabe());
		// The 5.035 header does not appear while 5.040 does, so the rebuild runs outside the
		// version steps.
		assertFalse(Ausgabe().contains("Update auf Version 5.035"));
		assertTrue(Ausgabe().contains("Update auf Version 5.040"));
		assertEquals(List.of("anfrage guten tag"), Werte(daten, false, "select e.m_such_eintrag from QPtEmail e", String.class));
		// The key in server.properties records that the rebuild has been done.
		assertTrue(Files.readString(new File(m_temp, "install/config/server.properties").toPath()).contains("DB_UPDATE_5035_EMAIL=JA"));
		assertEquals(5050, Version(daten));
	}

	@Test
	void PilotkundeBei5050OhneSchluessel() throws Exception {
		// The preset key together with version 5050 makes the update run its supplementary step
		// for pilot installations.
		String daten = TestDaten.Installation(m_temp, List.of("DB_UPDATE_5040_RVG=JA"), List.of());
		TestDaten.Anlegen(daten, client_manager -> {
			TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5050, "");
			TestDaten.Bearbeiter(client_manager.GetEntityManager(), "Anna Muster", "");
		});

		Update.DoUpdate();

		assertTrue(Ausgabe().contains("Ergänzungsupdate auf Version 5.050 für Pilotkunden"), Ausgabe());
		assertEquals(List.of("Briefeingangskorb"), Werte(daten, false, "select b.m_briefeingangskorb.m_name from QPtBearbeiter b", String.class));
		// The key marks the supplementary update as done, so the second run below leaves it out.
		assertTrue(Files.readString(new File(m_temp, "install/config/server.properties").toPath()).contains("DB_UPDATE_5050_PILOTKUNDEN=JA"));

		m_ausgabe.reset();
		Update.DoUpdate();

		assertTrue(Ausgabe().contains("Die Datenbank ist aktuell"), Ausgabe());
		assertFalse(Ausgabe().contains("Pilotkunden"));
	}

	@Test
	void OhneKanzleidatenAelterAls4500UndVersionAusKonfiguration() throws Exception {
		// Each case uses its own subfolder, because Installation always writes into install and
		// daten below the folder it is given.
		String daten = TestDaten.Installation(new File(m_temp, "leer"), List.of(), List.of());
		TestDaten.Anlegen(daten, client_manager -> {});
		Update.DoUpdate();
		assertTrue(Ausgabe().contains("Die angemeldete Datenbank enthält keine Daten."), Ausgabe());
		// A database without office data ends the run with exit code -1.
		assertEquals(-1, Update.exit_code);

		daten = TestDaten.Installation(new File(m_temp, "alt"), List.of(), List.of());
		TestDaten.Anlegen(daten, client_manager -> TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 4400, ""));
		m_ausgabe.reset();
		// The first case left exit code -1, so it is reset before the next run.
		Update.exit_code = 0;
		Update.DoUpdate();
		assertTrue(Ausgabe().contains("Die Datenbank ist älter als die Version 4.500"), Ausgabe());
		// The database older than 4500 is left at 4400.
		assertEquals(4400, Version(daten));

		// DB_UPDATE_VON_VERSION takes precedence over the stored version: with 4400 configured, a
		// database stored at 5050 is still reported as older than 4.500, and the exit code stays
		// 0.
		daten = TestDaten.Installation(new File(m_temp, "konfiguriert"), List.of("DB_UPDATE_VON_VERSION=4400"), List.of());
		TestDaten.Anlegen(daten, client_manager -> TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5050, ""));
		m_ausgabe.reset();
		Update.DoUpdate();
		assertTrue(Ausgabe().contains("Die Datenbank ist älter als die Version 4.500"), Ausgabe());
		assertEquals(0, Update.exit_code);
	}

	@Test
	void MobileUndArchivDatenbank() throws Exception {
		// Only the configuration is needed here; the databases live in separate folders chosen
		// with SetDbDir.
		TestDaten.Installation(m_temp, List.of(), List.of());
		String mobil = new File(m_temp, "mobil").getAbsolutePath();
		// The mobile database starts at 5035 and must end at 5050.
		TestDaten.Anlegen(mobil, client_manager -> TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5035, ""));
		Update.SetDbDir(mobil);
		Update.m_mobil = true;
		Update.DoUpdate();
		assertEquals(5050, Version(mobil), Ausgabe());

		String archiv = new File(m_temp, "archiv").getAbsolutePath();
		// The archive database is created empty, without office data, and still ends at 5050 with
		// exit code 0, unlike the empty main database in the previous test.
		TestDaten.Anlegen(archiv, client_manager -> {});
		Update.SetDbDir(archiv);
		Update.m_mobil = false;
		Update.m_archiv = true;
		Update.DoUpdate();
		assertEquals(5050, Version(archiv), Ausgabe());
		assertEquals(0, Update.exit_code);
	}

	/**
	 * Führt das Update aus, während ein anderes Programm die Hauptdatenbank zum Schreiben sperrt.
	 */
	static void Gesperrt(String daten) throws Exception {
		// Opens the main database file directly through the SQLite JDBC driver, beside the
		// program's own connection.
		try (Connection sperre = DriverManager.getConnection("jdbc:sqlite:" + daten + "/db/anwalt.objectdb");
			Statement befehl = sperre.createStatement()) {
			// BEGIN IMMEDIATE takes the SQLite write lock at once and holds it while DoUpdate
			// runs, so the update's writes fail.
			befehl.execute("begin immediate");
			Update.DoUpdate();
			// Rolling back releases the lock; if DoUpdate throws, closing the connection in
			// try-with-resources releases it as well.
			befehl.execute("rollback");
		}
	}

	@Test
	void FehlerInEinemSchrittBrichtAb() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of("DB_UPDATE_VON_VERSION=4500"), List.of());
		Datenbank4500(daten);
		// A directory at the path SQLite uses for the rollback journal keeps the update from
		// writing, so the first step fails.
		File journal = new File(daten, "db/anwalt.objectdb-journal");
		journal.mkdir();

		Update.DoUpdate();

		// The directory is removed before the database is read again for the version check.
		journal.delete();
		assertTrue(Ausgabe().contains("Update wurde wegen eines Fehlers abgebrochen"), Ausgabe());
		assertFalse(Ausgabe().contains("Neue Version ist"));
		assertEquals(4500, Version(daten));
		// keine folgenden Schritte, keine einmaligen Schritte als erledigt vermerkt
		assertEquals(-1, Update.exit_code);
		String server = Files.readString(new File(m_temp, "install/config/server.properties").toPath());
		assertFalse(server.contains("DB_UPDATE_5040") || server.contains("DB_UPDATE_5050"), server);

		// ein Fehler beim Zuordnen der Unterakten beendet das Update vor dem nächsten Schritt
		daten = TestDaten.Installation(new File(m_temp, "akten"), List.of(), List.of());
		TestDaten.Anlegen(daten, client_manager -> {
			TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 4500, "");
			TestDaten.Akte(client_manager.GetEntityManager(), "Hauptakte", TestDaten.Akte(client_manager.GetEntityManager(), "Unterakte"));
		});
		m_ausgabe.reset();
		Update.exit_code = 0;
		Gesperrt(daten);
		assertTrue(Ausgabe().contains("Zuordnung Akte -> Unterakte aktualisieren ... error"), Ausgabe());
		// The foko step follows the sub-file step, so its label must not appear.
		assertFalse(Ausgabe().contains("Fokos uids übernehmen"));
		assertEquals(-1, Update.exit_code);
		assertEquals(4500, Version(daten));

		// ein Fehler beim Ergänzungsupdate für Pilotkunden lässt den Schlüssel offen
		daten = TestDaten.Installation(new File(m_temp, "pilot"), List.of("DB_UPDATE_5040_RVG=JA"), List.of());
		TestDaten.Anlegen(daten, client_manager -> {
			TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5050, "").UpdatePrimaryKey();
			TestDaten.Bearbeiter(client_manager.GetEntityManager(), "Anna Muster", "").UpdatePrimaryKey();
		});
		m_ausgabe.reset();
		Update.exit_code = 0;
		Gesperrt(daten);
		// Here the failure shows as an ERROR line naming UpdatePilotkunden, not as a step result.
		assertTrue(Ausgabe().contains("ERROR: UpdatePilotkunden"), Ausgabe());
		assertEquals(-1, Update.exit_code);
		// The path includes pilot because this installation was built in that subfolder.
		assertFalse(Files.readString(new File(m_temp, "pilot/install/config/server.properties").toPath()).contains("DB_UPDATE_5050_PILOTKUNDEN"));
	}
}
