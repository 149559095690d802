/*
 * Runs a database update from the command line or a Swing window. main reads the start parameters
 * into shared static state (console mode, mobile or archive flags, an optional database directory)
 * before calling DoUpdate, which reads both from that state. DoUpdate resolves the database path,
 * compares the stored ist_version with the application's soll_version, and either returns early or
 * runs the due version steps in ascending order. Guarded by keys in the server config, it also
 * runs repairs that happen once. Every step's failure ends in one catch, which skips the remaining
 * steps and sets exit_code before main saves the log and exits with it.
 */
package de.zenlatro.update;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.config.local.ParamHelper;
import de.zenlatro.core.config.LocalConfig;
import de.zenlatro.core.helper.Global;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.core.message.MessageInfo;
import de.zenlatro.core.message.Modus;
import de.zenlatro.jpa.jms.services.mail.MailKontenVerwaltung;
import de.zenlatro.jpa.mail.param.MailKontoParam;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.swing.helper.SwingBasic;
import de.zenlatro.swing.helper.SwingFileHelper;
import de.zenlatro.swing.widget.SwingMessageDialog;
import de.zenlatro.update.gui.UpdateDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import persistent.IObjectInfo;

public class Update {
	
	/**
	 * Each key is stored in the server config with the text JA once its step has run; DoUpdate
	 * treats a missing key as a step that may still be due.
	 */
	private final static String DB_UPDATE_5000_ADDON = "DB_UPDATE_5000_ADDON";
	private final static String DB_UPDATE_5035_EMAIL = "DB_UPDATE_5035_EMAIL";
	private final static String DB_UPDATE_5040_EDACONFIG = "DB_UPDATE_5040_EDACONFIG";
	private final static String DB_UPDATE_5040_AUSLAGEN = "DB_UPDATE_5040_AUSLAGEN";
	private final static String DB_UPDATE_5040_RVG = "DB_UPDATE_5040_RVG";
	private final static String DB_UPDATE_5050_PILOTKUNDEN = "DB_UPDATE_5050_PILOTKUNDEN";

	/**
	 * Empty means the configured data directory is used; main sets it from mobiledir or archivdir,
	 * and when both are given the later archivdir wins while both flags stay set.
	 */
	static String m_optional_db_dir = "";

	static boolean m_mobil = false;
	static boolean m_archiv;
	/**
	 * Console mode skips the update window and logs failures instead of showing dialogs; main sets
	 * it from -c or a Docker environment.
	 */
	static boolean CONSOLE = false;
	/**
	 * Passed to System.exit at the end of main; set to -1 when the database holds no data or a
	 * step fails, otherwise it stays 0.
	 */
	static int exit_code = 0;

	public static void SetDbDir(String db_dir) {
		m_optional_db_dir = db_dir;
	}

	public static void main(String[] args) throws Exception {

		CONSOLE = false;

		ParamHelper param_helper = new ParamHelper(args);
		LocalConfig.LoadConfig();
		LogHelper.SetLogLevel(StringHelper.IntExt(ServerConfig.GetConfig().GetKeyText("LOG_LEVEL")));
		if (param_helper.IsKey("c")) {
			LogHelper.Log("DBUpdate start in console mode (startparam -c)");
			CONSOLE = true;
		} else if (LocalConfig.IsDocker()) {
			LogHelper.Log("DBUpdate start in console mode (docker)");
			CONSOLE = true;
		} else {
			LogHelper.Log("DBUpdate start in window mode");
		}
		
		// Parameters are read before DoUpdate because ReadDatabasePath and the window title depend
		// on the directory and flags set here.
		if (param_helper.IsKey("dir")) {
			Config.SetInstallDir(param_helper.GetKeyParam("dir"));
			LogHelper.Log(String.format("Installdir is %s", Config.GetInstallDir()));
		}
		if (param_helper.IsKey("mobiledir")) {
			SetDbDir(param_helper.GetKeyParam("mobiledir"));
			m_mobil = true;
			LogHelper.Log(String.format("Mobile Datenbank ist %s", m_optional_db_dir));
		}
		if (param_helper.IsKey("archivdir")) {
			SetDbDir(param_helper.GetKeyParam("archivdir"));
			m_archiv = true;
			LogHelper.Log(String.format("Archiv-Datenbank ist %s", m_optional_db_dir));
		}

		DoUpdate();
		LogHelper.Log("DBUpdate ist beendet.");
		// The log is named after the target version, e.g. update_5050.log for version 5050, and is
		// also written after DoUpdate's early returns and caught step failures.
		UpdateDBCore.SaveLog(UpdateDialog.GetLog(),
				String.format("update_%s.log", Global.GetVersionNummer()));

		// In window mode the process does not exit until the user has closed the update window.
		if (!CONSOLE) {
			SwingBasic.Exit();
			WaitForUpdateDialog();
		}

		System.exit(exit_code);
	}

