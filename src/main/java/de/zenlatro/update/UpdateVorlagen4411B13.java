/*
 * At version 4411, walks the fee templates returned for 2021 and, in each, looks for fee entries
 * numbered "1000" that are not yet marked as reducible. Each such entry gets a reduced rate of
 * 0.7, the reduction text "Zahlungsvereinbarung" and a display script with SATZ and STREITWERT
 * placeholders. A template's parameter list is written back and logged only if at least one entry
 * changed. No exception is caught here, so any failure propagates out of Update to its caller.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.param.GebuehrParam;
import de.zenlatro.jpa.param.GebuehrParamDE;

import java.util.List;

import persistent.IObjectInfo;

public class UpdateVorlagen4411B13 {


  public static void Update() throws Exception {
    int version = Config.GetVersion();
    
    if (version == 4411) {
      CheckVV1000Vorlage();
    }
  }
  
  private static void CheckVV1000Vorlage() throws Exception {
    List<IObjectInfo> gebühren_vorlage_list = Network.GetClientManager().GetGebührVorlageList(2021);
    for (IObjectInfo gebühr_vorlage: gebühren_vorlage_list) {
      CheckGebühr1000(gebühr_vorlage);
    }
  }
    
  
  private static void CheckGebühr1000(IObjectInfo gebühr_vorlage) throws Exception {
    List<GebuehrParam> gebührParamList = gebühr_vorlage.GetDataInfo(21000).GetGebuehrParamList();
    boolean changed = false;
    for (GebuehrParam gebühr: gebührParamList) {
      // The cast expects every parameter of these templates to be a GebuehrParamDE; any other type
      // throws ClassCastException and stops the update.
      GebuehrParamDE gebührDE = (GebuehrParamDE) gebühr;
      // Entries that are already reducible are skipped, so running the update again changes
      // nothing.
      if (gebührDE.IsNummer("1000") && (!gebührDE.IsVermindertFähig())) {
        gebührDE.SetWertAttribut("verminderter_satz", StringHelper.Double(0.7, 1));
        gebührDE.SetTextAttribut("vermindert_text", "Zahlungsvereinbarung");
        gebührDE.SetTextAttribut("script", "<value>SATZ</value> Einigungsgebühr (<value>STREITWERT</value> €) Nr. 1000 VV RVG");
        changed = true;
      }
    }
    
    if (changed) {
      gebühr_vorlage.SetDaten(21000, gebührParamList);
      LogHelper.Log("Gebührenvorlage " + gebühr_vorlage.GetItemText(22700) + " aktualisiert");
    }
  }
}
