/*
 * Drives a database update through static state shared by all callers. That state is the database
 * directory from SetDbPath, a volatile run state, and flags recording whether a backup was made
 * and whether the database may have changed. Database work is wrapped in OpenAnwaltBase and
 * CloseAnwaltBase, which GetVersion, SetVersion and CreateKanzleidatenForArchiv call in
 * try/finally, and SetVersion writes only while the state is running. Progress and messages go to
 * the update dialog when one exists and to the log otherwise. Further helpers copy the database
 * files, rename the sync and search directories with a timestamp suffix, and write error reports
 * into the log folder.
 */
package de.zenlatro.update;

import de.zenlatro.config.database.ServerConfig;
import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.EmptyProgressHandler;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.Global;
import de.zenlatro.core.helper.IProgressHandler;
import de.zenlatro.core.helper.MyCalendar;
import de.zenlatro.jpa.helper.DatabaseHelper;
import de.zenlatro.jpa.network.DatabaseRetrieveHelper;
import de.zenlatro.jpa.network.IClientManager;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.network.local.XToolClientManager;
import de.zenlatro.update.gui.UpdateDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.persistence.EntityManager;

import persistent.IObjectInfo;
import persistent.QPtObject;

public class UpdateDBCore
{
    //=====================================
    //== Attribute
    //=====================================

    /**
     * Programmzustand
     */
    enum State
    {
        /**
         * The state starts as prepare and becomes running through SetRunning and stopped through
         * Stop. SetErrorStopped and SetUpdateSkipped both set error. Finished is set only by
         * SetFinished, and only when the state is neither stopped nor error.
         */
        prepare, running, stopped, error, finished
    }

    /**
     * Datenbankverzeichnis
     */
    static String m_db_path = "";

    /**
     * Programmzustand
     */
    static volatile State m_state = State.prepare;

    /**
     * Ob die Datenbank gesichert wurde
     */
    static volatile boolean m_backuped = false;

    /**
     * Datenbank geändert?
     */
    static volatile boolean m_db_changed = false;

    //=====================================
    //== Methoden
    //=====================================

    /**
     * Datenbank öffnen
     * @apiNote Verantwortung für Schließung und Transaktion liegt beim Aufrufer !!
     */
    public static void OpenAnwaltBase() throws Exception {
        
        // Datenbank
        String anwalt_file = m_db_path + ServerConfig.GetConfig().GetAnwaltDBRelPath();
        // The relative path is appended to m_db_path without adding a separator, so the directory
        // passed to SetDbPath must fit the configured relative path. When the file is missing this
        // throws before any client manager is created.
        if (!new File(anwalt_file).exists())
        {
            throw new IOException(String.format("Die Datenbank '%s' existiert nicht", anwalt_file));
        }

        // Datenbank öffnen
        new XToolClientManager(m_db_path);
    }

    /**
     * Datenbank-Ressourcen schließen
     */
    public static void CloseAnwaltBase() {
        
        // Manager schließen
        if (Network.IsClientManager())
        {
            // Deregisters only when a client manager exists, so the finally blocks can call this
            // even when OpenAnwaltBase threw before creating one.
            Network.Abmelden();
        }
    }

    /**
     * Das Datenbankverzeichnis
     */
    public static void SetDbPath(String path) {
        
        // Verzeichnis übernehmen
        m_db_path = path;
        // The directory is only stored and logged here; every later path is built from it by
        // string concatenation.
        LogHelper.Log("Datenbankverzeichnis: " + m_db_path);
    }