	/**
	 * Polls every 500 ms; an interrupt is swallowed and polling continues, so this only returns
	 * once the dialog reports closed.
	 */
	private static void WaitForUpdateDialog() {
		while (!UpdateDialog.IsClosed()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Builds three HTML paragraphs with the reason inserted into the middle, red one, and wraps
	 * them as a warning message.
	 */
	public static MessageInfo me_fehlschlag(String grund) {
		String hinweis = StringHelper.Format(
			"<p style='margin:0;'>Das Update ist aus folgendem Grund fehlgeschlagen:</p> " +
			"<p style='margin:0;margin-top:6px;color:#B33535'>%s</p>" + 
			"<p style='margin:0;margin-top:6px;'>Bitte setzen Sie sich mit dem Support in Verbindung.</p>", 
			grund
		);
		return new MessageInfo("Update fehlgeschlagen", hinweis, "Abbruch", Modus.Warnung);
	}
	
	/**
	 * With no window in console mode, the reason goes to the error log under a banner instead of a
	 * dialog.
	 */
	public static void ShowFehlschlag(String grund) {
		if (!CONSOLE) {
			SwingMessageDialog.Do(me_fehlschlag(grund));
		} else {
			LogHelper.LogError("\n>>>>>> UPDATE FEHLGESCHLAGEN !!!\n>>>>>> ========================= >>>>>> Grund: "+grund);
		}
	}
	
	public static void DoUpdate() throws Exception {

		ReadDatabasePath();

		if (!CONSOLE) {
			String titel = "Update Datenbank";
			if (m_mobil) {
				titel = "Update Mobile Kanzlei Datenbank";
			}
			if (m_archiv) {
				titel = "Update Archiv Datenbank";
			}
			UpdateDialog.ShowUpdateDialog();
			UpdateDialog.SetUpdateTitel(titel);
			// Redirects standard output into the update window so later output appears there; the
			// cast relies on GetOutStream returning a PrintStream.
			System.setOut((PrintStream) UpdateDialog.GetOutStream());
			UpdateDBCore.SetMessage("Bitte warten...");
		}

		int ist_version = UpdateDBCore.GetVersion();
		int soll_version = Global.GetVersionNummer();

		// An archive database without a version stamp is treated as 5000 and gets its base data
		// created, so it goes through every step from 5010 on; any other database at version 0
		// holds no data and is left untouched with exit code -1.
		if (m_archiv && ist_version == 0) {
			ist_version = 5000;
			UpdateDBCore.CreateKanzleidatenForArchiv();
		} else {
			if (ist_version == 0) {
				LogHelper.Out("");
				LogHelper.Out("Die angemeldete Datenbank enthält keine Daten.");
				LogHelper.Out("Ein Update der Datenbank ist nicht erforderlich.");
				LogHelper.Out("");
				UpdateDBCore.SetUpdateSkipped();
				exit_code = -1;
				return;
			}
		}
		
		LogHelper.Log(String.format("Application Path is: %s", Config.GetInstallDir()));
		Config.GetTempDir(); 		//temp verzeichnis einrichten
		
		ServerConfig server_config = ServerConfig.GetConfig();
		// A flag is true only while its key is absent and the versions match; e.g. with soll 5050
		// and ist 5040, rvg and pilotkunden are due, while auslagen is not because it needs both
		// versions at 5040.
		boolean update_5000_personfoko_addon =
				!server_config.IsKey(DB_UPDATE_5000_ADDON) && ist_version == 5000;
		boolean update_5035_email_suchindex =
				!server_config.IsKey(DB_UPDATE_5035_EMAIL) && ist_version == 5035;
		boolean update_5040_eda_config =
				!server_config.IsKey(DB_UPDATE_5040_EDACONFIG) && soll_version == 5040;
		boolean update_5040_auslagen =
				!server_config.IsKey(DB_UPDATE_5040_AUSLAGEN) && soll_version == 5040 && ist_version == 5040;
		boolean update_5040_rvg =
				!server_config.IsKey(DB_UPDATE_5040_RVG) && soll_version >= 5040 && soll_version <= 5050;
		boolean update_5050_pilotkunden =
				!server_config.IsKey(DB_UPDATE_5050_PILOTKUNDEN) && soll_version == 5050;
		
		// A database already at soll_version still runs when one of these four flags is due; then
		// only those steps run, because each version step needs ist_version below its number.
		if (ist_version == soll_version && AllAreFalse(update_5040_auslagen, update_5040_eda_config, update_5040_rvg, update_5050_pilotkunden)) {
			LogHelper.Log("Database Path is: " + ServerConfig.GetConfig().GetDataDir());
			LogHelper.Log("Die Datenbank ist aktuell, ein Update nicht erforderlich");
			UpdateDBCore.SetFinished();
			return;
		}
		
		// Databases below 4500 stop here without any change, and exit_code stays 0.
		if (ist_version < 4500) {
			
			LogHelper.Out("");
			LogHelper.Log("Database Path is: " + ServerConfig.GetConfig().GetDataDir());
			LogHelper.Out("Die Datenbank ist älter als die Version 4.500 (Stand 2021) ");
			LogHelper.Out("");
			LogHelper.Out("Ein direktes Update auf die aktuelle Version wird nicht mehr unterstützt. ");
			LogHelper.Out("Bitte führen Sie zunächst ein Zwischenupdate auf die Version 5.020 durch und ");
			LogHelper.Out("installieren Sie anschließend die aktuelle Version.");
			LogHelper.Out("");
			LogHelper.Out("Bitte wenden Sie sich an den Support, um die Version 5.020 für ein Zwischenupdate ");
			LogHelper.Out("zu erhalten. ");
			LogHelper.Out("");
			UpdateDBCore.SetFinished();
			return;
		}

		// The running state must be set before the steps, since step classes such as UpdateDB4500
		// do nothing unless IsRunning is true.
		UpdateDBCore.SetRunning();
		UpdateDBCore.CheckLastBackupAndCatchUp();

		try {
			// A version step runs when soll_version has reached it and ist_version is still below
			// it, so going from 5020 to 5050 runs 5030, 5035, 5040 and 5050 in that order.
			if (soll_version >= 5000 && ist_version < 5000) {
				UpdateVersion5000();
			}
			if (soll_version >= 5010 && ist_version < 5010) {
				UpdateVersion5010();
			}
			if (soll_version >= 5020 && ist_version < 5020) {
				UpdateVersion5020();
			}
			if (soll_version >= 5030 && ist_version < 5030) {
				UpdateVersion5030();
			}
			if (soll_version >= 5030 && ist_version < 5035) {
				UpdateVersion5035();
			}
			// The email index is rebuilt only when the database was at 5035 before this run; the
			// stored key stops later runs from repeating it.
			if (update_5035_email_suchindex) {
				UpdateDB5035.UpdateEmailSuchIndex();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5035_EMAIL, "JA").Store();
			}
			// The auslagen key is set after every upgrade that crosses 5040, so
			// update_5040_auslagen is false on the next run. It only stays true when the database
			// was already at 5040 and the key was never written; the Auslagen repair below then
			// runs once and writes it.
			if (soll_version >= 5040 && ist_version < 5040) {
				UpdateVersion5040();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5040_AUSLAGEN, "JA").Store();
			}
			if (update_5040_auslagen) {
				UpdateDB5040.UpdateAuslagenRepair();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5040_AUSLAGEN, "JA").Store();
			}
			if (update_5040_eda_config) {
				UpdateDB5040.UpdateEdaConfig();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5040_EDACONFIG, "JA").Store();
			}
			if (update_5040_rvg) {
				UpdateDB5040.UpdateRVG2025();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5040_RVG, "JA").Store();
			}
			// The first run that crosses 5050 writes the pilot key. A database already at 5050
			// without the key (a pilot customer) gets the supplement once, and the key is stored
			// right after it, so later runs neither repeat it nor keep the up-to-date check from
			// returning early.
			if (soll_version >= 5050 && ist_version < 5050) {
				UpdateVersion5050();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5050_PILOTKUNDEN, "JA").Store();
			} else if (!ServerConfig.GetConfig().IsKey(DB_UPDATE_5050_PILOTKUNDEN)){
				UpdateVersion5050Pilotkunden();
				ServerConfig.GetConfig().SetKeyText(DB_UPDATE_5050_PILOTKUNDEN, "JA").Store();
			}
			// This is reached only when no step failed; a failed step ends in the catch below.
			UpdateDBCore.SetVersion(Global.GetVersionNummer(), false);
		} catch (Exception e) {
			ShowFehlschlag(e.getLocalizedMessage());
			UpdateDBCore.SetErrorStopped();
			UpdateDBCore.Error(e);
			// One-off repairs are called here without a wrapper, so this catch is where their
			// failures get logged and the update is marked stopped.
			exit_code = -1;
		}

		// Reached after success and after a caught failure alike.
		UpdateDBCore.SetFinished();
	}
	
	@SuppressWarnings("unused")
	private static boolean IsHauptDatenbank() {
		return ((!m_archiv) && (!m_mobil));
	}
	
	/**
	 * Returns true for an empty argument list; a single true argument makes it false.
	 */
	private static boolean AllAreFalse(boolean ... value) {
		for (boolean b: value) {
			if (b) return false;
		}
		return true;
	}

	// holt den anzumeldenden Datenbankpfad
	// gibt es den Pfad nicht, wird der Pfad gewechselt
	protected static void ReadDatabasePath() throws IOException {
		ServerConfig server_config = ServerConfig.GetConfig();
		String db_path = server_config.GetDataDir();

		// A directory given by mobiledir or archivdir replaces the configured one.
		if (!m_optional_db_dir.isEmpty()) {
			db_path = m_optional_db_dir;
		}

		// Only a directory chosen by the user is written back to the server config; an override
		// that already exists is used without being stored.
		if (!new File(db_path).exists()) {
			// gibt es den Pfad nicht, muss er gewechselt werden!
			db_path = AskAnwenderForDatabase(db_path);
			// An empty answer returns without handing any path to UpdateDBCore.
			if (db_path.isEmpty())
				return;
			server_config.SetDataDir(db_path).Store();
		}

		// A relative path is resolved against the working directory before the core receives it.
		db_path = new File(db_path).getAbsolutePath();
		UpdateDBCore.SetDbPath(db_path);
	}

	/**
	 * Each UpdateVersion wrapper logs its exception, marks the update as stopped and hands the
	 * exception on, so the caller's catch skips the following steps, the key writes and the
	 * version stamp and sets the exit code.
	 */
	private static void UpdateVersion5000() throws Exception {
		try {
			UpdateDB5000.Start();
			UpdateInstallation5000.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}	
	}

	private static void UpdateVersion5010() throws Exception {
		try {
			UpdateDB5010.Start();
			// Besides the 5010 database step, this flags the main database for defragmentation;
			// mobile and archive databases are left out inside SetDefragmentation.
			SetDefragmentation();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}
	}
	
	// setzt das Flag für den notwendigen Defragmentation.
	public static void SetDefragmentation() {
        if (!m_mobil && !m_archiv) {
        	// Flag wird nur für die Hauptdatenbank gesetzt.
        	ServerConfig.GetConfig().SetDefragmentation();
        }
    }
	
	// ist der Defragmentation erforderlich?
	public static boolean IsDefragmentation() {
		return ServerConfig.GetConfig().IsDefragmentation();
	}

	// entfernt das Flag für den notwendigen Defragmentation.
    public static boolean ClearDefragmentation() {
        return ServerConfig.GetConfig().ClearDefragmentation();
    }
	
	private static void UpdateVersion5020() throws Exception {
		try {
			UpdateDB5020.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}
	}
	
	private static void UpdateVersion5030() throws Exception {
		try {
			UpdateDB5030.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}	
	}
	
	private static void UpdateVersion5035() throws Exception {
		try {
			UpdateDB5035.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}	
	}
	
	private static void UpdateVersion5040() throws Exception {
		try {
			UpdateDB5040.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}	
	}
	
	private static void UpdateVersion5050() throws Exception {
		try {
			UpdateDB5050.Start();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}	
	}
	
	private static void UpdateVersion5050Pilotkunden() throws Exception {
		try {
			UpdateDB5050.UpdatePilotkunden();
		} catch (Exception e) {
			UpdateDBCore.Error(e);
			UpdateDBCore.SetErrorStopped();
			throw e;
		}
	}
	
	/**
	 * The chooser opens at the missing path, and the prompt asks for the directory without its db
	 * subfolder.
	 */
	private static String AskAnwenderForDatabase(String db_path) {
		return SwingFileHelper.GetExistingDirectory(
			"Bitte wählen Sie den Datenbankpfad (ohne /db)",
			db_path				
		);
    }

	public static boolean IsConsole() {
		return CONSOLE;
	}

	public static void SetConsole(boolean console) {
		CONSOLE = console;
	}
	
	@SuppressWarnings("unused")
	private static void UpdateDBExchangeKonten() {
		LogHelper.Log("Exchange-Konten anpassen - neue Bibliothek für Exchange Zugriff");
		try {
			UpdateDBCore.OpenAnwaltBase();
			Network.GetClientManager().StartTransaction();
			IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
			MailKontenVerwaltung mailKontenVerwaltung = kanzleidaten.GetDataInfo(11552).GetMailKontenVerwaltung();
			List<MailKontoParam> mailKonten = mailKontenVerwaltung.GetMailKonten();
			mailKonten.stream()
				.filter(konto -> konto.IsExchange())
				.forEach(konto -> {
					if (konto.IsAsposeExchange()) {
						konto.SetExchangeLibraryTyp(MailKontoParam.ExchangeLibraryTyp.Aspose);
					} else {
						konto.SetExchangeLibraryTyp(MailKontoParam.ExchangeLibraryTyp.Moyosoft);
					}
				});
			kanzleidaten.SetDaten(10848, mailKontenVerwaltung);
			Network.GetClientManager().EndTransaction();
			LogHelper.Log("Fertig");
		} catch (Exception e) {
			Network.GetClientManager().RollbackTransaction();
			LogHelper.Log("FEHLER: " + e.getLocalizedMessage());
		} finally {
			UpdateDBCore.CloseAnwaltBase();
		}
	}
}
