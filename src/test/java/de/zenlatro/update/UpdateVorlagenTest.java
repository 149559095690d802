/*
 * Runs the import of templates, layouts and apps from the installation folder against test
 * databases, and checks what it imports, replaces, exports and rejects. Each test writes files
 * below the install directory and a VERSION line into local.properties, then runs the import
 * through Lauf. Lauf resets UpdateDBCore's static state and returns the state in which the run
 * ended. Zeilen filters the captured console output to compare the names reported. Several tests
 * run twice to show that a change is made only once.
 */
package de.zenlatro.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlatro.config.local.Config;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.core.appengine.ZenlatroAppParam;
import de.zenlatro.jpa.app.AppTransferHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;
import de.zenlatro.jpa.verwaltung.ImportExportVerwaltungCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistent.IObjectInfo;
import persistent.QPtTerminVorlage;
import persistent.QPtVorlage;
import persistent.TestDaten;

/**
 * Der Import der mitgelieferten Vorlagen und Apps, wie UpdateVorlagen.main ihn im Konsolenmodus aufruft.
 * UpdateVorlagen merkt sich die Schlüssel der Vorlagen statisch, daher hat jeder Test eigene Vorlagennamen.
 */
public class UpdateVorlagenTest
{
	/**
	 * A fresh folder for each test; after TestDaten.Installation, Config's install directory
	 * points into it.
	 */
	@TempDir
	File m_temp;

	/**
	 * Buffer for the import's console output; unlike in UpdateTest, it is echoed to the real
	 * console after each test.
	 */
	final ByteArrayOutputStream m_ausgabe = new ByteArrayOutputStream();
	PrintStream m_system_out;

	@BeforeEach
	void Vorbereiten() {
		m_system_out = System.out;
		System.setOut(new PrintStream(m_ausgabe, true, StandardCharsets.UTF_8));
		// Only console mode is set here; the database path and the state are set for each run in
		// Lauf.
		Update.SetConsole(true);
	}

	@AfterEach
	void Aufraeumen() {
		System.setOut(m_system_out);
		// Echoes the captured output so that a failing test still shows what the import printed.
		m_system_out.println(Ausgabe());
	}

	String Ausgabe() {
		return m_ausgabe.toString(StandardCharsets.UTF_8);
	}

	static String Lauf(String daten) {
		// The static state keeps the value of the previous run, so it is put back to prepare
		// before every run.
		UpdateDBCore.m_state = UpdateDBCore.State.prepare;
		UpdateDBCore.SetDbPath(daten);
		UpdateVorlagen.DoUpdate();
		// The state name, "finished" or "error" in these tests, tells whether the import
		// completed.
		return UpdateDBCore.m_state.name();
	}

	List<String> Zeilen(String beginn) {
		// Keeps the lines that contain the marker and returns the text after its first occurrence;
		// the line "... Import der Vorlage Brief" yields "Brief".
		return Ausgabe().lines().filter(z -> z.contains(beginn)).map(z -> z.substring(z.indexOf(beginn) + beginn.length())).toList();
	}

	/**
	 * Legt die Datei der Vorlage (Beschreibung "Datei") mit dem Präfix in install/vorlagen ab;
	 * die Vorlage in der Datenbank behält die Beschreibung "alt".
	 */
	static <T extends IObjectInfo> T Datei(T vorlage, String praefix) {
		// The export goes to a sibling of the install directory, so its files can then be moved
		// into install/vorlagen.
		String export = Config.GetInstallDir() + "/../export";
		// The exported file carries "Datei" in field 18806 while the object in the database is set
		// back to "alt", so a later query shows which templates were replaced from the file.
		vorlage.SetDaten(18806, "Datei");
		assertTrue(ImportExportVerwaltungCore.ExportVorlage(export, vorlage));
		vorlage.SetDaten(18806, "alt");
		File vorlagen = new File(Config.GetInstallDir() + "/install/vorlagen");
		vorlagen.mkdirs();
		// Every file in the export folder is moved, which empties the folder for the next call;
		// renameTo must succeed or the test fails.
		for (File datei : new File(export).listFiles()) {
			assertTrue(datei.renameTo(new File(vorlagen, praefix + datei.getName())));
		}
		return vorlage;
	}