    /**
     * Erzeugt eine Kopie der Datenbank
     */
    public static void CreateBackup() throws FileNotFoundException, IOException {
        
        // Dateinamen
        ServerConfig server_config = ServerConfig.GetConfig();
        String anwalt_odb = m_db_path + server_config.GetAnwaltDBRelPath();
        String anwalt_odb_recovery = m_db_path + server_config.GetAnwaltRecoveryDBRelPath();
        // The name depends on today's short date with its dots removed, so every call on the same
        // day targets the same directory.
        String bak_dir = GetUpdateDir();
        
        // Prüfen ob Verzeichnis erzeugt und leer ist
        if (FileHelper.IsDirectory(bak_dir) && !FileHelper.IsEmptyDir(bak_dir))
        {
            // If that day's directory already holds files, nothing is copied and m_backuped keeps
            // its previous value, so an earlier backup from the same day is never overwritten.
            return; // Abbrechen
        }

        // Verzeichnis erstellen
        FileHelper.MakeDir(bak_dir);

        // Datenbank.odb kopieren
        if (new File(anwalt_odb).exists())
        {
            // Both copies use fixed target names whatever the configured source names are, and a
            // missing source file is skipped without error.
            FileHelper.copyFile(anwalt_odb, bak_dir + "/anwalt.objectdb");
        }

        // Recovery-Datenbank.odb kopieren
        if (new File(anwalt_odb_recovery).exists())
        {
            // The recovery copy gets a trailing "$". The backup flag below is set even when
            // neither source file existed.
            FileHelper.copyFile(anwalt_odb_recovery, bak_dir + "/anwalt.objectdb$");
        }

        // Ok
        m_backuped = true;
    }

    /**
     * Verzeichnis für Releases + db-Backup
     */
    public static String GetUpdateDir() {
        
        // Verzeichnisname
        return m_db_path + String.format("bak%s", MyCalendar.currentDate().GetDatumKurz().replace(".", ""));
    }

    //=====================================
    //== Dialog-Methoden
    //=====================================

    /**
     * Status auf Fehler gesetzt
     */
    static void SetErrorStopped() {
        
        // Fehlerstatus
        m_state = State.error;

        // Dialog
        if (UpdateDialog.IsUpdateDialog())
        {
            // A value of 0 resets the dialog's progress display while the abort reason is shown.
            UpdateDialog.GetProgressHandler().SendProgress("Update wurde wegen eines Fehlers abgebrochen", 0);
            // The button is relabelled so the dialog can be closed once the run can no longer
            // continue.
            UpdateDialog.SetAbbruchButton("Schließen", true); 
        }
        else
        {
            // Without a dialog the same text only goes to the log.
            LogHelper.Log("Update wurde wegen eines Fehlers abgebrochen");
        }
    }

    /**
     * Status auf Fehler gesetzt
     */
    static void SetUpdateSkipped() {
        
        // Fehlerstatus
        m_state = State.error;

        // Dialog
        if (UpdateDialog.IsUpdateDialog())
        {
            // This path also sets the error state, so IsRunning is false afterwards, SetVersion
            // stops writing, and SetFinished takes its error branch.
            UpdateDialog.GetProgressHandler().SendProgress("Ein Update der Datenbank ist nicht erforderlich.", 0);
            UpdateDialog.SetAbbruchButton("Schließen", true);
        }
        else
        {
            LogHelper.Log("Ein Update der Datenbank ist nicht erforderlich");
        }
    }

    /**
     * Nachricht
     */
    protected static void SetMessage(String message) {
        
        // Dialog
        if (UpdateDialog.IsUpdateDialog())
        {
            // Plain messages are shown even after Stop, because this method does not check the
            // state.
            UpdateDialog.GetProgressHandler().SendMessage(message);
        }
        else
        {
            // Log fallback used when no dialog is open.
            LogHelper.Log(message);
        }
    }

    /**
     * Fortschritt Anzeigen
     */
    protected static void SetProgress(int current, int range, String message) {
        
        // Prüfen
        if (IsStopped()) return; // Nichts ändern
        
        // Fortschritt setzen
        SetProgressAnyway(current, range, message);
        
        // Ausgabe 
        System.out.flush();
    }

