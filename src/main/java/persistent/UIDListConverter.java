package persistent;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Eine Liste von UIDs wird als Text "uid:db;uid:db" gespeichert.
 */
@Converter
public class UIDListConverter implements AttributeConverter<List<ZenlatroUID>, String>
{
	public String convertToDatabaseColumn(List<ZenlatroUID> liste) {
		List<String> texte = new ArrayList<String>();
		for (ZenlatroUID uid : liste) texte.add(uid.toString());
		// An empty list gives "", which convertToEntityAttribute turns back into an empty list.
		return String.join(";", texte);
	}

	public List<ZenlatroUID> convertToEntityAttribute(String text) {
		List<ZenlatroUID> liste = new ArrayList<ZenlatroUID>();
		// A null column reads as an empty list. Blank parts, as in "a;;b" or after a trailing ";",
		// are skipped.
		for (String teil : (text == null ? "" : text).split(";")) {
			if (!teil.isBlank()) liste.add(ZenlatroUID.Parse(teil));
		}
		return liste;
	}

	/**
	 * Alte Listen nennen nur die Nummern der Objekte der Hauptdatenbank: "17,18".
	 */
	static List<ZenlatroUID> AusAlterListe(String text) {
		List<ZenlatroUID> liste = new ArrayList<ZenlatroUID>();
		for (String teil : text.split(",")) {
			// "17, 18" gives UIDs 17 and 18 in DB_ANWALT. Spaces are trimmed, and a non-number
			// throws NumberFormatException.
			if (!teil.isBlank()) liste.add(new ZenlatroUID(Long.parseLong(teil.trim()), ZenlatroUID.DB_ANWALT));
		}
		return liste;
	}

	/**
	 * Ersetzt alte durch neue UIDs; eine neue Liste, damit die Änderung gespeichert wird.
	 */
	static List<ZenlatroUID> Ersetzen(List<ZenlatroUID> liste, java.util.Map<ZenlatroUID, ZenlatroUID> alt_neu_map) {
		List<ZenlatroUID> neue_liste = new ArrayList<ZenlatroUID>();
		for (ZenlatroUID uid : liste) neue_liste.add(alt_neu_map.getOrDefault(uid, uid));
		return neue_liste;
	}
}
