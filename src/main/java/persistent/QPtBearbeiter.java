/*
 * Editor entity with mail settings and the active and lawyer flags that
 * XToolClientManager.GetAlleBearbeiter filters on. Key 16264 reads the mail account suggestion and
 * 15999 writes the sender; all other keys go to QPtObject.
 */
package persistent;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

@Entity
public class QPtBearbeiter extends QPtObject
{
	String m_mail_konto_vorschlag = "";
	String m_mail_absender = "";
	boolean m_aktiv = true;
	boolean m_anwalt = false;

	/**
	 * Persisting the editor also persists an inbox created by Update5050.
	 */
	@OneToOne(cascade = CascadeType.PERSIST)
	QPtPostkorb m_briefeingangskorb;

	/**
	 * Legt den Briefeingangskorb des Bearbeiters an, wenn er noch keinen hat.
	 */
	public void Update5050() {
		if (m_briefeingangskorb == null) {
			m_briefeingangskorb = new QPtPostkorb();
			m_briefeingangskorb.m_name = "Briefeingangskorb";
		}
	}

	@Override
	protected Object Lesen(int key) {
		if (key == 16264) return m_mail_konto_vorschlag;
		return super.Lesen(key);
	}

	@Override
	protected void Schreiben(int key, Object value) {
		if (key == 15999) m_mail_absender = (String) value;
		else super.Schreiben(key, value);
	}
}
