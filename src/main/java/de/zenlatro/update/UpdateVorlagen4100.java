package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.verwaltung.ImportExportVerwaltungCore;

import java.io.File;
import java.util.List;

import persistent.IObjectInfo;

/**
 * Änderungen mail_layout. Die altes MailvorlagenPaket (doc) wird gelöscht und
 * stattdessen eine eml-Vorlagen angelegt.
 *
 */
public class UpdateVorlagen4100 {


	/**
	 * Runs only for databases at version 4300 or lower. The old mailzip templates are exported to
	 * disk first and deleted only when every one of them was exported, so a copy exists before
	 * the delete transaction runs.
	 */
	public static void Update() {
    int version = Config.GetVersion();
    
    if (version <= 4300) {      
      if (ExportOldMailzipVorlagen())
        DeleteOldMailzipVorlagen();
      //Einfügen des neuen Mail-Layouts
      ImportNewMailLayout();
	  }
	}
	
	
	/**
	 * Imports the eml mail layout only when no layout named "mail_layout" exists, so repeated runs
	 * do not add a second one. If the zip file is missing from the install directory, the import
	 * is skipped without a log entry.
	 */
	private static void ImportNewMailLayout() {
	  // Emaillayout vorhanden ?
    IObjectInfo mail_layout = Network.GetClientManager().GetLayoutFileInfo("mail_layout", 131);
    if (mail_layout == null) {

      String layout_dir = Config.GetInstallDir() + UpdateVorlagen.TEXT_INSTALL_LAYOUT_DIR;
      File mail_layout_file = new File(layout_dir + "/mail_layout_eml.xml.zip");
      if (mail_layout_file.exists()) {
        try {
          Network.GetClientManager().StartTransaction();

          UpdateVorlagen.ImportLayoutTA(mail_layout_file);

          Network.GetClientManager().EndTransaction();
        } catch (Exception e) {
          // Any failure rolls back the whole import, so no partial layout remains. The error is
          // only logged and the update continues.
          Network.GetClientManager().RollbackTransaction();
          LogHelper.Log("Import mail_layout.eml failed");
        }
      }
    }
	}

	
	/**
	 * Writes every mail template into the work directory's "vorlagen" folder and prints a tally
	 * such as "3 ok, 1 failed". A failed export is counted rather than thrown, so the loop goes
	 * on. Returns true only when every mail template was exported.
	 */
	private static boolean ExportOldMailzipVorlagen() {
	  try {
	  	String export_dir = Config.GetWorkDir() + "/vorlagen";
      LogHelper.SimpleTime();

      int ok = 0, failed = 0;
      LogHelper.SimplePrint("Exportieren der alten E-Mail-Vorlagen ..");
	  	
	  	// If the folder cannot be created, nothing is exported and the caller deletes nothing.
	  	if (!FileHelper.CreateDir(export_dir)) {
	  		LogHelper.SimplePrintln("failed");
	      LogHelper.Log("ERROR: Das Verzeichnis ../luxwork/vorlagen kann nicht angelegt werden");
	  		return false;
	  	}
	  	
	  	List<IObjectInfo> doc_vorlagen_list = Network.GetClientManager().GetDocVorlagenList();
      for (IObjectInfo vorlage : doc_vorlagen_list) {

      	if (IsMailVorlage(vorlage)) {
      		if (ImportExportVerwaltungCore.ExportVorlage(export_dir, vorlage))
      			ok++;
      		else
      			failed++;
      	}
    	}
 
      LogHelper.SimplePrintln( StringHelper.Format("%s ok, %s failed", ok, failed));
      return failed == 0;
	  }
	  catch(Exception e) {
      LogHelper.Error1("Fehler beim Export der alten E-Mail-Vorlagen", e);
      return false;
	  }
  }


  /**
   * A template counts as a mail template only when its type is 120 and its suffix equals
   * "mailzip", ignoring case.
   */
  public static boolean IsMailVorlage(IObjectInfo vorlage) {
    String vorlage_suffix = vorlage.GetDatenText(902);
    int vorlage_typ = vorlage.GetDatenInt(1002);
    return vorlage_typ == 120 && vorlage_suffix.equalsIgnoreCase("mailzip");
  }

  private static void DeleteOldMailzipVorlagen() {
		try {
	  	// All deletions share one transaction, so an exception on any item rolls back every delete
	  	// and the count is not printed.
	  	Network.GetClientManager().StartTransaction();
	  	
      int count = 0;
      LogHelper.SimpleTime();
      LogHelper.SimplePrint("Löschen der alten E-Mail-Vorlagen ..");

			List<IObjectInfo> doc_vorlagen_list = Network.GetClientManager().GetDocVorlagenList();
	      for (IObjectInfo vorlage : doc_vorlagen_list) {
	      	
	      	if (IsMailVorlage(vorlage)) {
	  	  		Network.GetClientManager().DoDelete(vorlage);
	  	  		count++;
	      	}
	    	}
	  	
	  	Network.GetClientManager().EndTransaction();
	  	
	  	LogHelper.SimplePrintln(StringHelper.Format("%s Vorlagen gelöscht", count));

  	} catch (Exception e) {
  		Network.GetClientManager().RollbackTransaction();
      LogHelper.Error1("Fehler beim Löschen der alten E-Mail-Vorlagen", e);
  	}
 }

}
