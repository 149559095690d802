/*
 * Brings the database to version 5050 in two steps. First every Bearbeiter object receives
 * Update5050 in one transaction; then every stored object in the lawyer and accounting databases
 * gets UpdatePrimaryKey in committed batches of 1000. Start runs both steps after an IsRunning
 * check and writes the version only if neither throws. UpdatePilotkunden runs the same two steps
 * without that check and without writing a version.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.Network;

import java.util.List;

import javax.persistence.EntityManager;

import persistent.IObjectInfo;
import persistent.QPtBearbeiter;
import persistent.QPtObject;

public class UpdateDB5050 extends UpdateDBCore 
{
	static public void Start() throws Exception
	{
		if (IsRunning())
		{
			UpdateContent();
			SetVersion(5050);
		}
	}
	
	private static void UpdateContent() throws Exception 
	{
 		LogHelper.Log("Update auf Version 5.050");
    	try
    	{
    		OpenAnwaltBase();
        	UpdateBearbeiter();
        	UpdateParamKey();
    	}
		finally
		{			
			CloseAnwaltBase();
		}
	}

	public static void UpdatePilotkunden() throws Exception 
	{
 		LogHelper.Log("Ergänzungsupdate auf Version 5.050 für Pilotkunden"); 
		try	
    	{
    		OpenAnwaltBase();
        	UpdateBearbeiter();
        	UpdateParamKey();
    	}
		finally
		{			
			CloseAnwaltBase();
		}
	}

	private static void UpdateParamKey()
	{
		// Switched on before both databases are processed and not switched off anywhere in this
		// method.
		QPtObject.SetBulkImport();
		
		LogHelper.Log("Maps aktualisieren");
		EntityManager manager = Network.GetPersistenceManager().GetDBConnector().GetManager();
		UpdateParamKey(manager, "Bereich Anwalt ... ");
		EntityManager bh_manager = Network.GetPersistenceManager().GetDBConnector().GetBhManager();
		// The accounting database is processed only after the lawyer database has finished without
		// an exception.
		UpdateParamKey(bh_manager, "Bereich Buchhaltung ... ");
	}
	
	private static void UpdateParamKey(EntityManager em, String message)
	{
		LogHelper.SimpleTime();
		LogHelper.SimplePrint(message);
		try 
		{
            List<ZenlatroUID> allIds = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtObject.class);

            int batchSize = 1000;
            int count = 0;
            int total = allIds.size();
            
            em.getTransaction().begin();

            for (int i = 0; i < allIds.size(); i += batchSize) 
            {
				// Checked once per slice, so a stop request takes effect only at a slice boundary;
				// after the break the final commit below still runs.
				if (!IsRunning())
				{
					LogHelper.SimplePrintln("abbruch");
					break;
				}

            	// Example: 2500 UIDs give the slices 0–999, 1000–1999 and 2000–2499, each
            	// committed before the next one starts.
            	List<ZenlatroUID> batch = allIds.subList(i, Math.min(i + batchSize, allIds.size()));

                for (ZenlatroUID id : batch) 
                {
                	QPtObject obj = em.find(QPtObject.class, id);
                    obj.UpdatePrimaryKey();
                    count++;
                }

                // nach jedem Block commit und clear
                em.getTransaction().commit();
                // Clearing after the commit detaches the objects loaded for this slice, so the
                // manager does not accumulate every object in the database.
                em.clear();
                em.getTransaction().begin();   
                SetProgress(count, total, "");
            }

            em.getTransaction().commit();
			LogHelper.SimplePrintln("ok");
		}
		catch (Exception e)
		{
			// Only the slice in progress is rolled back; slices committed earlier stay in place.
			em.getTransaction().rollback();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: (siehe update_error.log) ");
			throw e;
		}
	}

	/**
	 * Errors are logged and rethrown, so after a failure here neither UpdateParamKey nor
	 * SetVersion(5050) runs.
	 */
	private static void UpdateBearbeiter() throws Exception
	{
		// Read before the try block, so a failure while fetching the list is not followed by a
		// rollback.
		List<IObjectInfo> bearbeiter_list = Network.GetClientManager().GetAlleBearbeiter();
		try 
		{
			LogHelper.Log("Briefeingangskorb erstellen ... ");
			
			// All Bearbeiter are changed in a single transaction, so a failure on any one of them
			// rolls back every change of this step.
			Network.GetClientManager().StartTransaction();

			for (IObjectInfo iBearbeiter : bearbeiter_list) 
			{
				QPtBearbeiter bearbeiter = (QPtBearbeiter) Network.GetPersistenceManager().GetObjectFromZenlatroUID(iBearbeiter.GetZenlatroUID());
				bearbeiter.Update5050();
			}
			
			Network.GetClientManager().EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch (Exception e)
		{
			Network.GetClientManager().RollbackTransaction();
			
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: UpdatePilotkunden (siehe update_error.log) ");
			throw e;
		}
	}
}
