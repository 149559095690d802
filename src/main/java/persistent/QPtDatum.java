/*
 * Calendar entry that, on every persist and update except during a bulk import, rebuilds a
 * newline-separated index of the http, https and file links found in its text.
 */
package persistent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Kalendereintrag; die Links im Text werden beim Speichern indiziert.
 */
@Entity
public class QPtDatum extends QPtObject
{
	static final Pattern LINK = Pattern.compile("(https?|file)://\\S+");

	String m_kategorie = "";
	String m_link_index = "";

	@PrePersist
	@PreUpdate
	void LinksIndizieren() {
		// During a bulk import the previous index stays unchanged.
		if (m_bulk_import) return;
		List<String> links = new ArrayList<String>();
		Matcher matcher = LINK.matcher(m_text);
		while (matcher.find()) links.add(matcher.group());
		m_link_index = String.join("\n", links);
	}
}
