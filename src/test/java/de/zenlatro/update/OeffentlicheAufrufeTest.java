/*
 * Calls the update package's public helpers directly, each against a fresh installation in a JUnit
 * temp folder, then checks the files, settings and database rows they leave. Update and
 * UpdateDBCore keep their mode and progress in static fields, so every test starts from the same
 * reset flags with System.out captured. The original os.name and output stream are put back
 * afterwards. Db4oInstallation and Datensicherung build the richer setups: a data folder with the
 * db4o conversion tools, and backup databases created in their own folder and then copied into
 * place. TestDaten.Abfrage reads the stored results back.
 */
package de.zenlatro.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlatro.config.local.Config;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.ZenlatroException;
import de.zenlatro.core.network.helper.ZenlatroUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistent.QPtDatum;
import persistent.QPtObject;
import persistent.QPtRechnung;
import persistent.TestDaten;

/**
 * Die öffentlichen Aufrufe neben Update und Installation, so wie ihre Aufrufer sie nutzen.
 */
public class OeffentlicheAufrufeTest
{
	@TempDir
	File m_temp;

	/**
	 * Receives the console output of the code under test; the PrintStream autoflushes and writes
	 * UTF-8, so umlauts in messages are kept.
	 */
	final ByteArrayOutputStream m_ausgabe = new ByteArrayOutputStream();
	PrintStream m_system_out;
	String m_os_name;

	@BeforeEach
	void Vorbereiten() {
		// Both originals are saved first because tests overwrite os.name and System.out, and
		// Aufraeumen restores exactly these two.
		m_system_out = System.out;
		m_os_name = System.getProperty("os.name");
		System.setOut(new PrintStream(m_ausgabe, true, StandardCharsets.UTF_8));
		// These static flags outlive a test in the same JVM. Console mode, neither mobile nor
		// archive, state prepare and no backup or change recorded is the baseline every test
		// assumes.
		Update.SetConsole(true);
		Update.m_mobil = false;
		Update.m_archiv = false;
		UpdateDBCore.m_state = UpdateDBCore.State.prepare;
		UpdateDBCore.m_backuped = false;
		UpdateDBCore.m_db_changed = false;
	}

	@AfterEach
	void Aufraeumen() {
		System.setProperty("os.name", m_os_name);
		System.setOut(m_system_out);
	}

	/**
	 * Files.readString decodes the whole file as UTF-8.
	 */
	static String Lesen(String pfad) throws IOException {
		return Files.readString(Path.of(pfad));
	}

	@Test
	void Installation5000ErsetztBibliothekspfadNurUnterWindows() throws Exception {
		// The options text ends with a newline. The last check reads the rewritten file line by
		// line, so only the two option lines are compared.
		String optionen = "-Xmx2g\n-Djava.library.path=./jarlib/osx/amd/\n";
		String install = new File(m_temp, "install").getPath();
		String datei = install + "/Zenlatro Kanzleisoftware.vmoptions";
		FileHelper.SaveFileText(optionen, datei, "UTF-8");
		Config.SetInstallDir(install);

		// Under Linux, Start leaves the file alone and writes no .update5000.old copy.
		System.setProperty("os.name", "Linux");
		UpdateInstallation5000.Start();
		assertEquals(optionen, Lesen(datei));
		assertFalse(new File(datei + ".update5000.old").exists());

		System.setProperty("os.name", "Windows 10");
		// Sets Config's private m_install_dir to an empty string by reflection. With that path,
		// Start leaves the file unchanged even under Windows.
		Field install_dir = Config.class.getDeclaredField("m_install_dir");
		install_dir.setAccessible(true);
		install_dir.set(null, "");
		UpdateInstallation5000.Start();
		assertEquals(optionen, Lesen(datei));

		// With the directory set again, main does the rewrite. The original text moves to the
		// .update5000.old copy, and the library path loses its trailing osx/amd/ part, leaving
		// ./jarlib/.
		Config.SetInstallDir(install);
		UpdateInstallation5000.main(new String[0]);
		assertEquals(optionen, Lesen(datei + ".update5000.old"));
		assertEquals(List.of("-Xmx2g", "-Djava.library.path=./jarlib/"), Files.readAllLines(Path.of(datei)));
	}

