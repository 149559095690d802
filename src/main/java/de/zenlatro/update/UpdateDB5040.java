/*
 * Moves accounting data to a separate database for schema 5040 and repairs what depends on it.
 * Start runs UpdateContent, which opens the main base, moves Buchungen and then Buchungskreise
 * from the main entity manager into the accounting entity manager (GetBHManager), and closes the
 * base in a finally block. Each move first persists the objects under new UIDs and then removes
 * the originals in a second pass. For Buchungen, an in-memory old-to-new UID map is collected and
 * applied to every Rechnung. UpdateAuslagenRepair rebuilds such a map from an older backup by
 * matching Buchungen on TA number, split number, year and circle, and applies it to the Rechnungen
 * again. Separate entry points convert the EDA configuration into a JSON parameter object and
 * create RVG 2025 fee templates from the 2021 ones.
 */
package de.zenlatro.update;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.ZenlatroException;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.Global;
import de.zenlatro.core.helper.GsonHelper;
import de.zenlatro.core.helper.ListHelper;
import de.zenlatro.core.helper.MyCalendar;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.egvp.EdaParam;
import de.zenlatro.jpa.egvp.EdaVerwaltungParam;
import de.zenlatro.jpa.helper.KanzleiDaten;
import de.zenlatro.jpa.helper.MapHelper;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;
import de.zenlatro.jpa.network.replicate.ExtReplicationExportHelper;
import de.zenlatro.jpa.param.GebuehrParam;
import de.zenlatro.jpa.param.GebuehrParamDE;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import persistent.IObjectInfo;
import persistent.PersistentBuchungLogikHelper;
import persistent.QPtAkte;
import persistent.QPtBuchung;
import persistent.QPtBuchungsKreis;
import persistent.QPtBuchungsPeriode;
import persistent.QPtKanzleiDaten;
import persistent.QPtObject;
import persistent.QPtRVG2025;
import persistent.QPtRechnung;

/** Update auf Version 5.040: Buchungen und Buchungskreise werden aus der Hauptdatenbank
 * in die Buchhaltungsdatenbank übertragen und die Rechnungen auf die neuen UIDs umgestellt.
 *
 */
public class UpdateDB5040 extends UpdateDBCore {
	
	
	/**
	 * Returns at once when IsRunning() is false. SetVersion(5040) and the defragmentation request
	 * run only if UpdateContent returns normally, so an exception from the migration leaves the
	 * stored version unchanged.
	 */
	public static void Start() throws Exception {
		if (!IsRunning()) return;
		UpdateContent();
		SetVersion(5040);

		Update.SetDefragmentation();
	}
	

	/**
	 * Buchungen are moved before Buchungskreise, and the base is closed in the finally block even
	 * when either step throws.
	 */
	private static void UpdateContent() throws Exception {
		LogHelper.Log("Update auf Version 5.040");
		
		try {
			OpenAnwaltBase();
			UpdateBuchungenDB();
			UpdateBuchungskreisDB();

		} finally {
			CloseAnwaltBase();
		}
		
	}
	

	/**
	 * The map is built before this method opens the base, because ReadRepairOldNewMap opens and
	 * closes the base itself for its second half. The base is then reopened to rewrite the
	 * Rechnungen.
	 */
	public static void UpdateAuslagenRepair() throws Exception {
		LogHelper.Log("Korrektur Auslagen in Version 5.040");
		
		try {
			HashMap<ZenlatroUID, ZenlatroUID> old_new_map = ReadRepairOldNewMap();  
			OpenAnwaltBase();
			UpdateAuslagenRepairTA(old_new_map);

		} finally {
			CloseAnwaltBase();
		}
	}


