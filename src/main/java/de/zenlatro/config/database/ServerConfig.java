/*
 * Keeps one cached set of server properties, read from config/server.properties below the install
 * directory, and writes them back on request. GetConfig rebuilds the cache whenever the install
 * directory points at a different file, so values set through SetKeyText but not yet stored are
 * dropped at that moment. Text reads return trimmed values, with "" for a missing key, and number
 * reads fall back to 0. The derived sync, search and database paths all hang off DATA_DIR. The
 * defragmentation setters store at once and log a failure instead of throwing it.
 */
package de.zenlatro.config.database;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Server-Konfiguration: &lt;Installationsverzeichnis&gt;/config/server.properties
 * (DATA_DIR, LOG_LEVEL, DB_UPDATE_..., DEFRAGMENTATION, LAST_SERVER_BACKUP, INDEX_UPDATE).
 * Eine Instanz je Datei; wechselt das Installationsverzeichnis, wird die neue Datei gelesen.
 */
public class ServerConfig
{
	/**
	 * Last instance handed out by GetConfig; null until the first call.
	 */
	static ServerConfig m_config = null;

	final File m_datei;
	final Properties m_properties = new Properties();

	/**
	 * A missing or unreadable file leaves the properties empty, so every key reads as absent.
	 */
	ServerConfig(File datei) {
		m_datei = datei;
		try (FileInputStream in = new FileInputStream(datei)) {
			m_properties.load(in);
		} catch (IOException e) {
			// ohne Datei gelten die Vorgaben
		}
	}

	public static ServerConfig GetConfig() {
		File datei = new File(Config.GetInstallDir() + "/config/server.properties");
		// Compares the file paths, so switching the install dir from /a to /b makes
		// /b/config/server.properties load into a fresh instance.
		if (m_config == null || !m_config.m_datei.equals(datei)) {
			m_config = new ServerConfig(datei);
		}
		return m_config;
	}

	public String GetKeyText(String key) {
		return m_properties.getProperty(key, "").trim();
	}

	public boolean IsKey(String key) {
		return m_properties.containsKey(key);
	}

	/**
	 * "2.5" gives 2.5, while "" for a missing key or "abc" throws NumberFormatException and yields
	 * 0.
	 */
	public double GetKeyZahl(String key) {
		try {
			return Double.parseDouble(GetKeyText(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public ServerConfig SetKeyText(String key, String value) {
		m_properties.setProperty(key, value);
		return this;
	}

	public void Store() throws IOException {
		// The parent directory is created first so storing into a fresh install works; if that
		// fails, the error surfaces as an IOException from the stream.
		FileHelper.CreateDir(m_datei.getAbsoluteFile().getParent());
		try (FileOutputStream out = new FileOutputStream(m_datei)) {
			m_properties.store(out, "Server-Konfiguration");
		}
	}

	public String GetDataDir() {
		return GetKeyText("DATA_DIR");
	}

	public ServerConfig SetDataDir(String data_dir) {
		return SetKeyText("DATA_DIR", data_dir);
	}

	public String GetAnwaltDBRelPath() {
		return "/db/anwalt.objectdb";
	}

	public String GetAnwaltRecoveryDBRelPath() {
		// The recovery file name is the database file name with a trailing $.
		return "/db/anwalt.objectdb$";
	}

	public String GetAnwaltFile() {
		return GetDataDir() + GetAnwaltDBRelPath();
	}

	public String GetSyncDir() {
		return GetDataDir() + "/sync";
	}

	public String GetSearchDir() {
		return GetDataDir() + "/search";
	}

	public void SetDefragmentation() {
		SetKeyText("DEFRAGMENTATION", "JA");
		StoreMitLog();
	}

	/**
	 * Only the presence of the key counts, so any value, even "NEIN", reports true.
	 */
	public boolean IsDefragmentation() {
		return IsKey("DEFRAGMENTATION");
	}

	public boolean ClearDefragmentation() {
		m_properties.remove("DEFRAGMENTATION");
		return StoreMitLog();
	}

	/**
	 * Turns an IOException into a logged error and false, so callers of the flag methods need no
	 * exception handling.
	 */
	private boolean StoreMitLog() {
		try {
			Store();
			return true;
		} catch (IOException e) {
			LogHelper.Error("Server-Konfiguration kann nicht gespeichert werden", e);
			return false;
		}
	}
}
