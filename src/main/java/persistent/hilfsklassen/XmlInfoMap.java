package persistent.hilfsklassen;

import de.zenlatro.core.helper.StringHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipInputStream;

/**
 * Liest eine ausgetauschte Vorlage (.xml, oder .xml.zip mit der .xml als erstem Eintrag).
 * Items: 0 Klasse, 1 Name, 8 Typ, 11 Untertyp, 12 Id, 20 Daten (JSON).
 */
public class XmlInfoMap
{
	final Properties m_items;

	XmlInfoMap(Properties items) {
		m_items = items;
	}

	/**
	 * null, wenn die Datei nicht lesbar ist.
	 */
	public static XmlInfoMap GetXmlImportInfo(String path) {
		// Any failure, such as a missing file, a broken zip or malformed XML, yields null instead
		// of an exception.
		try (InputStream datei = new FileInputStream(path)) {
			InputStream in = datei;
			// The extension check ignores case. Only the first zip entry is read, and an empty zip
			// yields null.
			if (path.toLowerCase().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(datei);
				if (zip.getNextEntry() == null) return null;
				in = zip;
			}
			Properties items = new Properties();
			items.loadFromXML(in);
			return new XmlInfoMap(items);
		} catch (Exception e) {
			return null;
		}
	}

	public String GetItemText(int item) {
		// Missing items read as "".
		return m_items.getProperty(String.valueOf(item), "");
	}

	public int GetItemInt(int item) {
		return StringHelper.IntExt(GetItemText(item));
	}
}
