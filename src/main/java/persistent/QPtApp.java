/*
 * An installed app: the parameter constructor copies its name, version and content, and the empty
 * one serves JPA loading.
 */
package persistent;

import de.zenlatro.core.appengine.ZenlatroAppParam;

import javax.persistence.Entity;

/**
 * Eine installierte App.
 */
@Entity
public class QPtApp extends QPtObject
{
	int m_app_version = 0;

	public QPtApp() {
	}

	public QPtApp(ZenlatroAppParam app) {
		m_name = app.GetName();
		m_app_version = app.GetVersion();
		m_text = app.GetInhalt();
	}
}
