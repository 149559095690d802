/*
 * Caches the text of the account logic file per booking circle UID. The first GetLogik call for a
 * UID reads the file, and later calls return the cached text until ClearLogiken empties the cache.
 */
package persistent;

import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.HashMap;

/**
 * Zwischenspeicher der Buchungslogiken (Inhalt der Kontologik-Datei) je Buchungskreis.
 */
public class PersistentBuchungLogikHelper
{
	static final HashMap<ZenlatroUID, String> m_logiken = new HashMap<ZenlatroUID, String>();

	static String GetLogik(QPtBuchungsKreis kreis) {
		return m_logiken.computeIfAbsent(kreis.GetZenlatroUID(), uid -> FileHelper.ReadFileText(kreis.GetKontoLogikPath()));
	}

	public static void ClearLogiken() {
		m_logiken.clear();
	}
}
