/*
 * Imports document templates, layouts and app packages shipped in the install directory into the
 * database, either on the console with -c or behind an update dialog. main validates the data
 * directory, chooses console or dialog output, then calls DoUpdate. DoUpdate connects and reads
 * the existing templates into two key sets. It then opens a transaction, backs up changed
 * templates to disk, imports the template files according to their filename prefix, runs the
 * version-specific updaters and the app upload, and commits. Templates on disk and in the database
 * are matched by a key that the two GetVorlageString overloads build in the same format.
 */
package de.zenlatro.update;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.config.local.ParamHelper;
import de.zenlatro.core.appengine.ZenlatroAppParam;
import de.zenlatro.core.helper.ZenlatroException;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.Global;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.jpa.app.AppTransferHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;
import de.zenlatro.jpa.verwaltung.ImportExportVerwaltungCore;
import de.zenlatro.swing.helper.SwingBasic;
import de.zenlatro.update.gui.UpdateDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import persistent.IObjectInfo;
import persistent.QPtDocVorlage;
import persistent.hilfsklassen.XmlInfoMap;

public class UpdateVorlagen extends UpdateDBCore {

	/**
	 * Key format name_id_type; GetVorlageString decides whether the subtype is appended to the
	 * name part.
	 */
	private final static String TEXT_VORLAGE_STRING = "%s_%s_%s";	
	
	public static void main(String[] args) throws IOException {		
		ServerConfig server_config = ServerConfig.GetConfig();
		
		String db_path = server_config.GetDataDir();
		// A missing or unconfigured data directory ends the program with status 0 before any
		// dialog or database connection is opened.
		if(db_path.isEmpty()){
			LogHelper.Log("UpdateVorlagen: Das Datenbankverzeichnis ist nicht konfiguriert");
			System.exit(0);
		}		
		File db_path_file = new File(db_path);
		if(!db_path_file.exists()){
			LogHelper.Log(String.format("UpdateVorlagen: Das Datenbankverzeichnis '%s' existiert nicht", db_path));
			System.exit(0);
		}		
				
		Update.SetConsole(false);
		ParamHelper param_helper = new ParamHelper(args);
		
		LogHelper.SetLogLevel(StringHelper.IntExt(server_config.GetKeyText("LOG_LEVEL")));
		
		// Console Starten?
		if(param_helper.IsKey("c")){
			LogHelper.Log("Console: UpdateVorlagen wird gestartet, bitte warten Sie ...");
			Update.SetConsole(true);
			
			// Kein Dialog und Console
			
		}else{
			// Dialog Ausgeben
			UpdateDialog.ShowUpdateDialog();
			// Redirects System.out into the dialog's stream, so plain prints also appear in the
			// dialog and in the log saved at the end.
			System.setOut((PrintStream) UpdateDialog.GetOutStream());
			
			
		}
		
		UpdateDBCore.SetDbPath(db_path);
		UpdateDialog.SetUpdateTitel("Vorlagen importieren");
		
		UpdateDBCore.SetProgress(0,0, "Bitte warten ...");
		
		DoUpdate();

		
		FileHelper.ClearDir(Config.GetTempDir());
		
		LogHelper.Log("Update der Vorlagen beendet");
		UpdateDBCore.SaveLog(UpdateDialog.GetLog(), "update_vorlage.log");
		
		// In dialog mode the program blocks until the user closes the dialog, so the final log
		// stays visible before System.exit.
		if(!Update.IsConsole()){
			SwingBasic.Exit();
			WaitForUpdateDialog();
		}
		
		System.exit(0);
	}