	/**
	 * Builds one TA-keyed map from the backup and one from the current accounting database, then
	 * joins them on the key. An entry is produced only when a key exists in both maps and the two
	 * UIDs differ. Example: key "12#0#2024#1" with old uid 500 and new uid 37 yields (500, udb) ->
	 * (37, DB_BUCHHALTUNG). Keys that are missing from the new map, or whose UIDs are equal, add
	 * nothing.
	 */
	private static HashMap<ZenlatroUID, ZenlatroUID> ReadRepairOldNewMap() throws Exception {
		HashMap<String, Long> ta_user_map_old = new HashMap<String, Long>();
		HashMap<String, Long> ta_user_map_new = new HashMap<String, Long>();
		
		String alte_5035_db = Get5035DBPath(); 
		
		// Stays 0 until it is read from the client manager in the second block, which runs only
		// after the backup has been read successfully.
		long udb = 0;
		EntityManagerFactory old_5035_emf = null;
		EntityManager old_5035_em = null;
		try {
			old_5035_emf = Persistence.createEntityManagerFactory(alte_5035_db);
			old_5035_em = old_5035_emf.createEntityManager();
			// Only a backup whose activate_schema is below 5040 is accepted. A backup without
			// Kanzleidaten, or one with a newer schema, aborts with an exception. Either way the
			// finally block closes the entity manager before its factory.
			QPtKanzleiDaten kanzleiDaten = DatabaseRetrieveHelper.GetKanzleiDaten(old_5035_em);
			if (kanzleiDaten != null) {
				if (kanzleiDaten.get_activate_schema() < 5040) {  
					ta_user_map_old = GetTaMap(old_5035_em);
				} else {
					throw new ZenlatroException("Es handelt sich nicht um eine Datensicherung der Version 5.035 oder älter.");
				}
				
			} else {
				throw new ZenlatroException("Die Datensicherung enthält keine Kanzleidaten und ist nicht valide.");
			}
		} finally {
			if (old_5035_em != null) old_5035_em.close();
			if (old_5035_emf != null) old_5035_emf.close();
		}
		
		try {
			OpenAnwaltBase();
			// The current side is read through the client manager's accounting entity manager, and
			// udb comes from the same client manager. That number is later paired with every old
			// UID.
			XToolClientManager client_manager = XToolClientManager.GetClientManager();
			EntityManager new_em = client_manager.GetBHManager();
			udb = client_manager.GetDbNummer();
			ta_user_map_new = GetTaMap(new_em);
			
		} finally {
			CloseAnwaltBase();
		}
		
		HashMap<ZenlatroUID, ZenlatroUID> old_new_map = new HashMap<ZenlatroUID, ZenlatroUID>();
		for (String ta : ta_user_map_old.keySet()) {
			Long old_uid = ta_user_map_old.get(ta);
			if (old_uid != null) {
				if (ta_user_map_new.containsKey(ta)) {
					Long new_uid = ta_user_map_new.get(ta);
					if (!old_uid.equals(new_uid)) {
						// Old UIDs are paired with the database number read from the client
						// manager, new ones with the accounting database number; the Rechnungen
						// must reference exactly these pairs for the lookup to match.
						ZenlatroUID old_zenlatro_uid = new ZenlatroUID(old_uid, udb);
						ZenlatroUID new_zenlatro_uid = new ZenlatroUID(new_uid, ZenlatroUID.DB_BUCHHALTUNG);
						old_new_map.put(old_zenlatro_uid, new_zenlatro_uid);
					}
				}
			}
		}
		return old_new_map;
	}


