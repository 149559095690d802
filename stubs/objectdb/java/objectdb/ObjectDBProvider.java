package objectdb;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

import org.hibernate.jpa.HibernatePersistenceProvider;

/**
 * STAND-IN for ObjectDB, which no registry here serves. Like ObjectDB it takes a database file
 * path as the name passed to Persistence.createEntityManagerFactory(path); it hands on to
 * Hibernate 5.6 with SQLite, which keeps the database in exactly that file. The entity classes
 * come from the persistence unit "zenlatro" (META-INF/persistence.xml).
 */
public class ObjectDBProvider implements PersistenceProvider
{
	static final Logger m_hibernate_log = Logger.getLogger("org.hibernate");

	static {
		m_hibernate_log.setLevel(Level.SEVERE);
	}

	final HibernatePersistenceProvider m_hibernate = new HibernatePersistenceProvider();

	/**
	 * null for names that are not database files, so other providers get them.
	 */
	public EntityManagerFactory createEntityManagerFactory(String path, @SuppressWarnings("rawtypes") Map map) {
		if (path == null || !path.contains(".objectdb")) return null;
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("javax.persistence.jdbc.url", "jdbc:sqlite:" + path);
		return m_hibernate.createEntityManagerFactory("zenlatro", properties);
	}

	public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
		return null;
	}

	public void generateSchema(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
	}

	public boolean generateSchema(String name, @SuppressWarnings("rawtypes") Map map) {
		return false;
	}

	public ProviderUtil getProviderUtil() {
		return m_hibernate.getProviderUtil();
	}
}
