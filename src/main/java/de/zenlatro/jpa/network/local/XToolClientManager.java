/*
 * Opens two entity manager factories: one for the configured main database and one for the
 * bookkeeping database. Each factory gets a single EntityManager, and the constructor registers
 * the instance with Network. Lookups, queries, creation and deletion all use the main manager;
 * only a lookup by UID can reach the bookkeeping manager. StartTransaction and EndTransaction
 * count a nesting depth so that only the outermost pair begins and commits on both managers.
 * RollbackTransaction resets that depth and discards the work on both.
 */
package de.zenlatro.jpa.network.local;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.IClientManager;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.verwaltung.ImportExportVerwaltungCore;
import de.zenlatro.update.UpdateVorlagen;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import persistent.IObjectInfo;
import persistent.QPtBearbeiter;
import persistent.QPtDocVorlage;
import persistent.QPtGebuehrVorlage;
import persistent.QPtKanzleiDaten;
import persistent.QPtLayoutDatei;
import persistent.QPtObject;
import persistent.QPtRVG2025;
import persistent.QPtTerminVorlage;
import persistent.QPtVorlage;

/**
 * Öffnet die Hauptdatenbank (db/anwalt.objectdb) und daneben die Buchhaltungsdatenbank
 * (db/buchhaltung.objectdb, Datenbanknummer 11) und meldet sich bei Network an.
 */
public class XToolClientManager implements IClientManager
{
	final EntityManagerFactory m_factory;
	final EntityManagerFactory m_bh_factory;
	final EntityManager m_manager;
	final EntityManager m_bh_manager;

	/**
	 * Tiefe der geschachtelten Transaktionen.
	 */
	int m_transaktionen = 0;

	/**
	 * Registering last closes whatever manager was registered before, so Network then points only
	 * at this one.
	 */
	public XToolClientManager(String db_path) {
		m_factory = Persistence.createEntityManagerFactory(db_path + ServerConfig.GetConfig().GetAnwaltDBRelPath());
		m_bh_factory = Persistence.createEntityManagerFactory(db_path + "/db/buchhaltung.objectdb");
		m_manager = m_factory.createEntityManager();
		m_bh_manager = m_bh_factory.createEntityManager();
		Network.Anmelden(this);
	}

	/**
	 * Null until a manager has been constructed, and again after Network.Abmelden.
	 */
	public static XToolClientManager GetClientManager() {
		return Network.GetPersistenceManager();
	}

	/**
	 * Rolling back first discards open work on both managers and resets the depth before the
	 * managers and then their factories are closed.
	 */
	public void Close() {
		RollbackTransaction();
		m_manager.close();
		m_bh_manager.close();
		m_factory.close();
		m_bh_factory.close();
	}

	public EntityManager GetEntityManager() {
		return m_manager;
	}

	public EntityManager GetBHManager() {
		return m_bh_manager;
	}

	public long GetDbNummer() {
		return ZenlatroUID.DB_ANWALT;
	}

	public XToolClientManager GetDBConnector() {
		return this;
	}

	public EntityManager GetManager() {
		return m_manager;
	}

	public EntityManager GetBhManager() {
		return m_bh_manager;
	}

	/**
	 * Sucht das Objekt in der Datenbank, die seine Nummer nennt; null wenn es fehlt.
	 */
	public QPtObject GetObjectFromZenlatroUID(ZenlatroUID uid) {
		// The UID's database number picks the manager: only DB_BUCHHALTUNG goes to the bookkeeping
		// manager, and every other number goes to the main one.
		EntityManager em = uid.GetDB() == ZenlatroUID.DB_BUCHHALTUNG ? m_bh_manager : m_manager;
		return em.find(QPtObject.class, uid);
	}

	public void StartTransaction() {
		// Only the outermost call begins the transactions. For example, three nested calls raise
		// the depth to 3 but begin each manager's transaction once.
		if (m_transaktionen++ == 0) {
			m_manager.getTransaction().begin();
			m_bh_manager.getTransaction().begin();
		}
	}

	public void EndTransaction() {
		// An EndTransaction without a matching start is ignored, so the depth never goes below 0.
		if (m_transaktionen == 0) return;
		// Bookkeeping commits before main. If either commit throws, whatever is still active on
		// both managers is rolled back, the depth is reset, and the exception is rethrown.
		if (--m_transaktionen == 0) {
			try {
				m_bh_manager.getTransaction().commit();
				m_manager.getTransaction().commit();
			} catch (RuntimeException e) {
				RollbackTransaction();
				throw e;
			}
		}
	}

