/*
 * Wraps a non-simple value read under a key and returns it cast to the type of whichever accessor
 * the caller uses. The constructor is package-private, so only code in this package creates one.
 */
package persistent;

import de.zenlatro.jpa.jms.services.mail.MailKontenVerwaltung;
import de.zenlatro.jpa.param.GebuehrParam;

import java.util.List;

/**
 * Hält einen gelesenen Wert, der kein einfacher Typ ist.
 */
public class DataInfo
{
	final Object m_wert;

	DataInfo(Object wert) {
		m_wert = wert;
	}

	public MailKontenVerwaltung GetMailKontenVerwaltung() {
		return (MailKontenVerwaltung) m_wert;
	}

	@SuppressWarnings("unchecked")
	public List<GebuehrParam> GetGebuehrParamList() {
		return (List<GebuehrParam>) m_wert;
	}
}
