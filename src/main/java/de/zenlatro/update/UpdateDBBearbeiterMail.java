/*
 * Reassigns the mail sender of each Bearbeiter when the stored configuration version is 4500. The
 * text in field 16264 is looked up among the named accounts of the mail account map reached
 * through GetKanzleiDaten. Matching Bearbeiter get that account's sender in field 15999, and every
 * other Bearbeiter gets an empty value there. Both passes run in one transaction; on failure it is
 * rolled back and the error is only logged, so Update returns normally.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.jpa.jms.services.mail.MailKontenVerwaltung;
import de.zenlatro.jpa.mail.param.MailKontoParam;
import de.zenlatro.jpa.network.Network;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import persistent.IObjectInfo;

public class UpdateDBBearbeiterMail 
{
	public static void Update() throws Exception
	{
		if (Config.GetVersion() == 4500)
			CheckBearbeiterEmailZuordnung();
	}

	private static void CheckBearbeiterEmailZuordnung() throws Exception
	{
 		LogHelper.Log("Mailkonten der Bearbeiter aktualisieren");
    	try
    	{
    		UpdateDBCore.OpenAnwaltBase();
    		Network.GetClientManager().StartTransaction();
    		
    		IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
        	MailKontenVerwaltung mailKontenVerwaltung = kanzleidaten.GetDataInfo(11552).GetMailKontenVerwaltung();
        	Map<String, MailKontoParam> name_konto_map = mailKontenVerwaltung.GetNameKontenMap();
        	List<IObjectInfo> alle_bearbeiter = Network.GetClientManager().GetAlleBearbeiter(false, false);
        	List<String> kontoname_list = new LinkedList<>();
        	
        	// First pass: a processor whose proposed text names a configured mail account gets
        	// that account's sender address, and the account name is collected.
        	for (IObjectInfo bearbeiter : alle_bearbeiter)
        	{
    			String vorschlag = bearbeiter.GetDatenText(16264);
    			if (name_konto_map.containsKey(vorschlag))
    			{
    				MailKontoParam kontoParam = name_konto_map.get(vorschlag);
    				// A name that maps to null counts as no match and is cleared in the second
    				// pass.
    				if (kontoParam != null)
    				{
    	    			bearbeiter.SetDaten(15999, kontoParam.GetMailAbsender());
    	    			LogHelper.Log(bearbeiter.GetDatenText(1912) + " changed");
    	    			kontoname_list.add(vorschlag);
    				}
    			}
        	}
        	
        	// Second pass: a processor is reset to an empty value unless its proposed text names
        	// one of the collected accounts.
        	for (IObjectInfo bearbeiter : alle_bearbeiter)
        	{
    			String vorschlag = bearbeiter.GetDatenText(16264);
    			// Example: with one account named "A", a Bearbeiter whose text is "A" keeps the
    			// sender just set, while one with "B" is cleared. Because contains compares names,
    			// duplicate names in the list don't change the result.
    			if (!kontoname_list.contains(vorschlag))
    			{
	    			bearbeiter.SetDaten(15999, "");
					LogHelper.Log(bearbeiter.GetDatenText(1912) + " reset");
    			}
        	}
        	
    		Network.GetClientManager().EndTransaction();
    		LogHelper.Log("Fertig");
    	}
    	catch (Exception e)
    	{
    		Network.GetClientManager().RollbackTransaction();
    		LogHelper.Log("FEHLER: " + e.getLocalizedMessage());
    	}
		finally
		{			
			// Runs after both commit and rollback, so the base is closed even when the error was
			// swallowed.
			UpdateDBCore.CloseAnwaltBase();
		}
	}
}
