/*
 * Parses key=value text with the Properties rules and copies the result into a plain HashMap.
 */
package de.zenlatro.jpa.helper;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

public class MapHelper
{
	/**
	 * Text aus Zeilen "Schlüssel=Wert" als Map.
	 */
	public static HashMap<String, String> GetMapFromString(String text) {
		Properties properties = new Properties();
		try {
			// null is treated like empty text and gives an empty map; Properties parsing also
			// skips lines starting with # or !, and a duplicate key keeps its last value.
			properties.load(new StringReader(text == null ? "" : text));
		} catch (IOException e) {
			// ein StringReader wirft nicht
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) map.put(key, properties.getProperty(key));
		return map;
	}
}
