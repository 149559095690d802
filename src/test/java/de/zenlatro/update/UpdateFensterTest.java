/*
 * Drives the complete update in window mode as a user would. Starten runs Update.DoUpdate on a
 * pool thread, while the test thread polls the showing Swing windows for labels, buttons, message
 * dialogs and file choosers and clicks them. Component searches run on the event dispatch thread
 * through invokeAndWait, and clicks are queued with invokeLater. Static update state and the
 * dialog's remembered state are reset before each test, and all windows are disposed afterwards.
 * Each test waits at most two minutes for the update thread to finish.
 */
package de.zenlatro.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.swing.helper.SwingBasic;
import de.zenlatro.update.gui.UpdateDialog;
import de.zenlatro.update.gui.UpdateDialogZustand;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistent.TestDaten;

/**
 * Das Update im Fenstermodus (ohne -c), bedient wie von einem Anwender; braucht eine Anzeige (Xvfb).
 */
public class UpdateFensterTest
{
	@TempDir
	File m_temp;

	PrintStream m_system_out;

	@BeforeEach
	void Vorbereiten() {
		m_system_out = System.out;
		// SetConsole(false) selects window mode. The other statics are reset because they outlive
		// a test in the same JVM.
		Update.SetConsole(false);
		Update.SetDbDir("");
		Update.m_mobil = false;
		Update.m_archiv = false;
		Update.exit_code = 0;
		UpdateDBCore.m_state = UpdateDBCore.State.prepare;
		UpdateDialogZustand.Zuruecksetzen();
	}

	@AfterEach
	void Aufraeumen() throws Exception {
		System.setOut(m_system_out);
		// Disposal runs on the event dispatch thread and is waited for, so windows left open by a
		// failed test are gone before the next one starts.
		EventQueue.invokeAndWait(() -> {
			for (Window fenster : Window.getWindows()) fenster.dispose();
		});
	}

	static CompletableFuture<Void> Starten() {
		// runAsync uses the common pool. A checked exception from DoUpdate is wrapped in
		// CompletionException, so lauf.get throws an ExecutionException carrying it and the test
		// fails.
		return CompletableFuture.runAsync(() -> {
			try {
				Update.DoUpdate();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}

	/**
	 * Wartet, bis ein angezeigtes Element der Klasse die Bedingung erfüllt.
	 */
	static <T extends Component> T Warten(Class<T> klasse, Predicate<T> bedingung) throws Exception {
		AtomicReference<T> gefunden = new AtomicReference<>();
		// Polls up to 600 times with 100 ms sleeps, about 60 seconds in all. Each pass searches
		// every showing window on the event dispatch thread, where Swing state is read.
		for (int i = 0; i < 600 && gefunden.get() == null; i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window fenster : Window.getWindows()) {
					if (fenster.isShowing()) Suchen(fenster, klasse, bedingung, gefunden);
				}
			});
		}
		if (gefunden.get() == null) fail(klasse.getSimpleName() + " nicht erschienen");
		return gefunden.get();
	}

	static <T extends Component> void Suchen(Component element, Class<T> klasse, Predicate<T> bedingung, AtomicReference<T> gefunden) {
		// A match is stored but the recursion goes on, so with several matches the last one in
		// depth-first order is returned.
		if (klasse.isInstance(element) && element.isShowing() && bedingung.test(klasse.cast(element))) {
			gefunden.set(klasse.cast(element));
		}
		if (element instanceof Container container) {
			for (Component kind : container.getComponents()) Suchen(kind, klasse, bedingung, gefunden);
		}
	}

	/**
	 * Der Button des Update-Dialogs mit diesem Text.
	 */
	static JButton Schalter(String text) throws Exception {
		// The update dialog's button named cancelButton changes its label during the run, so its
		// text and enabled state select between Abbruch and Schließen.
		return Warten(JButton.class, b -> "cancelButton".equals(b.getName()) && b.isEnabled() && text.equals(b.getText()));
	}

	/**
	 * Ein Button eines modalen Meldungsdialogs.
	 */
	static JButton DialogKnopf(String... texte) throws Exception {
		// Several texts are accepted because the option pane labels its buttons in the JVM's
		// locale, for example Ja or Yes. The JDialog ancestor check limits the search to buttons
		// inside dialogs.
		return Warten(JButton.class, b -> List.of(texte).contains(b.getText()) && SwingUtilities.getWindowAncestor(b) instanceof JDialog);
	}

	static void Hinweis(String text) throws Exception {
		Warten(JLabel.class, l -> "hinweisLabel".equals(l.getName()) && text.equals(l.getText()));
	}

	static void Klick(JButton knopf) {
		// invokeLater is used, not invokeAndWait, because a click that opens a modal dialog blocks
		// inside doClick until that dialog closes, and the test thread must stay free to answer
		// it.
		EventQueue.invokeLater(knopf::doClick);
	}

	static String Meldung(JButton knopf) {
		// String.valueOf turns the pane's message into text and also copes with a null message.
		return String.valueOf(((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, knopf)).getMessage());
	}

	/**
	 * "Schließen" beendet den Dialog, erst dann gilt er als geschlossen.
	 */
	static void Schliessen() throws Exception {
		JButton schliessen = Schalter("Schließen");
		assertFalse(UpdateDialog.IsClosed());
		Klick(schliessen);
		// IsClosed must still be false while the button reads Schließen. After the click it is
		// polled up to 50 times at 100 ms, about five seconds.
		for (int i = 0; i < 50 && !UpdateDialog.IsClosed(); i++) Thread.sleep(100);
		assertTrue(UpdateDialog.IsClosed());
	}