    /**
     * Fortschritt auf intermediate setzen
     */
    protected static void SetIntermediate(String message) {
        
        // Prüfen
        if (IsStopped()) return; // Nichts ändern
        
        // Dialog
        if (UpdateDialog.IsUpdateDialog())
        {
            // Switches the dialog to an indeterminate display before showing the message. Without
            // a dialog the message is dropped and not logged.
            UpdateDialog.GetProgressHandler().SetIntermediate(true);
            UpdateDialog.GetProgressHandler().SendMessage(message);
        }
    }

    /**
     * Fortschritt-Handler
     */
    public static IProgressHandler GetProgressHandler() {
        
        // Fortschritt-Handler liefern
        if (UpdateDialog.IsUpdateDialog())
        {
            // Callers get the dialog's own handler. Without a dialog each call returns a new
            // EmptyProgressHandler.
            return UpdateDialog.GetProgressHandler();
        }
        else
        {
            // Fortschritt
            return new EmptyProgressHandler();
        }
    }

    /**
     * Fortschritt Anzeigen
     */
    public static void SetProgressAnyway(int current, int range, String message) {
        
        // Fortschritt setzen
        if (UpdateDialog.IsUpdateDialog())
        {
            // The argument order changes from (current, range, message) to (message, range,
            // current). This method reports even after Stop, which is why SetProgress checks
            // IsStopped before delegating here.
            UpdateDialog.GetProgressHandler().SendProgress(message, range, current);
        }
        else
        {
            // Without a dialog only the message is logged; current and range are not written.
            LogHelper.Log(message);
        }
    }

    //=====================================
    //== Abfragen
    //=====================================

    /**
     * Abbruch?
     */
    protected static boolean IsStopped() {
        
        // Prüfen
        return m_state == State.stopped;
    }

    /**
     * Fehler?
     */
    protected static boolean IsError() {
        
        // Prüfen
        return m_state == State.error;
    }

    /**
     * Nutzerabbruch!
     */
    public static void Stop() {
        
        // Status
        m_state = State.stopped;
    }

    /**
     * Update läuft
     */
    public static void SetRunning() {
        
        // Status
        m_state = State.running;
    }

    /**
     * Update läuft?
     */
    public static boolean IsRunning() {
        
        // Status
        return m_state == State.running;
    }

    /**
     * Datenbank wurde geändert
     */
    public void SetChanged() {
        // The method is an instance method, yet it sets the static flag shared by all callers that
        // IsRestoreBackup reads.
        m_db_changed = true;
    }

    /**
     * Garbage Collect und Zeit warten
     */
    public static void GarbageCollectAndSleep(int wait) {
        
        // GC ausführen
        System.gc();
        
        // Warten
        Config.Sleep(wait);
    }

    /**
     * Abschluss
     */
    public static void SetFinished() {

        // Stopped
        if (IsStopped())
        {
            // Dialog
            if (UpdateDialog.IsUpdateDialog())
            {
                // Stopped and error runs produce no output when there is no dialog.
                UpdateDialog.SetAbbruchButton("Schließen", true);
                UpdateDialog.GetProgressHandler().SendMessage("Update wurde gestoppt");
                UpdateDialog.GetProgressHandler().SetIntermediate(false);
            }
        }
        else if (IsError())
        {
            // Dialog
            if (UpdateDialog.IsUpdateDialog())
            {
                UpdateDialog.SetAbbruchButton("Schließen", true);
                // The error state is kept, so IsError still answers true after this call.
                UpdateDialog.GetProgressHandler().SendMessage("Update war nicht erfolgreich");
                UpdateDialog.GetProgressHandler().SetIntermediate(false);
            }
        }
        else
        {
            // Only here does a run reach finished. A stopped or error state is left unchanged for
            // later queries.
            m_state = State.finished;
            // Dialog
            if (UpdateDialog.IsUpdateDialog())
            {
                UpdateDialog.SetAbbruchButton("Schließen", true);
                UpdateDialog.GetProgressHandler().SendMessage("Update durchgeführt");
                UpdateDialog.GetProgressHandler().SetIntermediate(false);
            }
        }
    }

