/*
 * Updates the database to version 5020 by opening the base, loading every QPtBuchungsKreis by UID
 * and calling activateWRITE on each inside a transaction, then recording the version. Start writes
 * the version only when UpdateContent returns normally; a failure rolls back, is rethrown and
 * leaves the version unchanged.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import persistent.QPtBuchungsKreis;
import persistent.QPtObject;

public class UpdateDB5020 extends UpdateDBCore
{
	// ----------------------------------------------------------------------------------------------
	public static void Start() throws Exception
	{
		if(UpdateDBCore.IsRunning() == true)
		{
			UpdateContent();			
			UpdateDBCore.SetVersion(5020);
		}
	}
	// ----------------------------------------------------------------------------------------------
	private static void UpdateContent() throws Exception
	{
		LogHelper.Log("Update auf Version 5.020");
		
		try
		{
			// The finally closes the base even when UpdateBuchungskreise throws.
			UpdateDBCore.OpenAnwaltBase();
			UpdateBuchungskreise();
		}
		finally
		{
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
	//  Buchungskreise
	// ----------------------------------------------------------------------------------------------
	private static void UpdateBuchungskreise() throws Exception
	{
		if(IsRunning() == false)
			return;
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();

		int buchungskreis_count = 0;
		try
		{
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Buchungskreise aktualisieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> buchungskreis_list = DatabaseRetrieveHelper.GetObjectUIDList(em ,QPtBuchungsKreis.class);

			UpdateDBCore.SetProgress(buchungskreis_count, buchungskreis_list.size(), "");
			// All Buchungskreise are written in one transaction, without the batched commits used
			// in the 5010 passes, so a failure rolls back every change of this pass.
			client_manager.StartTransaction();
			
			Iterator<ZenlatroUID> objekt_it = buchungskreis_list.iterator();
			while(objekt_it.hasNext() == true)
			{
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				
				if(objekt instanceof QPtBuchungsKreis)
				{
					// Counts only objects that load as QPtBuchungsKreis, so progress can end below
					// the list size if some UIDs resolve to other types.
					++buchungskreis_count;
					QPtBuchungsKreis kreis = (QPtBuchungsKreis) objekt;
					
					kreis.activateWRITE();
					UpdateDBCore.SetProgress(buchungskreis_count, buchungskreis_list.size(), "");
				}
			}
			
			client_manager.EndTransaction();
			
			LogHelper.SimplePrintln("ok");
		}
		catch(Exception e)
		{
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungskreise aktualisieren  (siehe update_error.log) ");
			throw e;
		}
		
		// Reached only on success; sets progress to complete.
		UpdateDBCore.SetProgress(1, 1, "");
	}
	// ----------------------------------------------------------------------------------------------
}
