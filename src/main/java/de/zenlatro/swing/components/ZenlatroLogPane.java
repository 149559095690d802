/*
 * Shows, in a read-only scrolling text area, whatever is written to the PrintStream it hands out.
 * Each write decodes its bytes as UTF-8 and appends them, and the caret policy keeps the view at
 * the newest text.
 */
package de.zenlatro.swing.components;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * Scrollender Text, in den ein PrintStream schreibt.
 */
@SuppressWarnings("serial")
public class ZenlatroLogPane extends JScrollPane
{
	final JTextArea m_text = new JTextArea(20, 80);

	public ZenlatroLogPane() {
		m_text.setEditable(false);
		((DefaultCaret) m_text.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		setViewportView(m_text);
	}

	/**
	 * Ein PrintStream, dessen Ausgabe an den Text angehängt wird.
	 */
	public OutputStream GetRedirectedOutputStream() {
		// Autoflush is on, and a single byte goes through the array overload, so both write paths
		// append the same way.
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				m_text.append(new String(b, off, len, StandardCharsets.UTF_8));
			}
		}, true, StandardCharsets.UTF_8);
	}

	public String GetText() {
		return m_text.getText();
	}
}
