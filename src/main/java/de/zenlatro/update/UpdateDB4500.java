/*
 * Brings a database to version 4500 by loading each QPtDatum found by UID and calling
 * activateWRITE on it, committing in batches. Start does nothing unless the core update state is
 * running, and it stamps 4500 only after UpdateContent returns without an exception. UpdateContent
 * opens the base, runs the pass, and closes the base even when the pass fails.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import persistent.QPtDatum;
import persistent.QPtObject;

/** Update der Datenbank auf die Version 4.500
 *  Links in Kalendereinträgen indizieren
 * 
 */
public class UpdateDB4500 extends UpdateDBCore {

    static final int UPDATE_COMMIT_COUNT = 1000; // nach X Datensätzen einen Commit durchführen

	public static void Start() throws Exception {
		if (UpdateDBCore.IsRunning()) {

			UpdateContent();

			//das hier am Ende ausführen!!!
			UpdateDBCore.SetVersion(4500);
		}
    	
    }

	private static void UpdateContent() throws Exception {

		LogHelper.Log("Update auf Version 4.500");
		try {
			UpdateDBCore.OpenAnwaltBase();
			UpdateDatumLinks();
		} finally {
			UpdateDBCore.CloseAnwaltBase();
		}
    }
	

	private static void UpdateDatumLinks() throws Exception{
		if (!IsRunning())
			return;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int datum_count = 0;
		try {
			LogHelper.SimpleTime(); // simple Ausgabe für Console
			LogHelper.SimplePrint("Links für Kalendereinträge indizieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> datum_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtDatum.class);
			// Progress starts at zero of the full UID count.
			SetProgress(datum_count, datum_uid_list.size(), "");
			client_manager.StartTransaction();
				for (Iterator<ZenlatroUID> objekt_it = datum_uid_list.iterator();objekt_it.hasNext();) {
					ZenlatroUID uid = objekt_it.next();
					QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
					// UIDs whose object is not a QPtDatum do not advance the counter.
					if (objekt instanceof QPtDatum) {
						datum_count++;
						QPtDatum datum = (QPtDatum) objekt;
						datum.activateWRITE();
						UpdateDBCore.SetProgress(datum_count, datum_uid_list.size(), "");
					}
					// When the count is a multiple of 1000, the open transaction is committed, a
					// collection is requested, and after a two-second pause a new one starts; 2500
					// dates give commits at 1000 and 2000 plus the final one after the loop.
					if ((datum_count % UPDATE_COMMIT_COUNT) == 0) {
						//Commit / GarbageCollector
						client_manager.EndTransaction();
						System.gc();
						Config.Sleep(2000);
						client_manager.StartTransaction();
					}
				}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
		} catch (Exception e) {
			// Only the open batch is rolled back; batches committed earlier stay in the database.
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Links für Kalendereinträge indizieren (siehe update_error.log) ");
			throw e;
		}
		// Progress is shown as complete only after the whole pass succeeded.
		SetProgress(1, 1, "");
	}

}
