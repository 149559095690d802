/*
 * At version 4500, sets flag 17808 on every appointment template and additionally flag 17807 on
 * those named exactly "Termin" or "Gerichtstermin", logging each template it touches.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.ListHelper;
import de.zenlatro.jpa.network.Network;

import java.util.List;

import persistent.IObjectInfo;

public class UpdateVorlagen5000 {

	public static void Update() throws Exception {
	  int version = Config.GetVersion();
	  
	  if (version == 4500) {
	    ChangeTerminVorlagen();
	  }
	}

  private static void ChangeTerminVorlagen() throws Exception {
    List<IObjectInfo> termin_vorlagen_list = Network.GetClientManager().GetTerminVorlagenList();
    for (IObjectInfo termin_vorlage: termin_vorlagen_list) {
      ChangeTerminVorlage(termin_vorlage);
    }
  }
  
  private static List<String> GEO_TERMINE_LIST = ListHelper.GetList("Termin", "Gerichtstermin");
  private static void ChangeTerminVorlage(IObjectInfo termin_vorlage) throws Exception {
    // A null entry in the template list is skipped instead of failing the loop.
    if (termin_vorlage == null)
      return;
    
    String name =  termin_vorlage.GetDatenText(1912);
    
    termin_vorlage.SetDaten(17808, true);
    // The match is exact and case-sensitive, so a template named "termin" gets only flag 17808.
    if (GEO_TERMINE_LIST.contains(name)) {
      termin_vorlage.SetDaten(17807, true);
    }
    
    LogHelper.Log("Terminvorlage '" + termin_vorlage.GetItemText(22700) + "' aktualisiert");
  }
}