	/**
	 * Returns the absolute path of anwalt.auslagen.objectdb in the db directory. If that file
	 * already exists it is reused as is, so repeated runs read the same backup copy. Otherwise the
	 * oldest file named anwalt.objectdb_2025… is copied to that name. The candidate is taken from
	 * the db directory itself or from the backup directory up to two subdirectory levels down.
	 */
	private static String Get5035DBPath() throws Exception {
		File path_db_dir = new File(m_db_path + "/db/");
		File path_backup_dir = new File(m_db_path + "/backup/");
		
		if (!path_db_dir.isDirectory()) {
			throw new ZenlatroException(path_db_dir.getAbsolutePath() + " ist kein gültiges Datenbankverzeichnis).");
		}
		File auslage_db_file = new File(path_db_dir, "anwalt.auslagen.objectdb");
		if (auslage_db_file.exists()) {
			LogHelper.Out("Datensicherung gefunden");
			LogHelper.Out(auslage_db_file.getAbsolutePath());
			return auslage_db_file.getAbsolutePath();
			
		} else {
			// A depth of 0 searches only the db directory itself. A depth of 2 covers backup,
			// backup/x and backup/x/y.
			List<File> matching_files = findFilesRecursively(path_db_dir, 0, 0);
			matching_files.addAll(findFilesRecursively(path_backup_dir, 0, 2));
			
			if (!matching_files.isEmpty()) {
				// Picks the file with the smallest lastModified, i.e. the oldest matching backup.
				File oldest_db_file = matching_files.stream()
						.min(Comparator.comparingLong(File::lastModified))
						.get();
				LogHelper.Out("Datensicherung gefunden");
				LogHelper.Out(oldest_db_file.getAbsolutePath());
				
				FileHelper.copyFile(oldest_db_file, auslage_db_file);
				// The copy is confirmed only by checking that the target file exists before its
				// path is returned.
				if (!auslage_db_file.exists()) {
					throw new ZenlatroException("Kopieren der Datensicherung nach 'anwalt.auslagen.objectdb' + fehlgeschlagen.");
				}
				return auslage_db_file.getAbsolutePath();
				
			} else {
				// Reached when neither directory yields a candidate, including when the backup
				// directory does not exist, since the search then returns an empty list.
				throw new ZenlatroException("Keine passende Datensicherung mit dem Schema 'anwalt.objectdb_2025... 'gefunden.");
			}
		}
	}
	
	/**
	 * Looks only at the direct entries of the directory. It returns an empty File rather than null
	 * for a null directory, a non-directory or no match, so callers must test the path instead of
	 * testing for null.
	 */
	private static File GetOldest5035File(File fileDir) {
		if (fileDir==null) return new File("");
		if (!fileDir.isDirectory()) return new File("");
          
		File[] matchingFiles = fileDir.listFiles((dir, name) -> {
              return name.startsWith("anwalt.objectdb_2025");
          });
          if (matchingFiles == null || matchingFiles.length == 0) return new File("");

          // Durchsuche die gefundenen Dateien und finde die älteste nach lastModified
          return Arrays.stream(matchingFiles)
              .min(Comparator.comparingLong(File::lastModified)) // Wähle die Datei mit der kleinsten lastModified
              .orElse(new File(""));
      
	}

	
	/**
	 * Collects regular files whose name starts with anwalt.objectdb_2025 at this level, then
	 * recurses into subdirectories while currentDepth is below maxDepth. Example: (backup, 0, 2)
	 * scans backup, backup/a and backup/a/b, but not backup/a/b/c. A null or non-directory
	 * argument yields an empty list, never null, and the result is in listFiles order with no
	 * sorting.
	 */
	private static List<File> findFilesRecursively(File directory, int currentDepth, int maxDepth) {
	    List<File> gefundeneDateien = new ArrayList<File>();
	    
	    if (directory == null) return gefundeneDateien;
	    if (!directory.isDirectory()) {
	        return gefundeneDateien;
	    }
	    
	    File[] matchingFiles = directory.listFiles((f) -> {
	        return f.isFile() && f.getName().startsWith("anwalt.objectdb_2025");
	    });

	    if (matchingFiles != null) {
	        gefundeneDateien.addAll(Arrays.asList(matchingFiles));
	    }

	    if (currentDepth < maxDepth) {
	        File[] subDirs = directory.listFiles(File::isDirectory);
	        
	        if (subDirs != null) {
	            for (File subDir : subDirs) {
	                gefundeneDateien.addAll(findFilesRecursively(subDir, currentDepth + 1, maxDepth));
	            }
	        }
	    }
	    return gefundeneDateien;
	}


