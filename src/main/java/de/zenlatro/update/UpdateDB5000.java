/*
 * Upgrades stored data for version 5000 by walking every stored object of several persistent types
 * and calling a per-object upgrade method on each. Start runs three passes (calendar entries,
 * invoice display, Akte) inside one open/close of the Anwalt base, then adjusts an index setting
 * and records the version. UpdateFokos, UpdateRechnungenToUID and UpdateBeteiligungToUID are
 * separate public passes that open and close the base themselves. Each pass fetches the UID list
 * for one type, resolves each UID to an object, commits in batches of UPDATE_COMMIT_COUNT, and on
 * an exception rolls back the open transaction and rethrows.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.helper.DatabaseHelper;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import persistent.QPtAkte;
import persistent.QPtBeteiligung;
import persistent.QPtDatum;
import persistent.QPtFoko;
import persistent.QPtFrist;
import persistent.QPtObject;
import persistent.QPtRechnung;

public class UpdateDB5000 extends UpdateDBCore {
	/**
	 * Batch size for the passes: the running transaction is ended and a new one started each time
	 * the pass counter hits a multiple of this. With 2500 UIDs, commits happen at 1000 and 2000,
	 * and the EndTransaction after the loop writes the last 500.
	 */
	final static int UPDATE_COMMIT_COUNT = 1000;
	
	
	/**
	 * SetVersion(5000) is reached only if UpdateContent and UpdateDbConfig both return, because
	 * any exception they rethrow skips it. IsRunning() is checked once here, and each pass checks
	 * it again before doing any work.
	 */
	public static void Start() throws Exception {
		if (UpdateDBCore.IsRunning()) {
			UpdateContent();
			UpdateDbConfig();
			UpdateDBCore.SetVersion(5000);
		}
	}

	
	/**
	 * Called only after all three content passes have finished without an exception.
	 */
	static private void UpdateDbConfig() throws IOException {
		DatabaseHelper.SetIndexUpdate(true, 30);
	}
	
	
	/**
	 * The passes run in a fixed order: calendar links, invoice display, then Akte. The finally
	 * closes the base even when a pass throws, and the exception still propagates to Start.
	 */
	static private void UpdateContent() throws Exception {
		LogHelper.SimplePrintln("");
		LogHelper.Log("Update auf Version 5.000");
		
		try {
			UpdateDBCore.OpenAnwaltBase();
			
			UpdateDatumLinks();
			UpdateRechnungenDisplay();
			UpdateAkteUnterakte();
			
		} finally {
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	
	
	/**
	 * Calls SyncRechnungsnummerDarstellung on each invoice. The counter increases for every UID,
	 * including those that do not resolve to a QPtRechnung, so progress and batch boundaries count
	 * UIDs rather than updated invoices.
	 */
	static private void UpdateRechnungenDisplay() throws Exception {
		if (!IsRunning()) {
			return;
		}
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int rechnung_count = 0;
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Rechnungsdarstellung aktualisieren ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> rechnung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtRechnung.class);
			UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = rechnung_uid_list.iterator(); objekt_it.hasNext(); ) {
				ZenlatroUID uid = objekt_it.next();
				// A UID that resolves to null or to another type fails the instanceof check below
				// and is skipped.
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				rechnung_count++;
				
				if (objekt instanceof QPtRechnung) {
					final QPtRechnung rechnung = (QPtRechnung)objekt;
					rechnung.SyncRechnungsnummerDarstellung();
					UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
				}
				
				// After each commit the code forces a garbage collection and waits 2 seconds
				// before opening the next transaction. With 10,000 UIDs that adds 10 pauses, or
				// about 20 seconds.
				if (rechnung_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			// Only the transaction open at the time of the failure is rolled back. Batches already
			// ended by EndTransaction stay as they are.
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: LRechnungsdarstellung aktualisieren (siehe update_error.log) ");
			throw e;
		}
	}

		
	/**
	 * Calls activateWRITE on each calendar entry, and additionally Update5000 on entries that are
	 * deadlines (QPtFrist). Here the counter increases only for UIDs that resolve to a QPtDatum,
	 * unlike the other passes.
	 */
	static private void UpdateDatumLinks() throws Exception {
		if (!IsRunning()) {
			return;
		}
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int datum_count = 0;
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Links für Kalendereinträge indizieren ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> datum_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtDatum.class);
			UpdateDBCore.SetProgress(datum_count, datum_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = datum_uid_list.iterator(); objekt_it.hasNext(); ) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				if (objekt instanceof QPtDatum) {
					datum_count++;
					QPtDatum datum = (QPtDatum)objekt;
					datum.activateWRITE();
					UpdateDBCore.SetProgress(datum_count, datum_uid_list.size(), "");
					
					if (objekt instanceof QPtFrist) {
						QPtFrist frist = (QPtFrist)objekt;
						frist.Update5000();
					}
				}
				
				// The counter does not move for unresolved UIDs, so while it sits at 0 or at a
				// multiple of 1000, each such UID triggers another commit and a 2-second pause.
				// For example, three unresolved UIDs at the start cause three empty commits.
				if (datum_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Links für Kalendereinträge indizieren (siehe update_error.log) ");
			throw e;
		}
		
		// Reported only on success, because the catch rethrows. It marks the progress display as
		// complete.
		UpdateDBCore.SetProgress(1, 1, "");
	}
	
	
	/**
	 * Calls Update5000 on every Akte, in the order of the UID list.
	 */
	static private void UpdateAkteUnterakte() throws Exception {
		if (!IsRunning()) {
			return;
		}
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Zuordnung Akte -> Unterakte aktualisieren ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> akten_liste = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtAkte.class);
			int current_count = 0;
			int size = akten_liste.size();
			UpdateDBCore.SetProgress(current_count, size, "");
			client_manager.StartTransaction();

			for (Iterator<ZenlatroUID> akte_it = akten_liste.iterator(); akte_it.hasNext(); ) {
				ZenlatroUID uid = akte_it.next();
				// Unlike the other loops there is no instanceof check; a UID that does not resolve
				// to a QPtAkte throws here and ends up in the catch, which rethrows.
				QPtAkte akte = (QPtAkte)Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				akte.Update5000();
			
				// This check runs before the counter is incremented, so the first commit follows
				// the very first Akte (count 0). After that, commits follow the 1001st, 2001st and
				// later Akte.
				if (current_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
				
				// Incremented after the update, so progress reports how many Akte have been
				// processed so far.
				current_count++;
				UpdateDBCore.SetProgress(current_count, size, "");
			}
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Zuordnung Akte -> Unterakte aktualisieren ");
			throw e;
		}
		
		UpdateDBCore.SetProgress(1, 1, "");
	}

	
	/**
	 * Opens the Anwalt base itself, separately from Start(), and closes it in the finally. If
	 * IsRunning() is false it returns before opening the base.
	 */
	static public void UpdateFokos() throws Exception {
		// The check comes before OpenAnwaltBase, so a skipped run never opens the base and never
		// reaches the finally that closes it.
		if (!IsRunning()) {
			return;
		}
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int foko_count = 0;
		
		try {
			LogHelper.SimpleTime();
			// Unlike the passes run from Start, failures here are caught inside this method's own
			// open/close of the base.
			LogHelper.SimplePrint("Fokos uids übernehmen ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> foko_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtFoko.class);
			UpdateDBCore.SetProgress(foko_count, foko_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = foko_uid_list.iterator(); objekt_it.hasNext(); ) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				foko_count++;
				
				if (objekt instanceof QPtFoko) {
					QPtFoko foko = (QPtFoko)objekt;
					// Calls Update5000NeueListe on each Foko. The counter increases for every UID,
					// as in the invoice passes.
					foko.Update5000NeueListe();
					UpdateDBCore.SetProgress(foko_count, foko_uid_list.size(), "");
				}
				
				if (foko_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Fokos uids übernehmen (siehe update_error.log) ");
			throw e;
		
		} finally {
			// Closes the base on success and after the rollback-and-rethrow alike, pairing with
			// the OpenAnwaltBase above.
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	
	
	/**
	 * Same shape as UpdateFokos: it opens and closes the base itself, and returns before opening
	 * it when IsRunning() is false.
	 */
	static public void UpdateRechnungenToUID() throws Exception {
		if (!IsRunning()) {
			return;
		}
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int rechnung_count = 0;
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Rechnungen uids übernehmen und indizieren ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> rechnung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtRechnung.class);
			UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
			client_manager.StartTransaction();
			
			for (Iterator<ZenlatroUID> objekt_it = rechnung_uid_list.iterator(); objekt_it.hasNext(); ) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				rechnung_count++;
				
				if (objekt instanceof QPtRechnung) {
					final QPtRechnung rechnung = (QPtRechnung)objekt;
					// Calls Update5000ToUID on each resolved invoice. This is a different upgrade
					// from the display sync done during Start.
					rechnung.Update5000ToUID();
					UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
				}
				
				if (rechnung_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Rechnungen uids übernehmen und indizieren (siehe update_error.log) ");
			throw e;
			
		} finally {
			// Closes the base after either outcome, so repeated calls to these public passes each
			// open it again.
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	
	
	/**
	 * Same shape as UpdateFokos: it opens and closes the base itself, and returns before opening
	 * it when IsRunning() is false.
	 */
	static public void UpdateBeteiligungToUID() throws Exception {
		if (!IsRunning()) {
			return;
		}
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int beteiligung_count = 0;
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Beteiligungen uids übernehmen und indizieren ... ");
			
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> beteiligung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtBeteiligung.class);
			UpdateDBCore.SetProgress(beteiligung_count, beteiligung_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = beteiligung_uid_list.iterator(); objekt_it.hasNext(); ) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				beteiligung_count++;
				
				if (objekt instanceof QPtBeteiligung) {
					final QPtBeteiligung beteiligung = (QPtBeteiligung)objekt;
					// Calls Update5000ToUID on each resolved Beteiligung. Counting and batching
					// follow the invoice pass, so every UID counts toward progress and commits.
					beteiligung.Update5000ToUID();
					UpdateDBCore.SetProgress(beteiligung_count, beteiligung_uid_list.size(), "");
				}
				
				if (beteiligung_count % UPDATE_COMMIT_COUNT == 0) {
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Beteiligungen uids übernehmen und indizieren (siehe update_error.log) ");
			throw e;
			
		} finally {
			// Closes the base after either outcome, matching the OpenAnwaltBase at the top of this
			// method.
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	
}
