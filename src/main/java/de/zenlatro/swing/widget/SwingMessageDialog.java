/*
 * Shows modal dialogs with no parent window. Do puts the HTML hint into a non-editable,
 * transparent editor pane inside a dialog with a single button. Error shows an exception's
 * localized message.
 */
package de.zenlatro.swing.widget;

import de.zenlatro.core.message.MessageInfo;
import de.zenlatro.core.message.Modus;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

public class SwingMessageDialog
{
	/**
	 * Zeigt die Meldung modal mit ihrem einen Button.
	 */
	public static void Do(MessageInfo info) {
		// The HTML body is 300 plus m_extra_size pixels wide; for example, an extra size of 50
		// gives 350.
		JEditorPane text = new JEditorPane("text/html", "<html><body style=\"width:" + (300 + info.m_extra_size) + "px;\">" + info.m_hinweis_html + "</body></html>");
		text.setEditable(false);
		text.setOpaque(false);
		// nie schmaler als der HTML-Text selbst, sonst wird er rechts abgeschnitten
		Dimension groesse = text.getPreferredSize();
		// The width is at least 320 plus the extra size, and the extra size is added to the
		// height. For example, an extra size of 50 on a 200-pixel-high text gives 250.
		text.setPreferredSize(new Dimension(Math.max(320 + info.m_extra_size, groesse.width), groesse.height + info.m_extra_size));
		// Only Modus.Warnung shows the warning icon; every other mode shows the information icon.
		int typ = info.m_modus == Modus.Warnung ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		JOptionPane.showOptionDialog(null, text, info.m_titel, JOptionPane.DEFAULT_OPTION, typ, null, new Object[] { info.m_button }, info.m_button);
	}

	public static void Error(Exception e) {
		JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
	}
}