	/**
	 * Installation mit den Stand-ins aus stubs/db4o; liefert den Datenordner.
	 */
	String Db4oInstallation(String name, String... dateien) throws IOException {
		// Each call builds its own installation under a subfolder of m_temp called name, so
		// separate setups in one test do not share files.
		String daten = TestDaten.Installation(new File(m_temp, name), List.of(), List.of());
		Path quelle = Path.of("stubs/db4o");
		// Files.walk visits a directory before its contents, so Files.copy creates each directory
		// before its files arrive. The root is filtered out because its relative path is empty and
		// would resolve onto the existing install directory.
		try (Stream<Path> pfade = Files.walk(quelle)) {
			for (Path pfad : pfade.filter(pfad -> !pfad.equals(quelle)).toList()) {
				Files.copy(pfad, Path.of(Config.GetInstallDir()).resolve(quelle.relativize(pfad).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		// Each named file is written under data/db with the text alt.
		for (String datei : dateien) FileHelper.SaveFileText("alt", daten + "/db/" + datei, "UTF-8");
		return daten;
	}

	@Test
	void DoUpdateFromDB4oStartetDieWerkzeuge() throws Exception {
		System.setProperty("os.name", "Linux");
		String daten = Db4oInstallation("gut", "anwalt.yap");
		assertFalse(UpdateJPAHelper.IsObjectDB());
		// With a .yap present, all four tool exit codes are 0, the file is renamed to
		// anwalt.yap_old, IsObjectDB turns true and TEMP_DIR is removed.
		UpdateJPAHelper.JPAUpdateParam ergebnis = UpdateJPAHelper.DoUpdateFromDB4o();
		assertEquals(List.of(0, 0, 0, 0), List.of(ergebnis.m_exit_change_vorlagen, ergebnis.m_exit_check_uid, ergebnis.m_exit_db4o_export, ergebnis.m_exit_jpa_import));
		assertTrue(new File(daten + "/db/anwalt.yap_old").exists());
		assertFalse(new File(daten + "/db/anwalt.yap").exists());
		assertTrue(UpdateJPAHelper.IsObjectDB());
		assertFalse(new File(UpdateJPAHelper.TEMP_DIR).exists());

		// With no .yap but an existing anwalt.objectdb, all four exit codes are 1 and the output
		// lands in anwalt.objectdb_new beside it. IsObjectDB stays false, and TEMP_DIR is still
		// removed.
		daten = Db4oInstallation("ohne_yap", "anwalt.objectdb");
		ergebnis = UpdateJPAHelper.DoUpdateFromDB4o();
		assertEquals(List.of(1, 1, 1, 1), List.of(ergebnis.m_exit_change_vorlagen, ergebnis.m_exit_check_uid, ergebnis.m_exit_db4o_export, ergebnis.m_exit_jpa_import));
		assertTrue(new File(daten + "/db/anwalt.objectdb_new").exists());
		assertFalse(UpdateJPAHelper.IsObjectDB());
		assertFalse(new File(UpdateJPAHelper.TEMP_DIR).exists());

		Db4oInstallation("ohne_import", "anwalt.yap");
		// Without the JPAImport entry in the install directory, DoUpdateFromDB4o throws an
		// IOException naming the database import instead of returning exit codes.
		Files.delete(Path.of(Config.GetInstallDir(), "JPAImport"));
		IOException fehler = assertThrows(IOException.class, UpdateJPAHelper::DoUpdateFromDB4o);
		assertTrue(fehler.getMessage().contains("Import der Datenbank"));
	}

	/**
	 * Datenbank in einem eigenen Datenordner, als Datensicherung datei im Datenordner abgelegt.
	 */
	static void Datensicherung(String daten, String datei, int version, long... buchungen) throws IOException {
		// The source folder is daten followed by, for example, _quelle_5040_501, so calls with
		// another version or first booking build a separate database. buchungen needs at least one
		// number, or indexing it throws.
		String quelle = daten + "_quelle_" + version + "_" + buchungen[0];
		FileHelper.CreateDir(quelle + "/db");
		TestDaten.Anlegen(quelle, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			// Version 0 skips the office data, which gives a backup without Kanzleidaten. Bookings
			// get running numbers 1, 2, and so on, in argument order.
			if (version > 0) TestDaten.Kanzleidaten(em, version, "");
			for (int ta = 0; ta < buchungen.length; ta++) TestDaten.Buchung(em, buchungen[ta], ta + 1, 1);
		});
		// The target's parent folders are created first because datei may lie several levels deep,
		// as in backup/x/y.
		FileHelper.CreateDir(new File(daten + "/" + datei).getParent());
		FileHelper.copyFile(quelle + "/db/anwalt.objectdb", daten + "/" + datei);
	}

	@Test
	void UpdateAuslagenRepairOrdnetAlteUIDsNeuZu() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		// The current bookings 9001 and 9002 in the accounting database get running numbers 1 and
		// 2. The invoice still names the old DB_ANWALT UIDs 501 and 502 as expenses, and its OP
		// list holds only 502.
		List<ZenlatroUID> neu = List.of(new ZenlatroUID(9001, ZenlatroUID.DB_BUCHHALTUNG), new ZenlatroUID(9002, ZenlatroUID.DB_BUCHHALTUNG));
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.Kanzleidaten(em, 5040, "");
			for (int ta = 0; ta < neu.size(); ta++) TestDaten.Buchung(client_manager.GetBHManager(), neu.get(ta), ta + 1, 1);
			List<ZenlatroUID> alt = List.of(new ZenlatroUID(501, ZenlatroUID.DB_ANWALT), new ZenlatroUID(502, ZenlatroUID.DB_ANWALT));
			TestDaten.Auslagen(TestDaten.Rechnung(em, 7, "", alt.subList(1, 2)), alt);
		});
		// Points UpdateDBCore at this data folder and marks it running before the repair step is
		// called on its own.
		UpdateDBCore.SetDbPath(daten);
		UpdateDBCore.SetRunning();
		String kopie = daten + "/db/anwalt.auslagen.objectdb";

		// With no backup at all, the repair refuses.
		assertTrue(assertThrows(ZenlatroException.class, UpdateDB5040::UpdateAuslagenRepair).getMessage().startsWith("Keine passende Datensicherung"));

		// A 5040 backup is rejected because the repair needs version 5.035 or older. That attempt
		// leaves the working copy anwalt.auslagen.objectdb behind, so it is deleted before the
		// next try.
		Datensicherung(daten, "backup/x/anwalt.objectdb_2025_1_1_1_1", 5040, 501, 502);
		assertTrue(assertThrows(ZenlatroException.class, UpdateDB5040::UpdateAuslagenRepair).getMessage().contains("5.035 oder älter"));
		Files.delete(Path.of(kopie));

		// The same path is overwritten by a backup without office data, which fails as well.
		Datensicherung(daten, "backup/x/anwalt.objectdb_2025_1_1_1_1", 0, 501, 502);
		assertTrue(assertThrows(ZenlatroException.class, UpdateDB5040::UpdateAuslagenRepair).getMessage().contains("keine Kanzleidaten"));
		Files.delete(Path.of(kopie));

		// die älteste Sicherung gilt: 5035 zwei Ebenen unter backup/, die neuere 5040 in db/
		Datensicherung(daten, "backup/x/y/anwalt.objectdb_2025_1_1_1_1", 5035, 501, 502);
		Datensicherung(daten, "db/anwalt.objectdb_2025_2_2_2_2", 5040, 601, 602);
		new File(daten + "/backup/x/anwalt.objectdb_2025_1_1_1_1").delete();
		// The 5035 backup is aged by 86400000 ms, one day, while the 5040 one under db/ stays
		// newer. The earlier backup/x file is removed, so only these two are left.
		new File(daten + "/backup/x/y/anwalt.objectdb_2025_1_1_1_1").setLastModified(System.currentTimeMillis() - 86400000L);
		// Backup and current bookings share the running numbers 1 and 2. The expected lists pair
		// 501 with 9001 and 502 with 9002 in both the expense list and the OP list.
		UpdateDB5040.UpdateAuslagenRepair();
		assertTrue(new File(kopie).exists());
		assertEquals(List.of(neu), TestDaten.Abfrage(daten, false, "select r.m_auslagen_liste from QPtRechnung r", List.class));
		assertEquals(List.of(neu.subList(1, 2)), TestDaten.Abfrage(daten, false, "select r.m_op_liste from QPtRechnung r", List.class));
	}

