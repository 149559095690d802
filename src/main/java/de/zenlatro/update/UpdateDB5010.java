/*
 * Runs the 5010 database update: when the update is running, Start calls three UID passes from
 * UpdateDB5000 (Fokos, invoices, Beteiligungen) and then records version 5010. Every pass here
 * follows one pattern. It fetches the UID list of one persistent type through the client manager's
 * EntityManager and loads each object by UID through the persistence manager. It then calls that
 * object's update method, reports progress through UpdateDBCore.SetProgress, and commits in
 * batches, rolling back and rethrowing on failure. The public passes open and close the Anwalt
 * base themselves, while the private ones rely on UpdateContent having opened it first.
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

public class UpdateDB5010 extends UpdateDBCore
{
	// ----------------------------------------------------------------------------------------------
	final static int UPDATE_COMMIT_COUNT = 1000;
	
	// ----------------------------------------------------------------------------------------------
	public static void Start() throws Exception
	{
		// The version is written only after all three calls return; an exception from any of them
		// propagates out of Start and skips SetVersion, so the stored version stays unchanged.
		if(UpdateDBCore.IsRunning() == true)
		{
			UpdateDB5000.UpdateFokos();
			UpdateDB5000.UpdateRechnungenToUID();
			UpdateDB5000.UpdateBeteiligungToUID(); 
			   
			UpdateDBCore.SetVersion(5010);
		}
	}
	// ----------------------------------------------------------------------------------------------
	private static void UpdateDbConfig() throws IOException
	{
		DatabaseHelper.SetIndexUpdate(true, 30);
	}
	// ----------------------------------------------------------------------------------------------
	private static void UpdateContent() throws Exception
	{
		LogHelper.SimplePrintln("");
		LogHelper.Log("Update auf Version 5.000");
		
		try
		{
			// The private passes below never open the base themselves, so it must be open before
			// they run; the finally closes it even when a pass throws.
			UpdateDBCore.OpenAnwaltBase();
			
			// The order is calendar links, then invoice display, then Akte/Unterakte. Each pass
			// rethrows its exception, so a failure stops the caller.
			UpdateDatumLinks();
			UpdateRechnungenDisplay();
			UpdateAkteUnterakte();
		}
		finally
		{
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
	//  Rechnungsnummer
	// ----------------------------------------------------------------------------------------------
	private static void UpdateRechnungenDisplay() throws Exception
	{
		if(IsRunning() == false)
			return;
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();

		int rechnung_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Rechnungsdarstellung aktualisieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			// The full UID list is fetched once up front, and each object is then loaded one at a
			// time by its UID rather than all together.
			List<ZenlatroUID> rechnung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em ,QPtRechnung.class);

			UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = rechnung_uid_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				// The counter grows for every UID, including ones that do not resolve to a
				// QPtRechnung, so the batch test below counts UIDs visited, not invoices changed.
				++rechnung_count;
				if(objekt instanceof QPtRechnung)
				{
					QPtRechnung rechnung = (QPtRechnung) objekt;
					rechnung.SyncRechnungsnummerDarstellung();
					UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
				}

				// ---------------------------------------------------------------------
				if((rechnung_count % UPDATE_COMMIT_COUNT) == 0)
				{
					// For 2500 UIDs, commits happen after the 1000th and 2000th, and the last 500
					// are committed by the EndTransaction after the loop; the gc call and the
					// 2-second sleep run between batches, before the next transaction starts.
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			
			// Commits the final partial batch; with an empty list it simply ends the transaction
			// started before the loop.
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			// Only the open batch is rolled back; batches already ended inside the loop stay
			// written, so a rerun meets partly updated data.
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: LRechnungsdarstellung aktualisieren (siehe update_error.log) ");
			throw e;
		}
	}
	// ----------------------------------------------------------------------------------------------
	//  Linkindizierung der Kalendereinträge
	// ----------------------------------------------------------------------------------------------
	private static void UpdateDatumLinks() throws Exception
	{
		if(IsRunning() == false)
			return;
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();

		int datum_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Links für Kalendereinträge indizieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> datum_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em ,QPtDatum.class);
			
			UpdateDBCore.SetProgress(datum_count, datum_uid_list.size(), "");
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = datum_uid_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				// Unlike the invoice passes, datum_count grows only for QPtDatum objects, so both
				// the progress display and the batch test count matching calendar entries.
				if(objekt instanceof QPtDatum)
				{
					++datum_count;
					QPtDatum datum = (QPtDatum) objekt;
					
					// Every calendar entry gets activateWRITE; entries that are also QPtFrist
					// additionally get Update5000 right after it.
					datum.activateWRITE();
					UpdateDBCore.SetProgress(datum_count, datum_uid_list.size(), "");
					if(objekt instanceof QPtFrist)
					{
						QPtFrist frist = (QPtFrist) objekt;
						frist.Update5000();
					}			
				}

				// ---------------------------------------------------------------------
				if((datum_count % UPDATE_COMMIT_COUNT) == 0)
				{
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Links für Kalendereinträge indizieren (siehe update_error.log) ");
			throw e;
		}
		
		// Reached only on success, since the catch rethrows; it sets the progress display to
		// complete.
		UpdateDBCore.SetProgress(1, 1, "");
	}
	// ----------------------------------------------------------------------------------------------
	private static void UpdateAkteUnterakte() throws Exception
	{
		if(IsRunning() == false)
			return;

		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Zuordnung Akte -> Unterakte aktualisieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> akten = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtAkte.class);
			
			int current_count = 0;
			int size = akten.size();
			
			UpdateDBCore.SetProgress(current_count, size, "");
			
			client_manager.StartTransaction();

			Iterator<ZenlatroUID> akte_it = akten.iterator(); 
			while(akte_it.hasNext())
			{
				ZenlatroUID uid = akte_it.next();
				// The cast is unchecked: a UID that loads as another type throws
				// ClassCastException, and a null result throws on Update5000; either lands in the
				// catch and rolls back the open batch.
				QPtAkte akte = (QPtAkte) Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				akte.Update5000();
				
				// The test runs before the increment, so the first commit comes right after the
				// first Akte (count 0), and later ones after the 1001st, 2001st Akte and so on.
				if((current_count % UPDATE_COMMIT_COUNT) == 0)
				{
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
				
				++current_count;
				UpdateDBCore.SetProgress(current_count, size, "");
			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			// Rethrown like the other passes, so neither the remaining updates nor SetVersion run
			// after this failure.
			LogHelper.Log("ERROR: Zuordnung Akte -> Unterakte aktualisieren ");
			throw e;
		}
		
		UpdateDBCore.SetProgress(1, 1, "");
	}
	// ----------------------------------------------------------------------------------------------
	public static void UpdateFokos() throws Exception
	{
		// Opened after the IsRunning check, so an early return leaves no base open; the finally
		// closes it.
		if(IsRunning() == false)
			return;
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();

		int foko_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Fokos uids übernehmen ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> foko_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtFoko.class);
			
			UpdateDBCore.SetProgress(foko_count, foko_uid_list.size(), "");
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = foko_uid_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				// As in the invoice pass, the count includes UIDs that do not resolve to a
				// QPtFoko, and progress is reported only for matching ones.
				++foko_count;
				if(objekt instanceof QPtFoko)
				{
					QPtFoko foko = (QPtFoko) objekt;
					foko.Update5000NeueListe();					
					UpdateDBCore.SetProgress(foko_count, foko_uid_list.size(), "");
				}

				// ---------------------------------------------------------------------
				if((foko_count % UPDATE_COMMIT_COUNT) == 0)
				{
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Fokos uids übernehmen (siehe update_error.log) ");
			throw e;
		}
		finally
		{
			// Runs both after success and after the rethrow in the catch, so the base opened above
			// is closed on either path.
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
	public static void UpdateRechnungenToUID() throws Exception
	{
		// The same early-return rule as in UpdateFokos applies: when the update is not running,
		// no base is opened here.
		if(IsRunning() == false)
			return;
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();

		int rechnung_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Rechnungen uids übernehmen und indizieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> rechnung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtRechnung.class);
			
			UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = rechnung_uid_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				// Counted before the type check, so the batch boundary falls every 1000 UIDs,
				// whatever type they load as.
				++rechnung_count;
				if(objekt instanceof QPtRechnung)
				{
					QPtRechnung rechnung = (QPtRechnung) objekt;
					rechnung.Update5000ToUID();					
					UpdateDBCore.SetProgress(rechnung_count, rechnung_uid_list.size(), "");
				}
				
				// ---------------------------------------------------------------------
				if((rechnung_count % UPDATE_COMMIT_COUNT) == 0)
				{
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Rechnungen uids übernehmen und indizieren (siehe update_error.log) ");
			throw e;
		}
		finally
		{
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
	public static void UpdateBeteiligungToUID() throws Exception
	{
		// The same check-then-open order as in the other public passes.
		if(IsRunning() == false)
			return;
		UpdateDBCore.OpenAnwaltBase();
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int beteiligung_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Beteiligungen uids übernehmen und indizieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> beteiligung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtBeteiligung.class);
			
			UpdateDBCore.SetProgress(beteiligung_count, beteiligung_uid_list.size(), "");
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = beteiligung_uid_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				++beteiligung_count;
				if(objekt instanceof QPtBeteiligung)
				{
					QPtBeteiligung beteiligung = (QPtBeteiligung) objekt;
					beteiligung.Update5000ToUID();					
					UpdateDBCore.SetProgress(beteiligung_count, beteiligung_uid_list.size(), "");
				}
				
				// ---------------------------------------------------------------------
				if((beteiligung_count % UPDATE_COMMIT_COUNT) == 0)
				{
					client_manager.EndTransaction();
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}

			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			// Rolls back only the batch still open; earlier committed batches of Beteiligungen
			// keep their new UIDs.
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Beteiligungen uids übernehmen und indizieren (siehe update_error.log) ");
			throw e;
		}
		finally
		{
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
}
