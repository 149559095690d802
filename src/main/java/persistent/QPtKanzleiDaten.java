/*
 * Firm data entity that holds the database version, the mail accounts as JSON, the EDA values and
 * a parameter text. Reading and writing use different keys for the same field: the version, for
 * example, is read under 11509 and written under 10808.
 */
package persistent;

import de.zenlatro.core.helper.GsonHelper;
import de.zenlatro.jpa.helper.MapHelper;
import de.zenlatro.jpa.jms.services.mail.MailKontenVerwaltung;

import javax.persistence.Entity;

/**
 * Die Kanzleidaten, einmal je Datenbank; sie tragen die Datenbankversion.
 */
@Entity
public class QPtKanzleiDaten extends QPtObject
{
	int m_version = 0;
	String m_mail_konten = "";
	String m_eda_param = "";
	String m_eda_einstellungen = "";
	/**
	 * Parameter als Zeilen "SCHLÜSSEL=Wert".
	 */
	String m_parameter = "";

	public int get_activate_schema() {
		return m_version;
	}

	@Override
	protected Object Lesen(int key) {
		switch (key) {
		case 11509: return m_version;
		case 11521: return m_eda_param;
		// With no stored accounts a new, empty MailKontenVerwaltung is returned instead of parsing
		// "".
		case 11552: return m_mail_konten.isEmpty() ? new MailKontenVerwaltung()
				: GsonHelper.GetObject(m_mail_konten, MailKontenVerwaltung.class);
		default: return super.Lesen(key);
		}
	}

	@Override
	protected void Schreiben(int key, Object value) {
		switch (key) {
		case 10808: m_version = (Integer) value; break;
		case 10848: m_mail_konten = GsonHelper.GetGsonString(value); break;
		// EDA settings are written under 10864, while reads here cover only the EDA parameter
		// under 11521.
		case 10864: m_eda_einstellungen = (String) value; break;
		default: super.Schreiben(key, value);
		}
	}

	@Override
	public double GetParamZahl(String key) {
		try {
			// A missing key and an unparsable value both give 0. For example, "SATZ=1.5" yields
			// 1.5 and "SATZ=abc" yields 0.0.
			return Double.parseDouble(MapHelper.GetMapFromString(m_parameter).getOrDefault(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