	static String Datenbank(File temp, int version, String... server_zeilen) throws Exception {
		// Extra server lines such as DATA_DIR go to the installation. The database then gets
		// office data at the given version and one Akte.
		String daten = TestDaten.Installation(temp, List.of(server_zeilen), List.of());
		TestDaten.Anlegen(daten, client_manager -> {
			EntityManager em = client_manager.GetEntityManager();
			TestDaten.Kanzleidaten(em, version, "");
			TestDaten.Akte(em, "Akte");
		});
		return daten;
	}

	@Test
	void UpdateBisSchliessen() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		UpdateTest.Datenbank4500(daten);
		CompletableFuture<Void> lauf = Starten();
		// The set is concurrent because the listener runs on the event dispatch thread while the
		// test thread reads it. Repeated value/maximum pairs collapse, so more than two entries
		// means the bar showed at least three distinct states.
		Set<String> stand = ConcurrentHashMap.newKeySet();
		JProgressBar balken = Warten(JProgressBar.class, b -> true);
		balken.addChangeListener(e -> stand.add(balken.getValue() + "/" + balken.getMaximum()));
		// The update thread finishes while the dialog stays up until Schließen is clicked below.
		lauf.get(2, TimeUnit.MINUTES);

		Hinweis("Update durchgeführt");
		assertEquals("Update Datenbank", Warten(JLabel.class, l -> "TitelLabel".equals(l.getName())).getText());
		assertTrue(stand.size() > 2, stand.toString());
		// wie Update.main
		UpdateDBCore.SaveLog(UpdateDialog.GetLog(), "update_5050.log");
		SwingBasic.Exit();
		Schliessen();
		assertEquals(0, Update.exit_code);
		// The 4500 database from UpdateTest ends at version 5050, and the saved log names the new
		// version 5.050.
		assertEquals(5050, UpdateTest.Version(daten));
		String log = FileHelper.ReadFileText(m_temp + "/install/log/update_5050.log");
		assertTrue(log.contains("Neue Version ist 5.050"), log);
	}

	/**
	 * Klickt während des Laufs "Abbruch" und beantwortet die Rückfrage.
	 */
	static CompletableFuture<Void> Abbrechen(String... antwort) throws Exception {
		CompletableFuture<Void> lauf = Starten();
		JButton abbruch = Schalter("Abbruch");
		while (!UpdateDBCore.IsRunning()) Thread.sleep(10);
		Klick(abbruch);
		JButton knopf = DialogKnopf(antwort);
		assertTrue(Meldung(knopf).contains("Möchten Sie den Updatevorgang"), Meldung(knopf));
		Klick(knopf);
		lauf.get(2, TimeUnit.MINUTES);
		return lauf;
	}

	@Test
	void AbbruchMitJa() throws Exception {
		String daten = Datenbank(m_temp, 4500);
		Abbrechen("Ja", "Yes");
		Hinweis("Update wurde gestoppt");
		Schliessen();
		// Answering yes stops the run: the hint reads stopped and the version does not reach 5050.
		assertNotEquals(5050, UpdateTest.Version(daten));
	}

	@Test
	void AbbruchMitNein() throws Exception {
		String daten = Datenbank(m_temp, 4500);
		Abbrechen("Nein", "No");
		// Answering no lets the update continue to 5050.
		Hinweis("Update durchgeführt");
		Schliessen();
		assertEquals(5050, UpdateTest.Version(daten));
	}

	@Test
	void FehlschlagMitMeldung() throws Exception {
		Datenbank(m_temp, 5035);
		// The configuration is read once while server.properties is still a file. The file is then
		// replaced by a directory of the same name, so the update fails and reports the path in an
		// editor pane inside its error dialog.
		ServerConfig.GetConfig();
		File server_properties = new File(m_temp, "install/config/server.properties");
		assertTrue(server_properties.delete() && server_properties.mkdir());
		CompletableFuture<Void> lauf = Starten();

		JButton knopf = DialogKnopf("Abbruch");
		assertEquals("Update fehlgeschlagen", ((JDialog) SwingUtilities.getWindowAncestor(knopf)).getTitle());
		String grund = ((JEditorPane) ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, knopf)).getMessage()).getText();
		assertTrue(grund.contains("server.properties"), grund);
		Klick(knopf);
		lauf.get(2, TimeUnit.MINUTES);
		// After the error dialog is dismissed, the hint reports failure and exit_code is -1.
		Hinweis("Update war nicht erfolgreich");
		assertEquals(-1, Update.exit_code);
	}

	@Test
	void FehlenderDatenordnerWirdGewaehlt() throws Exception {
		// die spätere Zeile gilt
		String daten = Datenbank(m_temp, 4500, "DATA_DIR=" + m_temp + "/fehlt");
		File server_properties = new File(m_temp, "install/config/server.properties");
		// DATA_DIR points at a missing folder, so the update asks for the data folder in a file
		// chooser. The selection is made on the event dispatch thread, and the chosen path is
		// written back into server.properties before the update reaches 5050.
		CompletableFuture<Void> lauf = Starten();

		JFileChooser auswahl = Warten(JFileChooser.class, c -> true);
		assertEquals("Bitte wählen Sie den Datenbankpfad (ohne /db)", auswahl.getDialogTitle());
		EventQueue.invokeLater(() -> {
			auswahl.setSelectedFile(new File(daten));
			auswahl.approveSelection();
		});
		lauf.get(2, TimeUnit.MINUTES);
		Hinweis("Update durchgeführt");
		assertTrue(FileHelper.ReadFileText(server_properties.getPath()).contains("DATA_DIR=" + daten));
		assertEquals(5050, UpdateTest.Version(daten));
	}
}
