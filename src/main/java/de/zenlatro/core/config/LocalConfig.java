package de.zenlatro.core.config;

import de.zenlatro.config.local.Config;

import java.io.File;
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
	static String m_datei = "";

	public static void LoadConfig() {
		m_datei = Config.GetInstallDir() + "/config/local.properties";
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
		if (!new File(Config.GetInstallDir() + "/config/local.properties").getPath().equals(m_datei)) {
			LoadConfig();
		}
		return m_properties.getProperty(key, "").trim();
	}

	public static boolean IsDocker() {
		return GetKeyText("DOCKER").equalsIgnoreCase("JA") || GetKeyText("DOCKER").equalsIgnoreCase("true");
	}
}
