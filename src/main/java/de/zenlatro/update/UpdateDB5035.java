/*
 * Migrates database content to version 5035. Each stored Akte, document, task, Vermerk and
 * calendar entry is loaded through its UID and given its Update5035 step, and a separately invoked
 * pass rebuilds the search index of every e-mail. Start checks IsRunning, and UpdateContent opens
 * the shared base, runs the five passes in fixed order and closes it in a finally block; only then
 * is the version written. Every pass fetches its UID list, opens a transaction on the shared
 * client manager and commits and reopens it every 10000 entries. It commits the rest at the end,
 * and on any exception it rolls back the open batch, logs and rethrows.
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

import persistent.QPtAkte;
import persistent.QPtAufgabe;
import persistent.QPtDatum;
import persistent.QPtDocument;
import persistent.QPtEmail;
import persistent.QPtObject;
import persistent.QPtVermerk;

public class UpdateDB5035 extends UpdateDBCore 
{
	static public void Start() throws Exception
	{
		// A stop request before this point leaves both the content and the stored version
		// untouched.
		if (IsRunning())
		{
			UpdateContent();
			// Reached only when UpdateContent returns without an exception. A failed pass
			// rethrows, so the stored version keeps its previous value.
			SetVersion(5035);
		}
	}

	private static void UpdateContent() throws Exception 
	{
 		LogHelper.Log("Update auf Version 5.035");
    	try
    	{
    		// The base is opened once for all five passes, and each pass fetches its own client
    		// manager and entity manager while it is open.
    		OpenAnwaltBase();
        	UpdateAkten();
        	UpdateDocuments();
        	UpdateAufgaben();
        	UpdateVermerke();
        	UpdateKalender();
    	}
		finally
		{			
			// Runs whether a pass succeeded or threw, so the base is closed before any exception
			// reaches Start.
			CloseAnwaltBase();
		}
	}

	private static void UpdateAkten() throws Exception 
	{
		// Each pass checks the stop flag on entry, so a stop between passes skips the remaining
		// ones.
		if (!IsRunning())
			return;

		// Batch size for intermediate commits; it bounds how many changed objects one transaction
		// holds.
		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int akten_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Akten aktualisieren ... ");

			EntityManager em = client_manager.GetEntityManager();
			// The whole UID list is read up front so its size can serve as the progress total,
			// while objects are loaded one at a time inside the loop.
			List<ZenlatroUID> akten_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtAkte.class);
			SetProgress(akten_count, akten_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = akten_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				// The counter grows for every UID, including ones that don't resolve to a QPtAkte,
				// so batch boundaries and progress refer to list positions rather than updated
				// objects.
				akten_count++;
				// A UID that resolves to null or to another type is skipped without error and
				// without a progress update.
				if (objekt instanceof QPtAkte akte)
				{
					akte.Update5035();
					SetProgress(akten_count, akten_uid_list.size(), "");
				}

				// Example: with 25000 UIDs the transaction is ended and reopened after entries
				// 10000 and 20000, and the EndTransaction after the loop commits the last 5000.
				if (akten_count % UPDATE_COMMIT_COUNT == 0)
				{
					client_manager.EndTransaction();
					
					// Between batches the garbage collector is requested and Config.Sleep(2000)
					// pauses before the next transaction is opened.
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}

			// With an empty list this ends the transaction that was opened just before the loop.
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
		}
		catch (Exception e)
		{
			// Only the transaction opened since the last EndTransaction is rolled back; batches
			// ended earlier in the loop are not part of it.
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Akten (siehe update_error.log) ");
			// Rethrowing lets UpdateContent close the base and keeps Start from writing version
			// 5035.
			throw e;
		}
	}
	
	private static void UpdateDocuments() throws Exception 
	{
		if (!IsRunning())
			return;

		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int doc_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Dokumente erstellen ... ");

			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> doc_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtDocument.class);
			SetProgress(doc_count, doc_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = doc_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				doc_count++;
				if (objekt instanceof QPtDocument document)
				{
					// Same batching as the Akten pass; only QPtDocument objects receive Update5035
					// and advance the progress display.
					document.Update5035();
					SetProgress(doc_count, doc_uid_list.size(), "");
				}
				
				if (doc_count % UPDATE_COMMIT_COUNT == 0)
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
		catch (Exception e)
		{
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Dokumente (siehe update_error.log) ");
			throw e;
		}
	}

	private static void UpdateAufgaben() throws Exception 
	{
		if (!IsRunning())
			return;

		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int aufgabe_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Aufgaben erstellen ... ");

			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> aufgabe_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtAufgabe.class);
			SetProgress(aufgabe_count, aufgabe_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = aufgabe_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				aufgabe_count++;
				if (objekt instanceof QPtAufgabe aufgabe)
				{
					// Runs only after the document pass has completed without an exception.
					aufgabe.Update5035();
					SetProgress(aufgabe_count, aufgabe_uid_list.size(), "");
				}

				if (aufgabe_count % UPDATE_COMMIT_COUNT == 0)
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
		catch (Exception e)
		{
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Aufgaben (siehe update_error.log) ");
			throw e;
		}
	}

	private static void UpdateVermerke() throws Exception 
	{
		if (!IsRunning())
			return;

		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int vermerk_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Vermerke erstellen ... ");

			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> vermerk_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtVermerk.class);
			SetProgress(vermerk_count, vermerk_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = vermerk_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				vermerk_count++;
				if (objekt instanceof QPtVermerk vermerk)
				{
					// Runs only after the task pass has completed without an exception.
					vermerk.Update5035();
					SetProgress(vermerk_count, vermerk_uid_list.size(), "");
				}

				if (vermerk_count % UPDATE_COMMIT_COUNT == 0)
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
		catch (Exception e)
		{
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Vermerke (siehe update_error.log) ");
			throw e;
		}
	}
	
	private static void UpdateKalender() throws Exception 
	{
		if (!IsRunning())
			return;

		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int datum_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Kalendereinträge erstellen ... ");

			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> datum_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtDatum.class);
			SetProgress(datum_count, datum_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = datum_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				datum_count++;
				if (objekt instanceof QPtDatum datum)
				{
					// Last pass of UpdateContent; its success is what lets Start write the
					// version.
					datum.Update5035();
					SetProgress(datum_count, datum_uid_list.size(), "");
				}

				if (datum_count % UPDATE_COMMIT_COUNT == 0)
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
		catch (Exception e)
		{
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Kalendereinträge (siehe update_error.log) ");
			throw e;
		}
	}

	/**
	 * Public entry that runs only the e-mail pass with its own open and close of the base. Start
	 * does not call it, and it writes no version.
	 */
	public static void UpdateEmailSuchIndex() throws Exception
	{
		if (IsRunning())
		{
			try
			{
				OpenAnwaltBase();
				UpdateEmail();
			}
			finally
			{			
				CloseAnwaltBase();
			}
		}
	}

	private static void UpdateEmail() throws Exception 
	{
		if (!IsRunning())
			return;

		final int UPDATE_COMMIT_COUNT = 10000;
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int email_count = 0;
		try 
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sucheinträge für Emails erstellen ... ");

			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> email_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtEmail.class);
			SetProgress(email_count, email_uid_list.size(), "");
			
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = email_uid_list.iterator() ; objekt_it.hasNext() ; )
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				email_count++;
				if (objekt instanceof QPtEmail email)
				{
					// E-mails get UpdateSearchIndex instead of Update5035, with the same counting
					// and batching as the other passes.
					email.UpdateSearchIndex();
					SetProgress(email_count, email_uid_list.size(), "");
				}

				if (email_count % UPDATE_COMMIT_COUNT == 0)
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
		catch (Exception e)
		{
			// A failure here propagates to UpdateEmailSuchIndex, whose finally block still closes
			// the base.
			client_manager.RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Sucheinträge für Emails (siehe update_error.log) ");
			throw e;
		}
	}
}