	/**
	 * A minimal HTML mail with the given markup in its head, used as file content for layouts and
	 * templates.
	 */
	static byte[] Eml(String html) {
		return ("Content-Type: text/html; charset=UTF-8\r\n\r\n<html><head>" + html + "</head><body><p>Hallo</p></body></html>\r\n").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void ImportNachDateiname() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=5000"));
		// UIDs of the templates that stay in the database, used to tell replaced ones (same UID)
		// from newly created ones.
		List<ZenlatroUID> uids = new ArrayList<ZenlatroUID>();
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			// The expected results show what the prefixes do: an "x_" file replaces its template,
			// an "mx_" file replaces it only if the user has not changed it (Mahnung is marked as
			// changed), and a file without a prefix is imported only when no such template exists.
			uids.add(Datei(TestDaten.DocVorlage(em, "Brief", 1, false, "docx", ""), "x_").GetZenlatroUID());
			uids.add(Datei(TestDaten.DocVorlage(em, "Mahnung", 2, true, "docx", ""), "mx_").GetZenlatroUID());
			uids.add(Datei(TestDaten.DocVorlage(em, "Vollmacht", 3, false, "docx", ""), "mx_").GetZenlatroUID());
			uids.add(Datei(TestDaten.DocVorlage(em, "Klage", 4, false, "docx", ""), "").GetZenlatroUID());
			uids.add(Datei(TestDaten.Neu(em, new QPtTerminVorlage(), "Besprechung", ""), "").GetZenlatroUID());
			// The template is removed after the export, so only its file remains and the import
			// has to create it anew.
			em.remove(Datei(TestDaten.DocVorlage(em, "Antrag", 5, false, "docx", ""), ""));
		});

		// The second pass shows that Antrag is not imported again once it exists, while Brief and
		// Vollmacht are replaced on every run.
		for (List<String> importiert : List.of(List.of("Antrag", "Vollmacht", "Brief"), List.of("Vollmacht", "Brief"))) {
			m_ausgabe.reset();
			assertEquals("finished", Lauf(daten));

			// ersetzte Vorlagen mit dem Inhalt der Datei unter ihrer alten UID, jede nur einmal
			assertEquals(importiert, Zeilen("Import der Vorlage "));
			List<String> vorlagen = TestDaten.Abfrage(daten, false, "select v from QPtVorlage v order by v.m_name", QPtVorlage.class).stream()
					.map(v -> v.GetDatenText(1912) + ":" + v.GetDatenText(20306) + (uids.contains(v.GetZenlatroUID()) ? "" : ":neu")).toList();
			// Sorted by name; ":neu" marks Antrag as the only object whose UID was not collected
			// when the data was created.
			assertEquals(List.of("Antrag:Datei:neu", "Besprechung:alt", "Brief:Datei", "Klage:alt", "Mahnung:alt", "Vollmacht:Datei"), vorlagen);
		}
	}

	@Test
	void FehlerNimmtDenGanzenImportZurueck() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4411"));
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			em.remove(Datei(TestDaten.DocVorlage(em, "Vertrag", 41, false, "docx", ""), "x_"));
			// An unreadable value in this fee template makes the run end in error.
			TestDaten.GebuehrVorlage(em, "Defekt", 2021, List.of()).SetDaten(21000, "kein Gebührenverzeichnis");
		});

		assertEquals("error", Lauf(daten));

		// The template import was reported, yet no document template remains, so the whole run was
		// rolled back.
		assertEquals(List.of("Vertrag"), Zeilen("Import der Vorlage "));
		assertEquals(List.of(), TestDaten.Abfrage(daten, false, "select v.m_name from QPtDocVorlage v", String.class));
	}

	@Test
	void ExportGeaenderterDokumentvorlagen() throws Exception {
		// VERSION 5000 and BUILD 7 give the export folder name 5000b7.
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=5000", "BUILD=7"));
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.DocVorlage(em, "Schriftsatz", 11, true, "docx", "");
			TestDaten.DocVorlage(em, "Notiz", 12, false, "docx", "");
		});

		Lauf(daten);

		// Only the template the user changed is exported, named after its name and id: Schriftsatz
		// and 11 give Schriftsatz_11.xml.zip.
		assertArrayEquals(new String[] { "Schriftsatz_11.xml.zip" }, new File(Config.GetVorlagenExportDir() + "/5000b7").list());
		assertTrue(Ausgabe().contains("1 ok, 0 failed"));
	}

	@Test
	void Mailvorlagen4100() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4200"));
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			// Only the first mail template gets document type 120; the results show it is exported
			// to work/vorlagen and removed from the database, while the other one stays.
			TestDaten.DokumentTyp(TestDaten.DocVorlage(em, "Mail alt", 21, false, "mailzip", ""), 120);
			TestDaten.DocVorlage(em, "Mail Brief", 22, false, "mailzip", "");
		});
		// Builds install/layout/mail_layout_eml.xml.zip as a zip that holds the properties XML of
		// a layout object.
		Properties layout = new Properties();
		layout.setProperty("0", "QPtLayoutDatei");
		layout.setProperty("20", "{\"m_name\":\"mail_layout\",\"m_layout_typ\":131}");
		new File(Config.GetInstallDir() + "/install/layout").mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Config.GetInstallDir() + "/install/layout/mail_layout_eml.xml.zip"))) {
			zip.putNextEntry(new ZipEntry("mail_layout_eml.xml"));
			layout.storeToXML(zip, null);
		}

		// Two runs without resetting the output; the single layout line in Zeilen shows that the
		// layout is imported only once.
		Lauf(daten);
		Lauf(daten);

		assertArrayEquals(new String[] { "Mail alt_21.xml.zip" }, new File(Config.GetWorkDir() + "/vorlagen").list());
		assertEquals(List.of("Mail Brief"), TestDaten.Abfrage(daten, false, "select v.m_name from QPtDocVorlage v", String.class));
		assertEquals(List.of("mail_layout"), TestDaten.Abfrage(daten, false, "select l.m_name from QPtLayoutDatei l", String.class));
		assertEquals(List.of("mail_layout"), Zeilen("Import des Layouts "));

		// ohne Exportordner bleiben die alten Mailvorlagen erhalten
		daten = TestDaten.Installation(new File(m_temp, "ohne_export"), List.of(), List.of("VERSION=4200"));
		TestDaten.Anlegen(daten, client_manager -> TestDaten.DokumentTyp(TestDaten.DocVorlage(client_manager.GetEntityManager(), "Mail behalten", 23, false, "mailzip", ""), 120));
		// A plain file named vorlagen takes the place of the export folder, so the old mail
		// template has to be kept.
		new File(Config.GetWorkDir()).mkdirs();
		assertTrue(new File(Config.GetWorkDir(), "vorlagen").createNewFile());
		Lauf(daten);
		assertEquals(List.of("Mail behalten"), TestDaten.Abfrage(daten, false, "select v.m_name from QPtDocVorlage v", String.class));
	}

	@Test
	void Mailabstaende4300() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4300"));
		// This template already contains the paragraph margin style and is the case that must stay
		// unchanged.
		byte[] reply = Eml("<style type=\"text/css\">p { margin-top:0; margin-bottom:0; }</style>");
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			// The layout starts without the style, and the import is expected to add it.
			TestDaten.LayoutDatei(em, "mail_layout", 131, Eml(""));
			TestDaten.DocVorlage(em, "Email Reply", 51, false, "eml", "").SetDaten(4300, reply);
		});

		Lauf(daten);

		String layout = new String(TestDaten.Abfrage(daten, false, "select l.m_layout_datei from QPtLayoutDatei l", byte[].class).get(0), StandardCharsets.UTF_8);
		assertTrue(layout.contains("p { margin-top:0; margin-bottom:0; }"), layout);
		// The template bytes must stay the same, and the output must not name the template.
		assertArrayEquals(reply, TestDaten.Abfrage(daten, false, "select v.m_vorlage_datei from QPtDocVorlage v", byte[].class).get(0));
		assertTrue(Ausgabe().contains("mail_layout: Abstand der Absätze anpassen"));
		assertFalse(Ausgabe().contains("email_reply"));
	}

	@Test
	void Rechnungscode4400() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4400"));
		TestDaten.Anlegen(daten, client_manager -> TestDaten.DocVorlage(client_manager.GetEntityManager(), "Rechnung", 61, false, "docx", "alter Code"));

		// Two runs: the build code is replaced by the bundled invoice code, and the message
		// appears once, so the second run finds nothing to change.
		Lauf(daten);
		Lauf(daten);

		assertEquals(List.of(UpdateVorlagen4400.ReadJavaWirtschaftsrechnung()), TestDaten.Abfrage(daten, false, "select v.m_build_code from QPtDocVorlage v", String.class));
		assertEquals(1, Zeilen("Rechnung.docx: aktualisiert").size());
	}

	@Test
	void Gebuehren4411() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4411"));
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.GebuehrVorlage(em, "Vergleich 2021", 2021, List.of(TestDaten.Gebuehr("3100", "1.3"), TestDaten.Gebuehr("1000", "1.5")));
			TestDaten.GebuehrVorlage(em, "Vergleich 2013", 2013, List.of(TestDaten.Gebuehr("1000", "1.5")));
		});

		Lauf(daten);

		// Ordered by year, index 0 is the 2013 template and index 1 the 2021 one.
		List<String> gebuehren = TestDaten.Abfrage(daten, false, "select v.m_gebuehren from QPtGebuehrVorlage v order by v.m_jahr", String.class);
		assertFalse(gebuehren.get(0).contains("verminderter_satz"));
		// In the 2021 template, fee 1000 with rate 1.5 gains the reduced rate 0.7 and its text.
		assertTrue(gebuehren.get(1).contains("\"satz\":\"1.5\",\"verminderter_satz\":\"0.7\""), gebuehren.get(1));
		assertTrue(gebuehren.get(1).contains("\"vermindert_text\":\"Zahlungsvereinbarung\""), gebuehren.get(1));
		// Splitting on the key yields one more part than there are occurrences, so exactly one fee
		// received a reduced rate.
		assertEquals(1, gebuehren.get(1).split("verminderter_satz").length - 1);
	}

	@Test
	void Terminvorlagen4500() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4500"));
		TestDaten.Anlegen(daten, client_manager -> {
			for (String name : List.of("Termin", "Gerichtstermin", "Besprechungstermin")) {
				TestDaten.Neu(client_manager.GetEntityManager(), new QPtTerminVorlage(), name, "");
			}
		});

		Lauf(daten);

		// The location is shown for all three but is required only for Gerichtstermin and Termin.
		assertEquals(List.of("[Besprechungstermin, true, false]", "[Gerichtstermin, true, true]", "[Termin, true, true]"),
				TestDaten.Abfrage(daten, false, "select v.m_name, v.m_ort_anzeigen, v.m_ort_pflicht from QPtTerminVorlage v order by v.m_name", Object[].class)
						.stream().map(Arrays::toString).toList());
	}

	/**
	 * Writes an app file as properties XML under install/app, with version 2, the given program
	 * version and a fixed signature value.
	 */
	static File App(String name, String programmversion) throws IOException {
		Properties app = new Properties();
		app.setProperty("name", name);
		app.setProperty("version", "2");
		app.setProperty("programmversion", programmversion);
		app.setProperty("inhalt", "Inhalt von " + name);
		app.setProperty("signatur", "AAAA");
		File datei = new File(Config.GetInstallDir() + "/install/app/" + name + ".xsapp");
		datei.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(datei)) {
			app.storeToXML(out, null);
		}
		return datei;
	}

	@Test
	void Apps() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=5000"));
		// Kalender names program version 5000, matching VERSION; Zukunft names 9000, above it.
		File kalender = App("Kalender", "5000");
		App("Zukunft", "9000");
		TestDaten.Anlegen(daten, client_manager -> {});

		Lauf(daten);

		// Both apps are rejected, each with its own reason line, so none is imported.
		assertEquals(List.of("Die Signatur ist ungültig", "Fehlerhafte Versionsnummer 2"), Zeilen("Grund: "));
		assertTrue(Ausgabe().contains("Insgesamt 0 Apps erfolgreich importiert"));
		assertEquals(List.of(), TestDaten.Abfrage(daten, false, "select a.m_name from QPtApp a", String.class));

		// The same Kalender file, loaded and uploaded directly inside a transaction, is stored.
		XToolClientManager client_manager = new XToolClientManager(daten);
		client_manager.StartTransaction();
		AppTransferHelper.UploadInstallAppListTA(List.of(ZenlatroAppParam.LoadFromXml(kalender, true)));
		client_manager.EndTransaction();
		// Logging off closes the database so that Abfrage can open it.
		Network.Abmelden();
		assertEquals(List.of("Kalender"), TestDaten.Abfrage(daten, false, "select a.m_name from QPtApp a", String.class));
	}
}
