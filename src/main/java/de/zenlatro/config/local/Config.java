/*
 * Holds the install directory as static state, taken from the working directory when the class
 * loads until SetInstallDir replaces it, and derives the temp, work and export paths from it.
 * Version and build come from the local configuration and are 0 when missing or not numeric. The
 * OS checks compare the start of the lower-cased os.name property.
 */
package de.zenlatro.config.local;

import de.zenlatro.core.config.LocalConfig;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.StringHelper;

import java.io.File;

/**
 * Verzeichnisse und Angaben der lokalen Installation.
 */
public class Config
{
	static String m_install_dir = System.getProperty("user.dir");

	public static String GetInstallDir() {
		return m_install_dir;
	}

	public static void SetInstallDir(String install_dir) {
		// Stored as an absolute path, so a relative argument is resolved once against the current
		// working directory and later path joins do not depend on it.
		m_install_dir = new File(install_dir).getAbsolutePath();
	}

	/**
	 * Temp-Verzeichnis der Installation, wird angelegt.
	 */
	public static String GetTempDir() {
		String temp_dir = GetInstallDir() + "/temp";
		// Runs on every call; the result is not checked, so the path is returned even if creation
		// failed.
		FileHelper.CreateDir(temp_dir);
		return temp_dir;
	}

	/**
	 * Arbeitsverzeichnis "../luxwork" neben der Installation.
	 */
	public static String GetWorkDir() {
		// normalize removes the ".." segment, so /opt/app gives /opt/luxwork.
		return new File(GetInstallDir(), "../luxwork").toPath().normalize().toString();
	}

	public static String GetVorlagenExportDir() {
		return GetWorkDir() + "/vorlagen_export";
	}

	/**
	 * Version, die die Installation vor diesem Update hatte (lokale Konfiguration, sonst 0).
	 */
	public static int GetVersion() {
		return StringHelper.IntExt(LocalConfig.GetKeyText("VERSION"));
	}

	public static int GetBuildNummer() {
		return StringHelper.IntExt(LocalConfig.GetKeyText("BUILD"));
	}

	public static boolean IsWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean IsMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	public static boolean IsLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption after the
			// sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
}
