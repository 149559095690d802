package de.zenlatro.jpa.jms.services.mail;

import de.zenlatro.jpa.mail.param.MailKontoParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Mailkonten der Kanzlei (in den Kanzleidaten als JSON gespeichert).
 */
public class MailKontenVerwaltung
{
	List<MailKontoParam> m_konten = new ArrayList<MailKontoParam>();

	public List<MailKontoParam> GetMailKonten() {
		// Returns the list itself, so changes to it change this object.
		return m_konten;
	}

	/**
	 * Kontoname -&gt; Konto
	 */
	public Map<String, MailKontoParam> GetNameKontenMap() {
		Map<String, MailKontoParam> map = new HashMap<String, MailKontoParam>();
		// For duplicate names, the last account wins.
		for (MailKontoParam konto : m_konten) map.put(konto.GetName(), konto);
		return map;
	}
}
