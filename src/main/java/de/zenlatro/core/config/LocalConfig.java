package de.zenlatro.core.config;

import de.zenlatro.config.local.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Lokale Konfiguration: &lt;Installationsverzeichnis&gt;/config/local.properties
 * (VERSION, BUILD, DOCKER).
 */
public class LocalConfig
{
	static Properties m_properties = new Properties();
	/**
	 * No real path equals "", so the first GetKeyText always loads the file.
	 */
	static String m_datei = "";

	private static String GetDatei() {
		return Config.GetInstallDir() + "/config/local.properties";
	}

	public static void LoadConfig() {
		m_datei = GetDatei();
		// A fresh Properties object keeps values from an earlier install directory from staying
		// when the new file lacks them.
		m_properties = new Properties();
		try (FileInputStream in = new FileInputStream(m_datei)) {
			m_properties.load(in);
		} catch (IOException e) {
			// ohne Datei gelten die Vorgaben
		}
	}

	/**
	 * Liest die Datei neu, wenn sich das Installationsverzeichnis geändert hat.
	 */
	public static String GetKeyText(String key) {
		if (!GetDatei().equals(m_datei)) {
			LoadConfig();
		}
		return m_properties.getProperty(key, "").trim();
	}

	public static boolean IsDocker() {
		String docker = GetKeyText("DOCKER");
		// "JA" or "true" in any case; anything else, or a missing key, is false.
		return docker.equalsIgnoreCase("JA") || docker.equalsIgnoreCase("true");
	}
}
