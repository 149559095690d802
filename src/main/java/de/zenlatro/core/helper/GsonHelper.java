/*
 * Wraps one shared Gson instance that converts objects to JSON and back, with the target type
 * given by the caller.
 */
package de.zenlatro.core.helper;

import com.google.gson.Gson;

public class GsonHelper
{
	static final Gson m_gson = new Gson();

	public static String GetGsonString(Object objekt) {
		return m_gson.toJson(objekt);
	}

	public static <T> T GetObject(String json, java.lang.reflect.Type typ) {
		return m_gson.fromJson(json, typ);
	}
}
