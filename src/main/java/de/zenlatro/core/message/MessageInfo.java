/*
 * Holds the title, HTML text, button label and mode of a message dialog; only the extra size can
 * change after construction.
 */
package de.zenlatro.core.message;

/**
 * Inhalt eines Hinweis-Dialogs; der Hinweis ist HTML.
 */
public class MessageInfo
{
	public final String m_titel;
	public final String m_hinweis_html;
	public final String m_button;
	public final Modus m_modus;
	public int m_extra_size = 0;

	public MessageInfo(String titel, String hinweis_html, String button, Modus modus) {
		m_titel = titel;
		m_hinweis_html = hinweis_html;
		m_button = button;
		m_modus = modus;
	}

	public void SetExtraSize(int extra_size) {
		m_extra_size = extra_size;
	}
}
