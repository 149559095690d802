package de.zenlatro.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.network.helper.ZenlatroUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
	@TempDir
	File m_temp;

	final ByteArrayOutputStream m_ausgabe = new ByteArrayOutputStream();
	PrintStream m_system_out;

	@BeforeEach
	void Vorbereiten() {
		m_system_out = System.out;
		System.setOut(new PrintStream(m_ausgabe, true, StandardCharsets.UTF_8));
		Update.SetConsole(true);
		Update.SetDbDir("");
		Update.m_mobil = false;
		Update.m_archiv = false;
		Update.exit_code = 0;
		UpdateDBCore.m_state = UpdateDBCore.State.prepare;
	}

	@AfterEach
	void Aufraeumen() {
		System.setOut(m_system_out);
	}

	String Ausgabe() {
		return m_ausgabe.toString(StandardCharsets.UTF_8);
	}

	static int Version(String daten) {
		return TestDaten.Abfrage(daten, false, "select k.m_version from QPtKanzleiDaten k", Integer.class).get(0);
	}

	/**
	 * Datenbank der Version 4500 mit allem, was die Schritte bis 5050 ändern.
	 */
	static void Datenbank4500(String daten) {
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.Kanzleidaten(em, 4500, "");
			TestDaten.Neu(em, new QPtDatum(), "Termin", "siehe https://example.org/akte");
			TestDaten.Neu(em, new QPtFrist(), "Berufungsfrist", "");
			TestDaten.Akte(em, "Hauptakte", TestDaten.Akte(em, "Unterakte 1"), TestDaten.Akte(em, "Unterakte 2"));
			TestDaten.Neu(em, new QPtBeteiligung(), "Mandant", "");
			TestDaten.Neu(em, new QPtFoko(), "Foko", "");
			TestDaten.Buchung(em, 501, 1, 1);
			TestDaten.Buchung(em, 502, 2, 1);
			TestDaten.Rechnung(em, 7, "501,502", List.of(new ZenlatroUID(502, ZenlatroUID.DB_ANWALT)));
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
			TestDaten.GebuehrVorlage(em, "Klage", 2021, List.of(TestDaten.Gebuehr("3100", "1.3"), TestDaten.Gebuehr("Vereinbarung", "1")));
			TestDaten.RVG2025(em, List.of(TestDaten.Gebuehr("3100", "1.3"), TestDaten.Gebuehr("1000", "1.5")));
		});
	}

	@Test
	void UpdateVon4500Auf5050() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		Datenbank4500(daten);

		Update.DoUpdate();

		String ausgabe = Ausgabe();
		m_system_out.println(ausgabe);
		assertEquals(0, Update.exit_code);
		assertEquals(5050, Version(daten));
	}
}
