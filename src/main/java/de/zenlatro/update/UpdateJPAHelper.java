/*
 * Migrates the old database to the new one by running four external tools in strict sequence:
 * template conversion, UID check, XML export of the old database into a temporary directory, and
 * XML import into the new database. Every tool gets the same argument list, which points at the
 * configured data directory and at TEMP_DIR, so CreateTempDir must run before any launch. The exit
 * codes are collected in a JPAUpdateParam, and depending on them either the old anwalt.yap or the
 * new anwalt.objectdb is renamed aside. IsObjectDB lets callers see whether the new database is in
 * place.
 */
package de.zenlatro.update;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.Launcher;
import de.zenlatro.update.gui.UpdateDialog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class UpdateJPAHelper {
	
	/**
	 * Carries the exit code reported by each of the four tools; DoUpdateFromDB4o returns it only
	 * after all four have started, so a caller never receives a partly filled instance.
	 */
	public static class JPAUpdateParam {
		int m_exit_change_vorlagen = 0;
		int m_exit_check_uid = 0;
		int m_exit_db4o_export = 0;
		int m_exit_jpa_import = 0;
	}
	
	// Schlüssel für die Updateskripte
	public static String KEY_AUTOSTART 			= "autostart";
	public static String KEY_AUTOSTOP 			= "autostop";
	public static String KEY_EXPORTDIR 			= "exportdir";
	public static String KEY_DBDIR 				= "dbdir";
	
	public static String ZENLATRO_DB4O 			= "ZenlatroDB4O";
	public static String DB4OChangeVorlagen_win = "DB4OChangeVorlagen.exe";
	public static String DB4OChangeVorlagen_lin = "DB4OChangeVorlagen";
	public static String DB4OChangeVorlagen_mac = "DB4OChangeVorlagen";
	
	public static String DB4OCheckUID_win 		= "DB4OCheckUID.exe";
	public static String DB4OCheckUID_lin 		= "DB4OCheckUID";
	public static String DB4OCheckUID_mac 		= "DB4OCheckUID";
	
	public static String DB4OExport_win 		= "DB4OExport.exe";
	public static String DB4OExport_lin 		= "DB4OExport";
	public static String DB4OExport_mac 		= "DB4OExport";
	
	public static String JPAImport_win 		     = "JPAImport.exe";
	public static String JPAImport_lin 		     = "JPAImport";
	public static String JPAImport_mac 		     = "JPAImport";
	
	/**
	 * Shared by CreateTempDir, DeleteTempDir and GetStartParam, and reassigned to a fresh unique
	 * directory on every CreateTempDir call.
	 */
	public static String TEMP_DIR = "";
		
	
	/**
	 * Each launcher is set to wait for its process, so the export has finished writing to TEMP_DIR
	 * before the import starts. A tool that fails to start aborts the run with an IOException,
	 * while a non-zero exit code is only recorded and judged afterwards by UpdateOK.
	 */
	public static JPAUpdateParam DoUpdateFromDB4o() throws IOException {
	
		CreateTempDir();
		JPAUpdateParam update_param = new JPAUpdateParam();
		
		LogHelper.Log("Dokumentvorlagen anpassen");
		Launcher change_vorlagen_launcher = new Launcher(GetDB4OChangeVorlagen(), GetStartParam()).SetWaitForProcess();
		change_vorlagen_launcher.SetOutStream(UpdateDialog.GetOutStream());
		if(change_vorlagen_launcher.Start()==false){
			throw new IOException("Das Umwandeln der Dokumentvorlagen war nicht erfolgreich");
		}
		
		update_param.m_exit_change_vorlagen = change_vorlagen_launcher.GetExitValue();
		
		
		LogHelper.Log("ZenlatroUIDs überprüfen");
		Launcher check_uid_launcher = new Launcher(GetDB4OCheckUIDs(), GetStartParam()).SetWaitForProcess();
		check_uid_launcher.SetOutStream(UpdateDialog.GetOutStream());
		if(check_uid_launcher.Start()==false){
			throw new IOException("Der Prüfen der UIDs war nicht erfolgreich");
		}
		
		update_param.m_exit_check_uid = check_uid_launcher.GetExitValue();
		
		
		LogHelper.Log("XML Export der alten Datenbank");
		Launcher db4o_export_launcher = new Launcher(GetDB4OExportCommand(), GetStartParam()).SetWaitForProcess();
		// Only the export and import tools receive the extra -c flag in console mode.
		if(Update.IsConsole()){
			db4o_export_launcher.AddParam("-c");
		}
		db4o_export_launcher.SetOutStream(UpdateDialog.GetOutStream());
		if(db4o_export_launcher.Start()==false){
			throw new IOException("Der Export der Datenbank (anwalt.yap) war nicht erfolgreich");
		}
		
		update_param.m_exit_db4o_export= db4o_export_launcher.GetExitValue();
		
		
		LogHelper.Log("XMl Import in die neue Datenbank");
		Launcher jpa_import_launcher = new Launcher(GetJPAImportCommand(), GetStartParam()).SetWaitForProcess();
		if(Update.IsConsole()){
			jpa_import_launcher.AddParam("-c");
		}
		jpa_import_launcher.SetOutStream(UpdateDialog.GetOutStream());
		if(jpa_import_launcher.Start()==false){
			throw new IOException("Der Import der Datenbank (anwalt.objectdb) war nicht erfolgreich");
		}
		
		update_param.m_exit_jpa_import = jpa_import_launcher.GetExitValue();
		
		
		
		DeleteTempDir();
		
		// On success the old anwalt.yap becomes anwalt.yap_old; on failure the new anwalt.objectdb
		// becomes anwalt.objectdb_new, so IsObjectDB then reports false.
		if(UpdateOK(update_param)){
			RenameAnwaltYap();
		}else{
			RenameAnwaltODB();
		}
		
		return update_param;
	}

	private static void RenameAnwaltODB() {
		String anwalt_objectdb = ServerConfig.GetConfig().GetDataDir() + "/db/anwalt.objectdb";
		FileHelper.RenameFile(anwalt_objectdb, anwalt_objectdb + "_new");
	}

	private static void RenameAnwaltYap() {
		String anwalt_yap = ServerConfig.GetConfig().GetDataDir() + "/db/anwalt.yap";
		FileHelper.RenameFile(anwalt_yap, anwalt_yap + "_old");
	}

	/**
	 * Only the export and import exit codes decide success; the template conversion and UID check
	 * codes are recorded but not consulted here.
	 */
	private static boolean UpdateOK(JPAUpdateParam update_param) {
		return update_param.m_exit_db4o_export == 0 && update_param.m_exit_jpa_import == 0;
	}


	/**
	 * Must precede GetStartParam, because the -exportdir argument is read from TEMP_DIR when the
	 * list is built.
	 */
	public static void CreateTempDir() throws IOException {
		TEMP_DIR = FileHelper.GetUniqueTempDir("xml_temp_export");
		FileHelper.MakeDir(TEMP_DIR);	
	}
	
	public static void DeleteTempDir() {
		FileHelper.DeleteDir(TEMP_DIR);
	}
	
	/**
	 * Mac and Linux get a forward-slash relative path such as ./ZenlatroDB4O/DB4OChangeVorlagen,
	 * and any other platform falls through to the Windows form
	 * .\ZenlatroDB4O\DB4OChangeVorlagen.exe; the next two helpers follow the same pattern.
	 */
	private static String GetDB4OChangeVorlagen(){
		if(Config.IsMac()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OChangeVorlagen_mac);
		}else if(Config.IsLinux()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OChangeVorlagen_lin);
		}
		
		return String.format(".\\%s\\%s", ZENLATRO_DB4O, DB4OChangeVorlagen_win);
	}

	private static String GetDB4OCheckUIDs(){
		if(Config.IsMac()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OCheckUID_mac);
		}else if(Config.IsLinux()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OCheckUID_lin);
		}
		
		return String.format(".\\%s\\%s", ZENLATRO_DB4O, DB4OCheckUID_win);
	}
	
	private static String GetDB4OExportCommand(){
		if(Config.IsMac()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OExport_mac);
		}else if(Config.IsLinux()){
			return String.format("./%s/%s", ZENLATRO_DB4O, DB4OExport_lin);
		}
		
		return String.format(".\\%s\\%s", ZENLATRO_DB4O, DB4OExport_win);
	}
	
	/**
	 * Unlike the other tools, the importer is resolved in the working directory itself rather than
	 * under ZenlatroDB4O, and uses forward slashes on every platform.
	 */
	private static String GetJPAImportCommand(){
		if(Config.IsMac()){
			return String.format("./%s", JPAImport_mac);
		}else if(Config.IsLinux()){
			return String.format("./%s", JPAImport_lin);
		}
		
		return String.format("./%s", JPAImport_win);
	}

	
	// Parameter 		
	public static List<String> GetStartParam() {
		
		// Builds, in this order, -autostart, -autostop, -dbdir followed by the data directory, and
		// -exportdir followed by TEMP_DIR; a new list is created on each call.
		List<String> start_param_list = new LinkedList<String>();
		start_param_list.add("-" + KEY_AUTOSTART);
		start_param_list.add("-" + KEY_AUTOSTOP);
		start_param_list.add("-" + KEY_DBDIR);
		start_param_list.add(ServerConfig.GetConfig().GetDataDir());
		start_param_list.add("-" + KEY_EXPORTDIR);
		start_param_list.add(TEMP_DIR);
		
		return start_param_list;
	}

	/**
	 * Checks for the file that a successful import leaves in place under the data directory's db
	 * folder.
	 */
	public static boolean IsObjectDB() {
		String anwalt_objectdb = ServerConfig.GetConfig().GetDataDir() + "/db/anwalt.objectdb";
		return new File(anwalt_objectdb).exists();
	}
}