	/**
	 * Maps the key "ta#split#jahr#kreis" of each Buchung to its raw uid, for example "12#0#2024#1"
	 * -> 500. If two Buchungen share a key, the one loaded later overwrites the earlier. UIDs that
	 * do not resolve to a QPtBuchung are skipped.
	 */
	private static HashMap<String, Long> GetTaMap(EntityManager em) {
		List<ZenlatroUID> buchung_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtBuchung.class);
		HashMap<String, Long> ta_map = new HashMap<String, Long>();
		int buchung_count = 0;
		for (ZenlatroUID buchung_uid : buchung_uid_list) {
			QPtObject objekt = em.find(QPtBuchung.class, buchung_uid);
			buchung_count++;
			if (objekt instanceof QPtBuchung) {
				QPtBuchung buchung = (QPtBuchung)objekt;
				int ta_nr = buchung.get_activate_ta_nummer();
				int ta_split_nr = buchung.get_activate_ta_splittnummer();
				int jahr = buchung.get_activate_buchungsjahr();
				int kreis = buchung.get_activate_buchungskreis();
				long uid = buchung.get_activate_uid(); 
				ta_map.put(String.format("%s#%s#%s#%s", ta_nr, ta_split_nr, jahr, kreis), uid);
			}
			buchung_count++;
			// Clearing the persistence context drops the entities loaded so far. No changes are
			// lost because this loop only reads. The gc call and the pause follow the same memory
			// pattern as the batch loops below.
			if ((buchung_count % 10000) == 0) {
				em.clear();
				System.gc();
				Config.Sleep(2000);
			}
		}
		return ta_map;
	}
	
	
	/**
	 * Runs the same Rechnung pass as the third phase of UpdateBuchungenDB, but uses the map
	 * reconstructed from the backup. The order is Update5140_OPList and then Update5040. The
	 * transaction is ended and restarted every 10000 list entries.
	 */
	private static void UpdateAuslagenRepairTA(HashMap<ZenlatroUID, ZenlatroUID> old_new_map) throws Exception {
		if (!IsRunning()) return;
		
		int UPDATE_COMMIT_COUNT = 10000;
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		EntityManager em = client_manager.GetEntityManager();
		
		// The UID list is read before the try block, so an exception here propagates without a
		// rollback.
		List<ZenlatroUID> rechnungen_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtRechnung.class);
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Auslagen neu zuordnen ... ");
			int rechnung_count = 0;
			SetProgress(rechnung_count, rechnungen_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = rechnungen_uid_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				rechnung_count++;
				if (objekt instanceof QPtRechnung) {
					QPtRechnung rechnung = (QPtRechnung) objekt;
					rechnung.Update5140_OPList(old_new_map);
					rechnung.Update5040(old_new_map);
					SetProgress(rechnung_count, rechnungen_uid_list.size(), "");
				}

				// The counter advances for every UID, not only for Rechnungen, so the batch
				// boundaries fall on every 10000th list entry.
				if ((rechnung_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wird
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Auslagen neu zuordnen (siehe update_error.log) ");
			throw e;
		}
	}

	
	/**
	 * Acts only when sync_dir/kr exists. It renames that directory with a twelve-digit
	 * year-month-day-hour-minute suffix, then exports every Buchung and Buchungskreis UID from the
	 * accounting database into the sync directory and waits for the export to finish.
	 */
	private static void UpdateSyncDir() {
		if (!IsRunning()) return;
		
		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		EntityManager bh_em = client_manager.GetBHManager();
		String sync_dir = ServerConfig.GetConfig().GetSyncDir();
		String datum = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		
		File kr_sync_dir = new File(sync_dir+"/kr");
		if (kr_sync_dir.exists()) {
			kr_sync_dir.renameTo(new File(kr_sync_dir + "_" + datum));
			
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Sync Verzeichnis für Buchungen aktualisieren ... ");
			
			List<ZenlatroUID> neue_sync_list = DatabaseRetrieveHelper.GetObjectUIDList(bh_em, QPtBuchung.class); 
			neue_sync_list.addAll(DatabaseRetrieveHelper.GetObjectUIDList(bh_em, QPtBuchungsKreis.class));
					
			ExtReplicationExportHelper.ExportAndWait(Network.GetPersistenceManager(), neue_sync_list, sync_dir, GetProgressHandler());
			LogHelper.SimplePrintln("done");
		}
	}
	
	/**
	 * Calls Update5040 on every object in the main database that resolves to a QPtAkte. The
	 * transaction is ended and restarted every 10000 UIDs, and on an exception it rolls back, logs
	 * and rethrows.
	 */
	private static void UpdateAkten() throws Exception {
		if (!IsRunning()) return;

		int UPDATE_COMMIT_COUNT = 10000;

		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int akten_count = 0;
		
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Akten aktualisieren ... ");
			EntityManager em = client_manager.GetEntityManager();
			List<ZenlatroUID> akten_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtAkte.class);
			SetProgress(akten_count, akten_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = akten_uid_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				akten_count++;
				if (objekt instanceof QPtAkte) {
					QPtAkte akte = (QPtAkte) objekt;
					akte.Update5040(); 
					SetProgress(akten_count, akten_uid_list.size(), "");
				}

				if ((akten_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR:Akten aktualisieren (siehe update_error.log) ");
			throw e;
		}
	}

	
	
	/**
	 * Works in three passes. The first persists each Buchung in the accounting database under a
	 * new UID and records old -> new in old_new_map. The second removes the originals from the
	 * main database. The third rewrites every Rechnung through the map. The map lives only for
	 * this call; UpdateAuslagenRepair rebuilds a comparable map from a backup instead.
	 */
	private static void UpdateBuchungenDB() throws Exception {
		if (!IsRunning()) return;

		int UPDATE_COMMIT_COUNT = 10000;

		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int buchung_count = 0;
		
		KanzleiDaten.IsRechnungDebit();
		HashMap<ZenlatroUID, ZenlatroUID> old_new_map = new HashMap<ZenlatroUID, ZenlatroUID>();
		
		EntityManager em = client_manager.GetEntityManager();
		EntityManager bh_em = client_manager.GetBHManager();
		// The list is read once and reused by the removal pass, so both passes resolve exactly the
		// same old UIDs.
		List<ZenlatroUID> buchungen_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtBuchung.class);
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Buchungen in neue Datenbank übertragen ... ");
			SetProgress(buchung_count, buchungen_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = buchungen_uid_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				buchung_count++;
				if (objekt instanceof QPtBuchung) {
					QPtBuchung buchung = (QPtBuchung)objekt; 
					// Detaching before SetNeueZenlatroUID keeps the UID change from being written
					// to the main database; the object is then persisted as a new entity in the
					// accounting database.
					em.detach(buchung);
					buchung.SetNeueZenlatroUID();
					bh_em.persist(buchung);
					buchung.Update5040();
					// The key is the old UID from the list, and the value is the UID assigned by
					// SetNeueZenlatroUID.
					old_new_map.put(uid, buchung.GetZenlatroUID());
					SetProgress(buchung_count, buchungen_uid_list.size(), "");
				}

				if ((buchung_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungen in neue Datenbank übertragen (siehe update_error.log) ");
			throw e;
		}
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Buchungen aus alter Datenbank entfernen  ... ");
			SetProgress(buchung_count, buchungen_uid_list.size(), "");
			// The counter is reset so that the batch boundaries of the removal pass start from
			// zero again.
			buchung_count = 0;
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = buchungen_uid_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				buchung_count++;
				if (objekt instanceof QPtBuchung) {
					QPtBuchung buchung = (QPtBuchung)objekt; 
					em.remove(buchung);
					SetProgress(buchung_count, buchungen_uid_list.size(), "");
				}

				if ((buchung_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungen aus alter Datenbank entfernen  (siehe update_error.log) ");
			throw e;
		}
		
		// This is read from the main database after the Buchungen have been removed there.
		// Rechnungen stay in the main database and only their references are rewritten.
		List<ZenlatroUID> rechnungen_uid_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtRechnung.class);
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Rechnungen Auslagen aktualisieren ... ");
			int rechnung_count = 0;
			SetProgress(rechnung_count, rechnungen_uid_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = rechnungen_uid_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				rechnung_count++;
				if (objekt instanceof QPtRechnung) {
					QPtRechnung rechnung = (QPtRechnung) objekt;
					// Both updates receive the same map, with the OP list updated first, in the
					// same order as in the repair path.
					rechnung.Update5140_OPList(old_new_map);
					rechnung.Update5040(old_new_map);
					SetProgress(rechnung_count, rechnungen_uid_list.size(), "");
				}

				if ((rechnung_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Rechnungen Auslagen aktualisieren  (siehe update_error.log) ");
			throw e;
		}
		
	}	
	
	
	/**
	 * Moves each Buchungskreis together with its periods to the accounting database, and renames
	 * the circle's KontoLogik file from the path read before the UID change to the path read after
	 * Update5040, so the file follows the object. It then removes the originals and clears the
	 * cached logics. Finally it reloads every circle from the accounting database to rebuild its
	 * logic and refresh its periods.
	 */
	private static void UpdateBuchungskreisDB() throws Exception {
		if (!IsRunning())	return;

		int UPDATE_COMMIT_COUNT = 10000;

		XToolClientManager client_manager = XToolClientManager.GetClientManager();
		int kreis_count = 0;
		EntityManager em = client_manager.GetEntityManager();
		EntityManager bh_em = client_manager.GetBHManager();
		List<ZenlatroUID> kreis_list = DatabaseRetrieveHelper.GetObjectUIDList(em, QPtBuchungsKreis.class);
		
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Buchungkreise in neue Datenbank übernehmen ... ");
			SetProgress(kreis_count, kreis_list.size(), "");
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = kreis_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				kreis_count++;
				if (objekt instanceof QPtBuchungsKreis) {
					QPtBuchungsKreis kreis = (QPtBuchungsKreis)objekt;
					// Copying iterates the period collection while the circle is still managed, so
					// every period is in hand before the circle and each period are detached one
					// by one.
					List<QPtBuchungsPeriode> periode_list = new LinkedList<QPtBuchungsPeriode>(kreis.get_activate_buchungs_perioden());
					em.detach(kreis);
					for (QPtBuchungsPeriode periode : periode_list) em.detach(periode);
					
					String old_kontologik_path = kreis.GetKontoLogikPath();
					kreis.SetNeueZenlatroUID();
					bh_em.persist(kreis);
					kreis.Update5040();
					String new_kontologik_path = kreis.GetKontoLogikPath();
					// The old path must be read before SetNeueZenlatroUID, because the path is
					// read again afterwards and may differ once the UID has changed.
					FileHelper.RenameFile(old_kontologik_path, new_kontologik_path);
					
					SetProgress(kreis_count, kreis_list.size(), "");
				}

				if ((kreis_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungkreise in neue Datenbank übernehmen (siehe update_error.log) ");
			throw e;
		}
		
		// Buchungslogiken updaten
		PersistentBuchungLogikHelper.ClearLogiken();
		try {
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Buchungkreise aus alter Datenbank entfernen ... ");
			SetProgress(kreis_count, kreis_list.size(), "");
			kreis_count = 0;
			client_manager.StartTransaction();
			for (Iterator<ZenlatroUID> objekt_it = kreis_list.iterator(); objekt_it.hasNext();) {
				ZenlatroUID uid = objekt_it.next();
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				kreis_count++;
				if (objekt instanceof QPtBuchungsKreis) {
					QPtBuchungsKreis kreis = (QPtBuchungsKreis)objekt;
					// The periods are collected before the circle is removed, and each one is then
					// removed explicitly in the same batch.
					List<QPtBuchungsPeriode> periode_list = new LinkedList<QPtBuchungsPeriode>(kreis.get_activate_buchungs_perioden());
					em.remove(kreis);
					for (QPtBuchungsPeriode periode : periode_list) em.remove(periode);
					SetProgress(kreis_count, kreis_list.size(), "");
				}

				if ((kreis_count % UPDATE_COMMIT_COUNT) == 0) {
					client_manager.EndTransaction();
					// Unterstützt das Speichermanagment falls Arbeitsspeicher eng wir
					System.gc();
					Config.Sleep(2000);
					client_manager.StartTransaction();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungkreise aus alter Datenbank entfernen (siehe update_error.log) ");
			throw e;
		}
		
		LogHelper.SimplePrint("Buchungsperioden aktualisieren ... ");
		// This list comes from the accounting manager and holds the circles under their new UIDs.
		// Unlike the earlier passes, it runs as a single transaction without intermediate commits.
		List<ZenlatroUID> buchungskreis_list = DatabaseRetrieveHelper.GetObjectUIDList(bh_em, QPtBuchungsKreis.class); 
		try {
			client_manager.StartTransaction();
			for (ZenlatroUID uid : buchungskreis_list) {
				QPtObject objekt = Network.GetPersistenceManager().GetObjectFromZenlatroUID(uid);
				if (objekt instanceof QPtBuchungsKreis) {
					QPtBuchungsKreis kreis = (QPtBuchungsKreis)objekt;
					// The logic is fetched for each circle, after ClearLogiken emptied the cache,
					// and before DebugPeriodenAktualisieren refreshes the periods.
					kreis.GetTransientBuchungslogik();
					kreis.DebugPeriodenAktualisieren();
				}
			}
			client_manager.EndTransaction();
			LogHelper.SimplePrintln("ok");
			
		} catch (Exception e) {
			client_manager.RollbackTransaction();
			LogHelper.SimplePrintln("error");
			LogHelper.Log("ERROR: Buchungsperioden aktualisieren  (siehe update_error.log) ");
			throw e;
		}
		

		
	}
	
		
	/**
	 * Parses the stored key-value text into a map. It builds one firm-wide EdaVerwaltungParam with
	 * the Mahngerichte and the Posteingang flag, then adds one EdaParam per key whose LongExt
	 * value is not 0. The object is stored as Gson JSON in a second Kanzleidaten field. Only that
	 * write runs inside a transaction, and the base is closed in the finally block whether or not
	 * it succeeds.
	 */
	public static void UpdateEdaConfig() throws Exception {
		if (!IsRunning()) return;
		try {
			LogHelper.SimplePrint("EDA Konfiguration aktualisieren ... ");
			UpdateDBCore.OpenAnwaltBase();
			IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
			String edaparam_string = kanzleidaten.GetDatenText(11521);
			// The numeric parameter is cast to int, which drops any fractional part.
			int user_eingang_flag = (int) kanzleidaten.GetParamZahl("PARAM_USER_POSTEINGANG_FOR_AUTOIMPORT");

            HashMap<String, String> edaparam_map = MapHelper.GetMapFromString(edaparam_string);
            Iterator<String> keytext_it = edaparam_map.keySet().iterator();
            
            EdaVerwaltungParam verwaltungParam = new EdaVerwaltungParam();
            verwaltungParam.SetKanzleiweit();
            verwaltungParam.UpdateMahngerichte();
            verwaltungParam.SetPostfachValue(user_eingang_flag);
            while (keytext_it.hasNext()) {
                String keytext = keytext_it.next();
                long mahngericht_key = StringHelper.LongExt(keytext);
            	// Keys whose LongExt value is 0 are skipped and do not produce an EdaParam entry.
            	if (mahngericht_key != 0) {
                	String edastring = edaparam_map.get(keytext);
                    EdaParam edaparam = new EdaParam(edastring);
                    verwaltungParam.SetEdaParam(mahngericht_key, edaparam); 
                }
            }
			try {
				Network.GetClientManager().StartTransaction();
				String edaparam_json = GsonHelper.GetGsonString(verwaltungParam);
				kanzleidaten.SetDaten(10864, edaparam_json);
				Network.GetClientManager().EndTransaction();
				LogHelper.SimplePrintln("ok");
				
			} catch (Exception e) {
				Network.GetClientManager().RollbackTransaction();
				LogHelper.Log("ERROR: EDA Konfiguration aktualisieren (siehe update_error.log) ");
				throw e;
			}
	
		} finally {
			CloseAnwaltBase();
		}
	}

	/**
	 * Creates one 2025 template for each 2021 template inside one transaction. On failure it
	 * prints "error", rolls back, records the error with the version and build text through
	 * AddUpdateError, and rethrows. The logged count equals the number of 2021 templates
	 * processed.
	 */
	public static void UpdateRVG2025() throws Exception {
		if (!IsRunning()) return;

		try {
			OpenAnwaltBase();
			LogHelper.SimpleTime();
			LogHelper.SimplePrint("Gebühren für RVG 2025 aktualisieren ... ");
			try {
				int count = 0;
				Network.GetClientManager().StartTransaction();
				List<IObjectInfo> gebühren_vorlage_list = Network.GetClientManager().GetGebührVorlageList(2021);
				// The cast requires the 2025 table to be a QPtRVG2025. A ClassCastException falls
				// into the catch block below, so the transaction is rolled back.
				QPtRVG2025 rvg2025 = (QPtRVG2025) Network.GetClientManager().GetGebührenTabelle(2025);
				for (IObjectInfo gebühr_vorlage : gebühren_vorlage_list) {
					CreateGebührRVG2025(gebühr_vorlage, rvg2025);
					count++;
				}
				Network.GetClientManager().EndTransaction();
				LogHelper.SimplePrintln("ok");
				LogHelper.Log(count + " Gebühren für RVG 2025 übertragen.");
				
			} catch (Exception e) {
				LogHelper.SimplePrintln("error");
				Network.GetClientManager().RollbackTransaction();
				LogHelper.Log("ERROR: Gebühren für RVG 2025 aktualisieren (siehe update_error.log) ");
				AddUpdateError("Update " + Global.GetVersionText() + "b" + Global.GetBuildNummer()
						+ " --> Gebühren für RVG 2025 aktualisieren:", e);
				throw e;
			}
		} finally {
			CloseAnwaltBase();
		}
	}

	
	/**
	 * Fee numbers listed here are carried into the 2025 template as the 2021 parameter object
	 * itself. Every other number is replaced by the fee that rvg2025 returns for it.
	 */
	private static List<String> COPY_NUMMERN_LIST = ListHelper.GetList(new String[] {"Ermäßigung", "Gutschrift", "Vereinbarung"});

	/**
	 * Creates a new template with 2025 in field 21001 and the current date and time in two fields.
	 * Several other values are copied from the 2021 template, mostly under different field keys.
	 * The fee list is rebuilt in the same order as the 2021 list: for example, [A, "Gutschrift",
	 * B] becomes [2025 fee for A, the same Gutschrift parameter, 2025 fee for B].
	 */
	private static void CreateGebührRVG2025(IObjectInfo vorlage_2021, QPtRVG2025 rvg2025) throws Exception {
		IObjectInfo vorlage_2025 = Network.GetClientManager().CreateGebührVorlage();
		vorlage_2025.SetDaten(21001, 2025);
		vorlage_2025.SetDaten(21002, vorlage_2021.GetDatenInt(21002));
		vorlage_2025.SetDaten(1200, MyCalendar.currentDateTime());
		vorlage_2025.SetDaten(1202, MyCalendar.currentDateTime());
		vorlage_2025.SetDaten(18806, vorlage_2021.GetDatenText(20306));
		vorlage_2025.SetDaten(18817, vorlage_2021.GetDatenText(20319));
		vorlage_2025.SetDaten(18800, vorlage_2021.GetDatenInt(20300));
		vorlage_2025.SetDaten(18803, vorlage_2021.GetDatenText(1912));
		vorlage_2025.SetDaten(18801, vorlage_2021.GetDatenInt(20301));
		vorlage_2025.SetDaten(18804, vorlage_2021.GetDatenBool(20304));

		List<GebuehrParam> gebuehrParams2021 = vorlage_2021.GetDataInfo(21000).GetGebuehrParamList();
		List<GebuehrParam> gebuehrParams2025 = new LinkedList<GebuehrParam>();

		for (GebuehrParam param2021 : gebuehrParams2021) {
			String nummer = param2021.GetNummer();
			if (COPY_NUMMERN_LIST.contains(nummer)) {
				gebuehrParams2025.add(param2021);

			} else {
				GebuehrParamDE param2025 = rvg2025.GetNeueGebühr(nummer);
				gebuehrParams2025.add(param2025);
			}
		}
		vorlage_2025.SetDaten(21000, gebuehrParams2025);
	}

	
	

	
	
	
}
