package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Wurzel aller gespeicherten Objekte (eine Tabelle für die ganze Hierarchie).
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class QPtObject implements IObjectInfo
{
	/**
	 * Im Massenimport wird der Suchindex nicht beim Speichern, sondern gesammelt gepflegt.
	 */
	static boolean m_bulk_import = false;

	/**
	 * The UID is the primary key and is set in the constructor, so every new object starts with a
	 * fresh UID in DB_ANWALT.
	 */
	@EmbeddedId
	ZenlatroUID m_uid;

	String m_name = "";
	String m_text = "";
	String m_such_eintrag = "";
	String m_schluessel = "";
	int m_schema = 0;
	int m_schreib_zaehler = 0;

	public QPtObject() {
		m_uid = ZenlatroUID.Neu(ZenlatroUID.DB_ANWALT);
	}

	public static void SetBulkImport() {
		m_bulk_import = true;
	}

	public ZenlatroUID GetZenlatroUID() {
		return m_uid;
	}

	/**
	 * Das Objekt tritt an die Stelle des gelöschten Objekts mit dieser UID.
	 */
	public void SetZenlatroUID(ZenlatroUID uid) {
		m_uid = uid;
	}

	/**
	 * Markiert das Objekt als geändert, der nächste Commit speichert es erneut.
	 */
	public void activateWRITE() {
		// Changing a persisted field is what lets the provider see the object as modified.
		m_schreib_zaehler++;
	}

	/**
	 * Schreibt den gespeicherten Schlüssel aus der UID neu.
	 */
	public void UpdatePrimaryKey() {
		// m_schluessel is only a copy of the UID text, so it must be rebuilt after SetZenlatroUID
		// or it keeps naming the old UID.
		m_schluessel = m_uid.toString();
	}

	/**
	 * Suchtext aus Name und Text.
	 */
	public void Update5035() {
		// Name "Müller" with empty text gives "müller". The trim removes the joining space.
		m_such_eintrag = (m_name + " " + m_text).trim().toLowerCase();
	}

	public void Update5040() {
		m_schema = 5040;
	}

	protected Object Lesen(int key) {
		if (key == 1912) return m_name;
		// Subclasses check their own keys first and fall back here, so any key not handled on the
		// way ends in this exception.
		throw new IllegalArgumentException("Unbekannter Schlüssel " + key + " für " + getClass().getSimpleName());
	}

	protected void Schreiben(int key, Object value) {
		throw new IllegalArgumentException("Unbekannter Schlüssel " + key + " für " + getClass().getSimpleName());
	}

	public int GetDatenInt(int key) {
		// A value that is not an Integer throws ClassCastException, and null throws
		// NullPointerException.
		return (Integer) Lesen(key);
	}

	public String GetDatenText(int key) {
		Object wert = Lesen(key);
		return wert == null ? "" : wert.toString();
	}

	public boolean GetDatenBool(int key) {
		return (Boolean) Lesen(key);
	}

	public void SetDaten(int key, Object value) {
		Schreiben(key, value);
	}

	public DataInfo GetDataInfo(int key) {
		return new DataInfo(Lesen(key));
	}

	public String GetItemText(int key) {
		if (key == 22700) return m_name;
		throw new IllegalArgumentException("Unbekannter Schlüssel " + key + " für " + getClass().getSimpleName());
	}

	public double GetParamZahl(String key) {
		throw new IllegalArgumentException("Unbekannter Parameter " + key + " für " + getClass().getSimpleName());
	}

	public boolean IsInstanceOf(Class<?> klasse) {
		return klasse.isInstance(this);
	}

	public void DownloadFile(int key, File datei) throws IOException {
		// The value under the key must be a byte[]. The base class knows no such key and throws.
		Files.write(datei.toPath(), (byte[]) Lesen(key));
	}

	public void UploadFile(int key, File datei) throws IOException {
		// The whole file is read into memory before Schreiben, which rejects every key here.
		Schreiben(key, Files.readAllBytes(datei.toPath()));
	}
}
