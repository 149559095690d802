package de.zenlatro.jpa.verwaltung;

import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.ZenlatroException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import persistent.IObjectInfo;
import persistent.QPtDocVorlage;
import persistent.QPtObject;
import persistent.hilfsklassen.XmlInfoMap;

/**
 * Austauschformat der Vorlagen: eine Properties-XML (Items siehe XmlInfoMap), bei Dokumentvorlagen in einer .xml.zip;
 * die Daten ohne UID; ein Import ersetzt die gespeicherte Vorlage mit demselben Schlüssel unter ihrer UID
 * (XToolClientManager.ImportObjectFromXml), sonst legt er ein neues Objekt an.
 */
public class ImportExportVerwaltungCore
{
	/**
	 * Only m_uid declared in QPtObject is skipped, so the UID is neither written to nor read from
	 * the exchange data.
	 */
	static final Gson m_gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes feld) {
			return feld.getDeclaringClass() == QPtObject.class && feld.getName().equals("m_uid");
		}

		public boolean shouldSkipClass(Class<?> klasse) {
			return false;
		}
	}).create();

	public static boolean ExportVorlage(String dir, IObjectInfo vorlage) {
		try {
			Properties items = new Properties();
			// ImportObjekt resolves this simple name in the package persistent, so only classes of
			// that package can be imported again.
			items.setProperty("0", vorlage.getClass().getSimpleName());
			items.setProperty("1", vorlage.GetDatenText(20303));
			items.setProperty("8", vorlage.GetDatenText(20302));
			if (vorlage.IsInstanceOf(QPtDocVorlage.class)) {
				items.setProperty("11", vorlage.GetDatenText(901));
			}
			items.setProperty("12", vorlage.GetDatenText(20301));
			// Items 0 and 20 are the ones ImportObjekt reads; the object data travels in 20.
			items.setProperty("20", m_gson.toJson(vorlage));

			// Two templates with the same pair of values get the same file name, and the later
			// export overwrites the earlier one.
			String name = FileHelper.GetAllowedFilename(vorlage.GetDatenText(20303) + "_" + vorlage.GetDatenText(20301));
			FileHelper.CreateDir(dir);
			if (!vorlage.IsInstanceOf(QPtDocVorlage.class)) {
				// nur Dokumentvorlagen als .xml.zip: deren Schlüssel (UpdateVorlagen.GetVorlageString) enthält den Untertyp
				try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".xml"))) {
					items.storeToXML(out, null);
				}
				return true;
			}
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".xml.zip")))) {
				// The archive holds one entry named like the file without ".zip".
				zip.putNextEntry(new ZipEntry(name + ".xml"));
				items.storeToXML(zip, null);
				zip.closeEntry();
			}
			return true;
		} catch (Exception e) {
			LogHelper.Error1("Export der Vorlage fehlgeschlagen", e);
			return false;
		}
	}

	/**
	 * Das Objekt aus einer ausgetauschten Datei, mit neuer UID und noch nicht gespeichert.
	 */
	public static QPtObject ImportObjekt(String path) throws Exception {
		XmlInfoMap info = XmlInfoMap.GetXmlImportInfo(path);
		if (info == null) {
			// A file that XmlInfoMap cannot read ends here, with the path in the message.
			throw new ZenlatroException(String.format("Die Datei '%s' ist nicht lesbar", path));
		}
		// An unknown name throws ClassNotFoundException; a class that is not a QPtObject throws
		// ClassCastException.
		Class<?> klasse = Class.forName("persistent." + info.GetItemText(0));
		// The object is not persisted here; the caller does that.
		return (QPtObject) m_gson.fromJson(info.GetItemText(20), klasse);
	}
}