	/**
	 * Polls every 500 ms; an interrupt is swallowed and polling simply continues.
	 */
	private static void WaitForUpdateDialog() {
		
		while(!UpdateDialog.IsClosed()){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	
	/**
	 * Keys of all templates already in the database, and the subset whose flag read by
	 * IsChangedVorlage is set. Both are filled once by ReadVorlagenStringList before any import,
	 * and imports never add to them, so templates imported during this run don't affect later
	 * decisions.
	 */
	private final static HashSet<String> m_vorlagen_hash = new HashSet<String>();
	private final static HashSet<String> m_modified_hash = new HashSet<String>();
	
	protected final static String TEXT_INSTALL_VORLAGEN_DIR	= "/install/vorlagen";
	protected final static String TEXT_INSTALL_LAYOUT_DIR	= "/install/layout";
	protected final static String TEXT_INSTALL_APP_DIR 		= "/install/app";
	
	
	/**
	 * Order matters: the connection comes first, UpdateVorlagenAllgemein opens the transaction,
	 * and the version updaters and the app upload run inside it until EndTransaction commits. Any
	 * exception rolls the whole transaction back if a client manager exists, and the connection is
	 * closed in every case.
	 */
	public static void DoUpdate() {
		try {
			SetRunning();
			DBAnmelden();
			UpdateVorlagenAllgemein();
			UpdateVorlagen4100.Update();
			UpdateVorlagen4300.Update();	
			UpdateVorlagen4400.Update();
			UpdateVorlagen4411B13.Update();
			UpdateVorlagen5000.Update();
			UpdateApps();
			Network.GetClientManager().EndTransaction();
			SetFinished();
		} catch (Exception e) {
			if(Network.IsClientManager())
				Network.GetClientManager().RollbackTransaction();
			
			Error(e);
			SetErrorStopped();
		} finally {
			DBAbmelden();
		}
	}
	
	
	/**
	 * Each .xsapp file is loaded and checked on its own; a file that fails to load or check is
	 * logged and skipped, and only the remaining apps are uploaded together in one call.
	 */
	private static void UpdateApps() throws Exception {

		String app_dir = Config.GetInstallDir() + TEXT_INSTALL_APP_DIR;
		List<File> app_list = FileHelper.GetFileList(app_dir, "xsapp");

		if(app_list.isEmpty())
			return;

		LogHelper.Log("");
		LogHelper.Log("Update der Apps wird gestartet, bitte warten Sie...");	

		List<ZenlatroAppParam> appParamList = new LinkedList<ZenlatroAppParam>();
		for(File appfile: app_list){
			try {
				ZenlatroAppParam app = ZenlatroAppParam.LoadFromXml(appfile, true);
				CheckApp(app);
				appParamList.add(app);
				LogHelper.Log("App check erfolgreich: '" + app.GetName() + "' - Version: " + app.GetVersion());
			} catch (Exception e) {
				LogHelper.Log("Fehler beim Lesen der App: " + appfile.getName());
				LogHelper.Log("Grund: " + e.getLocalizedMessage());
			}
		}
		
		AppTransferHelper.UploadInstallAppListTA(appParamList);
		
		LogHelper.Log(StringHelper.Format("Insgesamt %s Apps erfolgreich importiert", "" + appParamList.size()));
	}

	/**
	 * The version check runs before the signature check, so an app with a wrong version reports
	 * that error even if its signature is also invalid.
	 */
	static void CheckApp(final ZenlatroAppParam app) throws Exception {
		if(! app.CheckVersion(Global.GetVersionNummer())){
			throw new ZenlatroException("Fehlerhafte Versionsnummer " + app.GetVersion());
		}else if(! app.CheckSignatur()){
			throw new ZenlatroException("Die Signatur ist ungültig");
		}
	}
	
	
	private static void UpdateVorlagenAllgemein() throws Exception {
		LogHelper.Log("Update der Vorlagen wird gestartet, bitte warten Sie...");	
		
		String vorlagen_dir = Config.GetInstallDir() + TEXT_INSTALL_VORLAGEN_DIR;		
		List<File> vorlagen_list = FileHelper.GetFileList(vorlagen_dir, "xml");
		vorlagen_list.addAll(FileHelper.GetFileList(vorlagen_dir, "xml.zip"));

		
		
		// Hole alle bereits vorhandenen Vorlagen und erstelle die Liste ihrer Vorlagen-Strings
		ReadVorlagenStringList();
		// The existing keys are read before the transaction starts, and the changed templates are
		// exported before any file is imported, so the backups reflect the state before the
		// update.
		Network.GetClientManager().StartTransaction();
		ExportOwnVorlagen();
		
		int count = 0;
		int size = vorlagen_list.size();
		Iterator<File> file_it = vorlagen_list.iterator();
		// Stops early once IsRunning turns false; the progress count includes every processed
		// file, not only those actually imported.
		while(file_it.hasNext() && IsRunning()){
			File file = file_it.next();	
					
			
			// Case-insensitive prefix rules: x_ files are always imported, mx_ files unless a
			// same-key template in the database has the changed flag set, and all others only if
			// no template with the same key exists. The x_ test cannot match mx_ names, because
			// startsWith compares from the first character.
			if(file.getName().toLowerCase().startsWith("x_")){		
				ImportVorlageTA(file);	
			}else if (file.getName().toLowerCase().startsWith("mx_")){
				ImportVorlageWennNichtModifiziertTA(file);
			}else {
				ImportVorlageWennNichtVorhandenTA(file);								
			}
			count ++;
			SetProgress(count, size, String.format("%s von %s Vorlagen importiert", count, size));
		}		
	}
		

	/**
	 * The created manager is not kept here; every later step reaches the connection through
	 * Network.GetClientManager().
	 */
	private static void DBAnmelden() throws Exception {
		String db_dir = GetDBDir();
		new XToolClientManager(db_dir);
	}

	private static void DBAbmelden() {
		Network.Abmelden();
	}

	/**
	 * Exceptions are logged and swallowed, so one bad template file stops neither the loop nor the
	 * transaction; ImportLayoutTA below instead lets them reach its caller.
	 */
	private static void ImportVorlageTA(File file) {
		try {
			IObjectInfo neuesObjekt = Network.GetClientManager().ImportObjectFromXml(file.getAbsolutePath());
			if(neuesObjekt != null) {
				LogHelper.Log("Import der Vorlage " + neuesObjekt.GetItemText(22700));
			}
		} catch (Exception e) {
			LogHelper.Error(e);
		}
	}
	
	static void ImportLayoutTA(File file) throws Exception {
		IObjectInfo neuesObjekt = Network.GetClientManager().ImportObjectFromXml(file.getAbsolutePath());
		if(neuesObjekt != null) {
			LogHelper.Log("Import des Layouts " + neuesObjekt.GetItemText(5621));
		}
	}
	
	
	private static void ImportVorlageWennNichtVorhandenTA(File file) {
		// Füge die Vorlagen, wenn sie nicht schon in der Datenbank vorhanden sind
		String vorlage_string = GetVorlageString(file);
		LogHelper.Log2("Import Vorlage: " + vorlage_string);
		if(m_vorlagen_hash.contains(vorlage_string) == false){
			ImportVorlageTA(file);	
		}
	}
	
	private static void ImportVorlageWennNichtModifiziertTA(File file) {
		// Füge die Vorlagen, wenn sie nicht modifiziert, unter der Dateibezeichnung "mx_"
		// in der Datenbank vorhanden sind
		String vorlage_string = GetVorlageString(file);
		LogHelper.Log2("Import Vorlage: " + vorlage_string);
		if(m_modified_hash.contains(vorlage_string) == false){
			ImportVorlageTA(file);	
		}
	}
		
	
	private static void ReadVorlagenStringList() {
		List<IObjectInfo> vorlagen_list = Network.GetClientManager().GetAlleVorlagenList();
		Iterator<IObjectInfo> vorlage_it = vorlagen_list.iterator();
		while(vorlage_it.hasNext()){
			IObjectInfo vorlage = vorlage_it.next();
			String vorlage_string = GetVorlageString(vorlage);
			m_vorlagen_hash.add(vorlage_string);
			
			if(vorlage.GetDatenBool(20304) == true){
				m_modified_hash.add(vorlage_string);
			}
		}
	}
	

	
	/**
	 * Writes every template with the changed flag into a subdirectory of the template export
	 * directory named version, then b, then build number, passed through GetAllowedFilename. Any
	 * failure, including a directory that cannot be created, is logged and the update continues.
	 */
	private static void ExportOwnVorlagen(){
	    try {
	    	int ok = 0;
	    	int failed = 0;
	    	
	    	String subdir = StringHelper.Format("%sb%s", Config.GetVersion(), Config.GetBuildNummer());
	    	subdir = FileHelper.GetAllowedFilename(subdir);
	    	String export_dir = Config.GetVorlagenExportDir() + File.separator + subdir + File.separator;
	    			
			LogHelper.SimpleTime();
			LogHelper.SimplePrintln("Exportieren geänderter Dokumentvorlagen ..");
    		// Prüfe Export-Verzeichnis
    		if(FileHelper.CreateDir(export_dir) == false){
    			LogHelper.SimplePrintln("failed");
    			String error_text = StringHelper.Format("ERROR: Export-Verzeichnis %s kann nicht angelegt werden", export_dir);
    			LogHelper.Log(error_text);
    			return;
    		}

			List <IObjectInfo> doc_vorlagen_list = Network.GetClientManager().GetDocVorlagenList();
			for(IObjectInfo vorlage : doc_vorlagen_list){
				if(IsChangedVorlage(vorlage)){
					if(ImportExportVerwaltungCore.ExportVorlage(export_dir, vorlage) == true){
						ok ++;
					}else{
						failed ++;
					}
				}
			}
			LogHelper.SimpleTime();
			LogHelper.SimplePrintln(StringHelper.Format("%s ok, %s failed", ok, failed));
	    	
	    }catch(Exception e){
	    	LogHelper.Error1("Fehler beim Export der geänderter Dokumentvorlagen", e);
	    }
	}
	
	private static boolean IsChangedVorlage(IObjectInfo vorlage) {
		
		return vorlage.GetDatenBool(20304);
	}

	/**
	 * For .xml.zip or .zip files the subtype is appended directly to the name, matching the
	 * QPtDocVorlage branch below. For example, name Brief, subtype 3, id 17, type 2 gives
	 * Brief3_17_2, while a plain .xml file with the same data gives Brief_17_2. Other suffixes or
	 * an unreadable header fall through to the final return.
	 */
	public static String GetVorlageString(File file){
		
		String suffix = FileHelper.GetSuffix(file);
		
		if("xml.zip".equals(suffix) || "zip".equals(suffix)){
			XmlInfoMap info = XmlInfoMap.GetXmlImportInfo(file.getAbsolutePath());
			if(info != null){
				String name 	= info.GetItemText(1);
				int subtype 	= info.GetItemInt(11);
				int id 			= info.GetItemInt(12);
				int typ 		= info.GetItemInt(8);
				return String.format(TEXT_VORLAGE_STRING, name + subtype, id, typ);
			}
		}else if("xml".equals(suffix)){
			XmlInfoMap info = XmlInfoMap.GetXmlImportInfo(file.getAbsolutePath());
			if(info != null){
				String name 	= info.GetItemText(1);
				int id 			= info.GetItemInt(12);
				int typ 		= info.GetItemInt(8);
				return String.format(TEXT_VORLAGE_STRING, name, id, typ);
			}
		}		
		return "";
	}
	
	/**
	 * The two branches mirror the two file forms: a QPtDocVorlage gets its subtype joined to the
	 * name like a zip file, and any other template is keyed like a plain xml file.
	 */
	public static String GetVorlageString(IObjectInfo vorlageinfo){
		if(vorlageinfo == null){
			return "";
		}
		
		if(vorlageinfo.IsInstanceOf(QPtDocVorlage.class)){
			String vorlagename = vorlageinfo.GetDatenText(20303);
			int vorlagetyp = vorlageinfo.GetDatenInt(20302);
			int subtyp= vorlageinfo.GetDatenInt(901);
			int id = vorlageinfo.GetDatenInt(20301);
			return String.format(TEXT_VORLAGE_STRING, vorlagename + subtyp, id, vorlagetyp);	
		}else{
			String vorlagename = vorlageinfo.GetDatenText(20303);
			int vorlagetyp = vorlageinfo.GetDatenInt(20302);
			int id = vorlageinfo.GetDatenInt(20301);
			return String.format(TEXT_VORLAGE_STRING, vorlagename, id, vorlagetyp);	
		}
		
	}


}
