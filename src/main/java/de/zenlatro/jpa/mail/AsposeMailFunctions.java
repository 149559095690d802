/*
 * Reads an eml file into a MimeMessage and walks its parts recursively. Each HTML part that lacks
 * the style rule gets a rule removing the paragraph top and bottom margins. The file is rewritten
 * only when some part changed.
 */
package de.zenlatro.jpa.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

public class AsposeMailFunctions
{
	static final String HTML_MARGIN_STYLE = "<style type=\"text/css\">p { margin-top:0; margin-bottom:0; }</style>";

	/**
	 * Setzt die Standardabstände der Absätze im HTML-Teil der eml-Datei; true, wenn die Datei
	 * geändert wurde.
	 */
	public static boolean ConvertDefaultHtmlMargin(File eml) throws Exception {
		MimeMessage message;
		try (InputStream in = new FileInputStream(eml)) {
			message = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		if (!HtmlAnpassen(message)) return false;
		// saveChanges updates the headers to match the new content before the message is written.
		message.saveChanges();
		try (OutputStream out = new FileOutputStream(eml)) {
			message.writeTo(out);
		}
		return true;
	}

	private static boolean HtmlAnpassen(Part part) throws Exception {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			boolean geaendert = false;
			for (int i = 0; i < multipart.getCount(); i++) {
				// Uses |= rather than || so every part is visited even after one has changed.
				geaendert |= HtmlAnpassen(multipart.getBodyPart(i));
			}
			return geaendert;
		}
		if (!part.isMimeType("text/html")) return false;
		String html = (String) part.getContent();
		// A part that already contains the exact style string is left alone, so repeated runs
		// change nothing.
		if (html.contains(HTML_MARGIN_STYLE)) return false;
		int head = html.toLowerCase().indexOf("<head>");
		// The style goes right after the first "<head>" found regardless of case, so
		// "<HEAD><title>" becomes "<HEAD><style...><title>"; a head tag with attributes, or no
		// head at all, puts the style before everything.
		html = head < 0 ? HTML_MARGIN_STYLE + html : html.substring(0, head + 6) + HTML_MARGIN_STYLE + html.substring(head + 6);
		part.setContent(html, "text/html; charset=UTF-8");
		return true;
	}
}
