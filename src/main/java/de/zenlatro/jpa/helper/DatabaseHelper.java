package de.zenlatro.jpa.helper;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.helper.MyCalendar;
import de.zenlatro.core.helper.StringHelper;

import java.io.IOException;

/**
 * Einstellungen der Datenbank, gespeichert in der Server-Konfiguration.
 */
public class DatabaseHelper
{
	/**
	 * Zeitpunkt der letzten Sicherung, null wenn keine eingetragen ist.
	 */
	public static MyCalendar GetLastBackup() {
		long millis = StringHelper.LongExt(ServerConfig.GetConfig().GetKeyText("LAST_SERVER_BACKUP"));
		// A missing or non-numeric value also gives 0 and reads as no backup.
		return millis == 0 ? null : new MyCalendar(millis);
	}

	public static void SetLastServerBackup(MyCalendar zeitpunkt) throws IOException {
		// Store writes the whole server configuration, including other keys set but not yet
		// stored.
		ServerConfig.GetConfig().SetKeyText("LAST_SERVER_BACKUP", String.valueOf(zeitpunkt.GetMillis())).Store();
	}

	/**
	 * Ob und nach wie vielen Tagen der Suchindex neu aufgebaut wird.
	 */
	public static void SetIndexUpdate(boolean index_update, int tage) throws IOException {
		// Both keys are written in one Store.
		ServerConfig.GetConfig().SetKeyText("INDEX_UPDATE", index_update ? "JA" : "NEIN")
				.SetKeyText("INDEX_UPDATE_TAGE", String.valueOf(tage)).Store();
	}
}
