/*
 * Fee template for one RVG year that keeps its fee list as a JSON string. Key 21000 parses that
 * string into GebuehrParamDE objects on read and serialises the given list on write. Year, fee
 * type, and creation and change dates map directly to fields.
 */
package persistent;

import de.zenlatro.core.helper.GsonHelper;
import de.zenlatro.core.helper.MyCalendar;
import de.zenlatro.jpa.param.GebuehrParam;
import de.zenlatro.jpa.param.GebuehrParamDE;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;

import com.google.gson.reflect.TypeToken;

/**
 * Gebührenvorlage eines RVG-Jahres; die Gebühren werden als JSON gespeichert.
 */
@Entity
public class QPtGebuehrVorlage extends QPtVorlage
{
	String m_gebuehren = "[]";
	int m_jahr = 0;
	int m_gebuehr_art = 0;
	MyCalendar m_erstellt;
	MyCalendar m_geaendert;

	static List<GebuehrParam> GebuehrenLesen(String json) {
		// Every read parses the JSON again, so changes to the returned list are kept only once
		// written back under 21000.
		return new ArrayList<GebuehrParam>(GsonHelper.<List<GebuehrParamDE>>GetObject(json, new TypeToken<List<GebuehrParamDE>>() {}.getType()));
	}

	@Override
	protected Object Lesen(int key) {
		switch (key) {
		case 21000: return GebuehrenLesen(m_gebuehren);
		case 21001: return m_jahr;
		case 21002: return m_gebuehr_art;
		default: return super.Lesen(key);
		}
	}

	@Override
	protected void Schreiben(int key, Object value) {
		switch (key) {
		case 21000: m_gebuehren = GsonHelper.GetGsonString(value); break;
		case 21001: m_jahr = (Integer) value; break;
		case 21002: m_gebuehr_art = (Integer) value; break;
		// Keys 1200 and 1202 are only written here; reads of them fall through to QPtVorlage.
		case 1200: m_erstellt = (MyCalendar) value; break;
		case 1202: m_geaendert = (MyCalendar) value; break;
		default: super.Schreiben(key, value);
		}
	}
}