	@Test
	void UpdateEdaConfigUebertraegtParameter() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		// Office data at 5035 carries a parameter set to 1 and a text of court codes. The expected
		// JSON holds m_kanzleiweit true, m_postfach 1 and one m_mahngerichte entry per numeric
		// code. The leading space of KENNUNG-B is trimmed and the AKTIV line is dropped.
		TestDaten.Anlegen(daten, client_manager -> TestDaten.Kanzleidaten(client_manager.GetEntityManager(), 5035,
				"PARAM_USER_POSTEINGANG_FOR_AUTOIMPORT=1", "", "1100=KENNUNG-A\n2200= KENNUNG-B\nAKTIV=ja"));
		UpdateDBCore.SetDbPath(daten);
		UpdateDBCore.SetRunning();
		UpdateDB5040.UpdateEdaConfig();
		assertEquals(List.of("{\"m_kanzleiweit\":true,\"m_postfach\":1,\"m_mahngerichte\":{\"1100\":{\"m_kennung\":\"KENNUNG-A\"},\"2200\":{\"m_kennung\":\"KENNUNG-B\"}}}"),
				TestDaten.Abfrage(daten, false, "select k.m_eda_einstellungen from QPtKanzleiDaten k", String.class));
	}

	@Test
	void BearbeiterMailBei4500() throws Exception {
		// The config states VERSION=4500 and the office data holds two named mail accounts. Each
		// user names one account, and the update copies that account's sender address to the user.
		String daten = TestDaten.Installation(m_temp, List.of(), List.of("VERSION=4500"));
		String konten = "{\"m_konten\":[{\"m_name\":\"Kanzlei\",\"m_absender\":\"kanzlei@example.org\"},{\"m_name\":\"Privat\",\"m_absender\":\"privat@example.org\"}]}";
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.Kanzleidaten(em, 4500, "", konten, "");
			TestDaten.Bearbeiter(em, "A Muster", "Kanzlei");
			// This user names an account that does not exist and ends with an empty sender,
			// although an old address was written under key 15999 beforehand.
			TestDaten.Bearbeiter(em, "B Muster", "Unbekannt").SetDaten(15999, "alt@example.org");
			TestDaten.Bearbeiter(em, "C Muster", "Privat");
		});
		UpdateDBCore.SetDbPath(daten);
		// The query sorts by name, which matches creation order here, so the expected list lines
		// up with the three users.
		UpdateDBBearbeiterMail.Update();
		assertEquals(List.of("kanzlei@example.org", "", "privat@example.org"),
				TestDaten.Abfrage(daten, false, "select b.m_mail_absender from QPtBearbeiter b order by b.m_name", String.class));
	}

	@Test
	void UpdateDB4500IndiziertLinks() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		// SetBulkImport sets a static flag that QPtObject itself has no method to clear. It
		// therefore applies to every object stored afterwards in this JVM.
		QPtObject.SetBulkImport();
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.Kanzleidaten(em, 4400, "");
			// The text holds two links. UpdateDB4500 is expected to index both, in order and
			// separated by a newline, and to raise the stored version from 4400 to 4500.
			TestDaten.Neu(em, new QPtDatum(), "Termin", "siehe https://example.org/akte und http://example.org/b");
		});
		// eine neue Installation beendet den Massenimport
		TestDaten.Installation(m_temp, List.of(), List.of());
		UpdateDBCore.SetDbPath(daten);
		UpdateDBCore.SetRunning();
		UpdateDB4500.Start();
		assertEquals(List.of("https://example.org/akte\nhttp://example.org/b"), TestDaten.Abfrage(daten, false, "select d.m_link_index from QPtDatum d", String.class));
		assertEquals(List.of(4500), TestDaten.Abfrage(daten, false, "select k.m_version from QPtKanzleiDaten k", Integer.class));
	}

	@Test
	void BackupEinmalTaeglichUndWiederherstellen() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		// The database and its recovery file ending in $ are plain text here, so their copies can
		// be compared by content.
		FileHelper.SaveFileText("db", daten + "/db/anwalt.objectdb", "UTF-8");
		FileHelper.SaveFileText("recovery", daten + "/db/anwalt.objectdb$", "UTF-8");
		UpdateDBCore.SetDbPath(daten);
		UpdateDBCore.CreateBackup();
		String bak_dir = UpdateDBCore.GetUpdateDir();
		assertEquals("db", Lesen(bak_dir + "/anwalt.objectdb"));
		assertEquals("recovery", Lesen(bak_dir + "/anwalt.objectdb$"));
		// A fresh backup alone does not ask for a restore; IsRestoreBackup turns true only once
		// m_db_changed records a change.
		assertFalse(UpdateDBCore.IsRestoreBackup());
		UpdateDBCore.m_db_changed = true;
		assertTrue(UpdateDBCore.IsRestoreBackup());

		// Even with m_backuped reset and the database changed, a second CreateBackup keeps the
		// first copy, and the restore check reads false again afterwards.
		UpdateDBCore.m_backuped = false;
		FileHelper.SaveFileText("geaendert", daten + "/db/anwalt.objectdb", "UTF-8");
		UpdateDBCore.CreateBackup();
		assertEquals("db", Lesen(bak_dir + "/anwalt.objectdb"));
		assertFalse(UpdateDBCore.IsRestoreBackup());
	}

	@Test
	void VerzeichnisseFehlerlogUndDefragmentierung() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		FileHelper.SaveFileText("s", daten + "/sync/a.txt", "UTF-8");
		FileHelper.SaveFileText("i", daten + "/search/b.txt", "UTF-8");
		// The existing sync and search folders are renamed rather than deleted, each with a time
		// stamp suffix of the form dd-dd-yyyy dd-dd, so exactly two such folders are expected.
		UpdateDBCore.SyncVerzeichnisUmbenennen();
		UpdateDBCore.SearchVerzeichnisUmbenennen();
		assertFalse(new File(daten + "/sync").exists());
		assertFalse(new File(daten + "/search").exists());
		List<String> ordner = Stream.of(new File(daten).list()).filter(n -> n.matches("(sync|search)_\\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d")).toList();
		assertEquals(2, ordner.size());

		// Entries are appended to log/update_error.log under the install directory. Each entry is
		// the step text, a line "Error:" with the message, then stack trace lines starting with a
		// tab.
		UpdateDBCore.AddUpdateError("Schritt eins", new IllegalStateException("kaputt"));
		UpdateDBCore.AddUpdateError("Schritt zwei", new IOException("fehlt"));
		String log = Lesen(Config.GetInstallDir() + "/log/update_error.log");
		assertTrue(log.matches("(?s)Schritt eins\\RError: kaputt\\R\tat .*Schritt zwei\\RError: fehlt\\R\tat .*"));

		String server = Config.GetInstallDir() + "/config/server.properties";
		// Neither a mobile nor an archive run sets defragmentation; only the plain run writes
		// DEFRAGMENTATION=JA into config/server.properties.
		Update.m_mobil = true;
		Update.SetDefragmentation();
		Update.m_mobil = false;
		Update.m_archiv = true;
		Update.SetDefragmentation();
		assertFalse(Update.IsDefragmentation());
		Update.m_archiv = false;
		Update.SetDefragmentation();
		assertTrue(Update.IsDefragmentation() && Lesen(server).contains("DEFRAGMENTATION=JA"));
		// ClearDefragmentation returns true and removes the key from server.properties entirely,
		// not just its value.
		assertTrue(Update.ClearDefragmentation());
		assertFalse(Update.IsDefragmentation() || Lesen(server).contains("DEFRAGMENTATION"));
	}
}