    /**
     * Ob eine Datenbank wieder hergestellt werden soll
     */
    public static boolean IsRestoreBackup() {
        
        // Nur wenn gesichert und geändert wurde, muss zurückgespielt werden
        return m_backuped && m_db_changed;
    }

    //=====================================
    //== Methoden
    //=====================================

    /**
     * Datenbankversion aus der Kanzleidaten-Klasse lesen - oder, wenn vorhanden, aus der ServerConfig 
     * @return int Version
     */
    public static int GetVersion() throws Exception {

        // A version entered in the server config takes precedence over the one stored in the
        // database.
        ServerConfig server_config = ServerConfig.GetConfig();
        
        if (server_config.IsKey("DB_UPDATE_VON_VERSION")) // Datenbankversion aus der ServerConfig auslesen
        {
            // The cast narrows the config value to int.
            return (int)server_config.GetKeyZahl("DB_UPDATE_VON_VERSION");
        }
        else // Datenbankversion aus der Datenbank auslesen, wenn nicht in der Config eingetragen
        {
            // The result stays 0 if the database cannot be opened, Kanzleidaten is missing, or any
            // exception occurs. Failures are only logged and never rethrown.
            int version = 0;
            try
            {   
                // Version auslesen
                OpenAnwaltBase();
                // Runs inside the open/close pair, because the client manager exists only after
                // OpenAnwaltBase.
                IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
                if (kanzleidaten != null)
                {
                    // 11509 reads the field that SetVersion writes with 10808.
                    version = kanzleidaten.GetDatenInt(11509);
                }
            }
            catch (Exception e)
            {
                LogHelper.Log(e.getLocalizedMessage());
            }
            finally
            {
                // Freigeben
                CloseAnwaltBase();
            }
            // Returned after the finally block has closed the database, so the caller holds no
            // open manager.
            return version;
        }
    }

    /**
     * Datenbankversion in der Kanzleidaten-Klasse eintragen, nur während das Update läuft
     */
    public static void SetVersion(int version) throws Exception {
        
        // Version setzen
        SetVersion(version, true);
    }

    /**
     * Datenbankversion in der Kanzleidaten-Klasse eintragen, nur während das Update läuft
     */
    public static void SetVersion(int version, boolean log) throws Exception {
        
        // Nur während das Update läuft
        if (!IsRunning()) return;

        // Datenbank öffnen
        OpenAnwaltBase();
        // OpenAnwaltBase sits outside the try, so if the database file is missing the exception
        // reaches the caller without a rollback.
        try
        {
            // Version speichern
            // Set before the write so that even a failed write is treated as a possible change and
            // a restore is offered.
            m_db_changed = true;
            // The write runs in its own transaction, started after the manager is opened and ended
            // before the finally block closes it.
            Network.GetClientManager().StartTransaction();
            IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
            if (kanzleidaten != null)
            {
                // If no Kanzleidaten object exists, nothing is written but the transaction is
                // still ended and the new version is logged.
                kanzleidaten.SetDaten(10808, version);
            }
            Network.GetClientManager().EndTransaction();

            // Meldung
            LogHelper.Log("Neue Version ist " + Global.GetVersionText(version));
        }
        catch (Exception e)
        {
            // The rollback and the logging replace rethrowing, so the caller does not learn that
            // the write failed.
            Network.GetClientManager().RollbackTransaction();
            Error(e);
        }
        finally
        {
            // Freigeben
            CloseAnwaltBase();
        }
    }

    /**
     * Fehler ausgeben
     */
    public static void Error(Exception e) {
        
        // Logs the short message first and then the full error through LogHelper.Error.
        LogHelper.Log("ERROR: " + e.getLocalizedMessage());
        LogHelper.Error(e);
    }

    /**
     * Gibt eine Liste von Objekten zurück
     */
    public static Collection<QPtObject> GetObjectSet(Class<? extends QPtObject> klasse) {
        
        // Manager
        EntityManager manager = Network.GetPersistenceManager().GetDBConnector().GetManager();

        // Daten holen
        return DatabaseRetrieveHelper.GetObjectList(manager, klasse);
    }