	public void RollbackTransaction() {
		// The depth is reset whatever the nesting, so outer EndTransaction calls still pending
		// later return at once. The clear() call then detaches every loaded entity of both
		// managers.
		m_transaktionen = 0;
		for (EntityManager em : List.of(m_manager, m_bh_manager)) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.clear();
		}
	}

	public IObjectInfo GetKanzleiDaten() {
		return DatabaseRetrieveHelper.GetKanzleiDaten(m_manager);
	}

	public IObjectInfo CreateKanzleidaten() {
		return Neu(new QPtKanzleiDaten());
	}

	public List<IObjectInfo> GetAlleBearbeiter() {
		return GetAlleBearbeiter(false, false);
	}

	public List<IObjectInfo> GetAlleBearbeiter(boolean nur_aktive, boolean nur_anwaelte) {
		// Each flag switches its filter off when false. Both false returns every editor; both true
		// returns only active lawyers.
		return new ArrayList<IObjectInfo>(m_manager.createQuery(
				"select b from QPtBearbeiter b where (b.m_aktiv = true or :nur_aktive = false) and (b.m_anwalt = true or :nur_anwaelte = false)",
				QPtBearbeiter.class)
				.setParameter("nur_aktive", nur_aktive)
				.setParameter("nur_anwaelte", nur_anwaelte)
				.getResultList());
	}

	public List<IObjectInfo> GetGebührVorlageList(int jahr) {
		return new ArrayList<IObjectInfo>(m_manager.createQuery("select v from QPtGebuehrVorlage v where v.m_jahr = :jahr", QPtGebuehrVorlage.class)
				.setParameter("jahr", jahr)
				.getResultList());
	}

	public IObjectInfo GetGebührenTabelle(int jahr) {
		// Only 2025 has a fee table. Any other year gives null, and 2025 gives the first stored
		// QPtRVG2025, or null if none is stored.
		if (jahr != 2025) return null;
		List<QPtObject> tabellen = DatabaseRetrieveHelper.GetObjectList(m_manager, QPtRVG2025.class);
		return tabellen.isEmpty() ? null : tabellen.get(0);
	}

	public IObjectInfo CreateGebührVorlage() {
		return Neu(new QPtGebuehrVorlage());
	}

	public List<IObjectInfo> GetAlleVorlagenList() {
		return new ArrayList<IObjectInfo>(DatabaseRetrieveHelper.GetObjectList(m_manager, QPtVorlage.class));
	}

	public List<IObjectInfo> GetDocVorlagenList() {
		return new ArrayList<IObjectInfo>(DatabaseRetrieveHelper.GetObjectList(m_manager, QPtDocVorlage.class));
	}

	public List<IObjectInfo> GetTerminVorlagenList() {
		return new ArrayList<IObjectInfo>(DatabaseRetrieveHelper.GetObjectList(m_manager, QPtTerminVorlage.class));
	}

	public IObjectInfo GetLayoutFileInfo(String name, int typ) {
		List<QPtLayoutDatei> layouts = m_manager.createQuery("select l from QPtLayoutDatei l where l.m_name = :name and l.m_layout_typ = :typ", QPtLayoutDatei.class)
				.setParameter("name", name)
				.setParameter("typ", typ)
				.getResultList();
		// First match or null. The query has no order, so with duplicate name and type pairs which
		// one comes back is not fixed.
		return layouts.isEmpty() ? null : layouts.get(0);
	}

	public IObjectInfo GetDocVorlage(String name) {
		List<QPtDocVorlage> vorlagen = m_manager.createQuery("select v from QPtDocVorlage v where v.m_name = :name", QPtDocVorlage.class)
				.setParameter("name", name)
				.getResultList();
		return vorlagen.isEmpty() ? null : vorlagen.get(0);
	}

	/**
	 * Eine gespeicherte Vorlage mit dem Schlüssel der Datei (UpdateVorlagen.GetVorlageString) wird durch die
	 * importierte ersetzt, die ihre UID übernimmt; sonst wird das Objekt neu angelegt.
	 */
	public IObjectInfo ImportObjectFromXml(String path) throws Exception {
		// The object read from the file is not yet persisted. For templates, every stored template
		// with the same key is removed and its UID is copied onto the import, so with several
		// matches the last one's UID remains.
		QPtObject objekt = ImportExportVerwaltungCore.ImportObjekt(path);
		if (objekt instanceof QPtVorlage) {
			String vorlage_string = UpdateVorlagen.GetVorlageString(objekt);
			for (IObjectInfo vorlage : GetAlleVorlagenList()) {
				if (vorlage_string.equals(UpdateVorlagen.GetVorlageString(vorlage))) {
					objekt.SetZenlatroUID(((QPtObject) vorlage).GetZenlatroUID());
					m_manager.remove(vorlage);
				}
			}
			// Flushing sends the removals to the database before the import is persisted under the
			// reused UID.
			m_manager.flush();
		}
		return Neu(objekt);
	}

	public void DoDelete(IObjectInfo objekt) {
		m_manager.remove(objekt);
	}

	/**
	 * Persists into the main database only and returns the same object.
	 */
	private QPtObject Neu(QPtObject objekt) {
		m_manager.persist(objekt);
		return objekt;
	}
}
