/*
 * Exercises XToolClientManager on a freshly installed data folder. In nested transactions only the
 * outermost EndTransaction commits, and a rollback at any depth discards all the work. UID lookups
 * through the persistence manager use the UID's database part as well as its number.
 */
package de.zenlatro.jpa.network.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.Network;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistent.QPtBuchung;
import persistent.QPtKanzleiDaten;
import persistent.TestDaten;

public class XToolClientManagerTest
{
	@TempDir
	File m_temp;

	@AfterEach
	void Abmelden() {
		Network.Abmelden();
	}

	@Test
	void NurDasAeussersteEndeSchreibtUndRollbackBeendetAlles() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		XToolClientManager client_manager = new XToolClientManager(daten);
		client_manager.StartTransaction();
		client_manager.StartTransaction();
		// The inner EndTransaction does not commit. The rollback that follows discards the office
		// data created one level in, so the outer EndTransaction has nothing to store.
		client_manager.CreateKanzleidaten();
		client_manager.EndTransaction();
		client_manager.RollbackTransaction();
		client_manager.EndTransaction();
		assertNull(client_manager.GetKanzleiDaten());

		client_manager.StartTransaction();
		client_manager.StartTransaction();
		client_manager.CreateKanzleidaten();
		client_manager.EndTransaction();
		client_manager.EndTransaction();
		// This time both levels end normally, so exactly one QPtKanzleiDaten row is stored.
		assertEquals(1, TestDaten.Abfrage(daten, false, "select count(k) from QPtKanzleiDaten k", Long.class).get(0));
	}

	@Test
	void ObjektInDerDatenbankSeinerNummer() throws Exception {
		String daten = TestDaten.Installation(m_temp, List.of(), List.of());
		ZenlatroUID uid = new ZenlatroUID(501, ZenlatroUID.DB_BUCHHALTUNG);
		XToolClientManager client_manager = new XToolClientManager(daten);
		client_manager.StartTransaction();
		TestDaten.Buchung(client_manager.GetBHManager(), uid, 1, 1);
		ZenlatroUID kanzlei_uid = client_manager.CreateKanzleidaten().GetZenlatroUID();
		client_manager.EndTransaction();

		assertTrue(Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid) instanceof QPtBuchung);
		assertTrue(Network.GetPersistenceManager().GetObjectFromZenlatroUID(kanzlei_uid) instanceof QPtKanzleiDaten);
		// The same number 501 with DB_ANWALT instead of DB_BUCHHALTUNG resolves to null, so the
		// number alone does not identify an object.
		assertNull(Network.GetPersistenceManager().GetObjectFromZenlatroUID(new ZenlatroUID(501, ZenlatroUID.DB_ANWALT)));
	}
}