    /**
     * Verzeichnis
     */
    public static String GetDBDir() {
        
        // Verzeichnis
        return m_db_path;
    }

    /**
     * OutputStream
     */
    public static OutputStream GetOutStream() {
        
        // Dialog
        if (UpdateDialog.IsUpdateDialog())
        {
            // Dialog-Stream
            return UpdateDialog.GetOutStream();
        }
        else
        {
            // System-Stream
            return System.out;
        }
    }

    /**
     * Speichern eines Textes
     */
    public static void SaveLog(String log, String name) {
        
        // Prüfen
        if (log == null) return;

        // Speichern
        try
        {
            // The file is written under the install directory's log folder as UTF-8. A null text
            // writes nothing, and IO failures are logged instead of thrown.
            FileHelper.SaveFileText(log, Config.GetInstallDir() + "/log/" + name, "UTF-8");
        }
        catch (IOException e)
        {
            Error(e);
        }
    }

    /**
     * Synchronisationsverzeichnis umbenennen
     */
    public static void SyncVerzeichnisUmbenennen() {

        // Sync-Verzeichnis
        String sync_dir = ServerConfig.GetConfig().GetSyncDir();
        // The ":" and "." in the date-time text become "-" so the suffix can be used in a file
        // name.
        String datum = new MyCalendar().GetDatumZeit().replace(":", "-").replace(".", "-");
        
        // Verzeichnis umbenennen
        File file_sync_dir = new File(sync_dir);
        if(file_sync_dir.exists())
        {
            // The new name is the old path plus "_" and the timestamp, so the directory stays in
            // the same parent folder.
            file_sync_dir.renameTo(new File(file_sync_dir + "_" + datum));
        }
    }

    /**
     * Suchverzeichnis umbenennen
     */
    public static void SearchVerzeichnisUmbenennen() {
        
        // Search-Verzeichnis
        String search_dir = ServerConfig.GetConfig().GetSearchDir();
        // Same timestamp suffix as the sync directory rename.
        String datum = new MyCalendar().GetDatumZeit().replace(":", "-").replace(".", "-");
        
        // Verzeichnis umbenennen
        File file_search_dir = new File(search_dir);
        if(file_search_dir.exists())
        {
            // Renames only when the directory exists; otherwise nothing happens.
            file_search_dir.renameTo(new File(file_search_dir + "_" + datum));
        }
    }

    /**
     * Commit ausführen und warten
     * @apiNote Verantwortung für Transaktion liegt beim Aufrufer !!
     */
    public static void CommitAndWait(IClientManager client_manager, int wait) throws Exception {

        // Transaktion abschließen, warten und neu starten
        client_manager.EndTransaction();
        // The caller must already be inside a transaction. It must also end the transaction that
        // is restarted below.
        System.gc(); // Cache der DB entlasten
        Config.Sleep(wait);
        // A new transaction is opened right away, so a loop of batched writes can go on after each
        // commit.
        client_manager.StartTransaction();
    }

    //=====================================
    //== Hilfsmethoden 
    //=====================================

    public static void CheckLastBackupAndCatchUp() {
        
        // aktuelles Datum 
        MyCalendar now = MyCalendar.currentDateTime();
        // A null result means the database holds no backup record.
        MyCalendar last_backup = DatabaseHelper.GetLastBackup();
        if (last_backup == null) // Kein aktueller Backup-Eintrag in der Datenbank
        {
            // Backup nachholen und eintragen
            LogHelper.SimpleTime();
            LogHelper.SimplePrintln("Keine interne Sicherung der Datenbankdateien gefunden - neue interne Sicherung wird erstelt.");
            // The first backup is made as soon as no record exists.
            CatchUpBackup();  
        }
        else if (last_backup.Before(now.AddHours(-2)))
        {
            // Backup nachholen und eintragen, wenn das letzte Backup älter als zwei Stunden ist
            LogHelper.SimpleTime();
            // A backup made within the last two hours skips both branches, so repeated calls do
            // not copy the file again.
            LogHelper.SimplePrintln(String.format("Letztes Backup der Datenbank vom %s ist älter als 2 Stunden - interne Sicherung der Datenbankdateien wird erstellt.", last_backup.GetDatumUmZeitUhr()));
            CatchUpBackup();
        }
    }

