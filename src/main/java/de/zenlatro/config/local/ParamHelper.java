package de.zenlatro.config.local;

import java.util.Arrays;
import java.util.List;

/**
 * Startparameter: "-c" ist der Schlüssel "c", der Wert eines Schlüssels folgt ihm.
 */
public class ParamHelper
{
	final List<String> m_args;

	public ParamHelper(String[] args) {
		m_args = Arrays.asList(args);
	}

	public boolean IsKey(String key) {
		return m_args.contains("-" + key);
	}

	/**
	 * Returns the argument after the key even if it is another key.
	 */
	public String GetKeyParam(String key) {
		int index = m_args.indexOf("-" + key);
		// A missing key, or a key that is the last argument, yields "". For ["-c","x"], key "c"
		// gives "x".
		return index >= 0 && index + 1 < m_args.size() ? m_args.get(index + 1) : "";
	}
}
