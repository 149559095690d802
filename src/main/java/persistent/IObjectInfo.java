package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.io.File;
import java.io.IOException;

/**
 * Allgemeiner Zugriff auf ein gespeichertes Objekt über numerische Schlüssel. Lesen und Schreiben
 * desselben Feldes haben eigene Schlüssel (z.B. Version: lesen 11509, schreiben 10808); ein
 * unbekannter Schlüssel ist ein Fehler.
 */
public interface IObjectInfo
{
	int GetDatenInt(int key);

	String GetDatenText(int key);

	boolean GetDatenBool(int key);

	/**
	 * value: int, String, boolean, MyCalendar, List&lt;GebuehrParam&gt; oder MailKontenVerwaltung
	 */
	void SetDaten(int key, Object value);

	DataInfo GetDataInfo(int key);

	/**
	 * Anzeigetext: 22700 der Name des Objekts, 5621 der eines Layouts.
	 */
	String GetItemText(int key);

	/**
	 * QPtKanzleiDaten returns 0 for a missing or non-numeric parameter.
	 */
	double GetParamZahl(String key);

	ZenlatroUID GetZenlatroUID();

	boolean IsInstanceOf(Class<?> klasse);

	void DownloadFile(int key, File datei) throws IOException;

	void UploadFile(int key, File datei) throws IOException;
}