    private static void CatchUpBackup() {
        
        // The copy sits next to the configured database file, with the year, month, day, hour and
        // minute appended, each separated by "_".
        String anwalt_object_db = ServerConfig.GetConfig().GetAnwaltFile();
        MyCalendar now = MyCalendar.currentDateTime();
        String backup_object_db = anwalt_object_db + String.format("_%s_%s_%s_%s_%s", now.GetYear(), now.GetMonatKurz(), now.GetDay(), now.GetHour(), now.GetMinute());
        LogHelper.SimpleTime();
        LogHelper.SimplePrint("Backup nachholen: .. ");
        try
        {
            // The time is recorded only after the copy succeeds, so a failed copy leaves the old
            // last-backup time and the next check tries again.
            FileHelper.copyFile(anwalt_object_db, backup_object_db);
            DatabaseHelper.SetLastServerBackup(MyCalendar.currentDateTime());
            LogHelper.SimplePrintln("ok");
        }
        catch (Exception e)
        {
            // Failures are printed and logged but not rethrown, so the caller goes on without a
            // backup.
            LogHelper.SimplePrintln("failed");
            LogHelper.LogError(e.getLocalizedMessage());
        }                
    }

    /**
     * Creates a new Kanzleidaten object and stores 5000 in field 10808, the field that SetVersion
     * writes.
     */
    static void CreateKanzleidatenForArchiv() throws Exception {

        // Default setzen
        try
        {   
            // Datenbank öffnen
            OpenAnwaltBase();
            // The transaction starts only after OpenAnwaltBase succeeded, so the rollback below
            // has something to roll back.
            Network.GetClientManager().StartTransaction();

            // Defaults setzen
            IObjectInfo kanzleidaten_archiv = Network.GetClientManager().CreateKanzleidaten();
            kanzleidaten_archiv.SetDaten(10808, 5000);

            // Transaktion abschließen
            Network.GetClientManager().EndTransaction();
        }
        catch (Exception e)
        {
            LogHelper.Error("Setzen der Version für die Archiv-Datenbank fehlgeschlagen.", e);
            // The check is needed because OpenAnwaltBase can throw before any client manager
            // exists. Despite the throws clause, failures are logged and not passed on.
            if (Network.IsClientManager())
            {
                Network.GetClientManager().RollbackTransaction();
            }
        }
        finally
        {
            // Freigeben
            CloseAnwaltBase();
        }
    }

    /**
     * Builds one report from the message, the exception text and one "\tat" line per stack frame.
     * It then appends that report to update_error.log, so errors from several runs accumulate.
     */
    public static void AddUpdateError(String message, Exception e) {
        
        // Datei
        File error_log_file = new File(Config.GetInstallDir() + "/log/update_error.log");

        // Inhalt
        StringBuffer logContent = new StringBuffer();
        logContent.append(message).append(System.lineSeparator());
        logContent.append("Error: ").append(e.getLocalizedMessage()).append(System.lineSeparator());
        for (StackTraceElement element : e.getStackTrace()) {
            logContent.append("\tat ").append(element.toString()).append(System.lineSeparator());
        }
        
        // Schreiben
        try {
            // Appended as UTF-8, so earlier reports in the file are kept.
            FileHelper.AppendFileText(logContent.toString(), error_log_file.getPath(), "UTF-8");
        }
        catch (IOException ioException) {
            // A failure to write the report is logged and not rethrown, so reporting an error
            // never raises a new one.
            LogHelper.Log("Failed to write update error log: " + ioException.getLocalizedMessage());
            LogHelper.Error(ioException);
        }
    }
}
