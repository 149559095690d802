/*
 * Adjusts VM option files of an installation during the update. Start reads the install directory
 * and, on Windows only, edits one library path entry in the Kanzleisoftware options file after
 * saving a ".update5000.old" copy. A second routine adds two JavaFX web export flags to the mail
 * viewer service options, choosing that file's path by operating system. Both routines rethrow IO
 * failures as RuntimeException.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.StringHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Aktualisierung der Installation auf Release 5000
 */
public class UpdateInstallation5000
{
    //=====================================
    //== Klassenmethoden
    //=====================================

    /**
     * Einsprung
     */
    public static void main(String[] args)
    {
        // Starten
        Start();    
    }

    /**
     * Die öffentliche Methode
     */
    public static void Start()
    {
        // Install-Dir
        String install_dir = Config.GetInstallDir();
        // Without an install directory nothing is touched.
        if (StringHelper.IsEmpty(install_dir))
        {
            return;
        }

        // Auf Windows prüfen und ggf Update durchführen
        if (Config.IsWindows())
        {
            // Other operating systems get no change to their options files.
            FixLibraryPathForMoyosoftDll(install_dir);
        }
    }

    /**
     * Ergänzt die VM-Optionen des Mailviewer-Service um die benötigten javafx.web-Exports
     */
    private static void EnableWorkaroundJDK8230231(String install_dir)
    {
        // On an operating system matching none of the three checks the path stays null, and the
        // file routine below does nothing.
        Path mail_viewer_service_vmoptions = null;
        if (Config.IsWindows())
        {
            mail_viewer_service_vmoptions = Path.of(install_dir, "ZenlatroMailviewerService.vmoptions");
        }
        else if (Config.IsMac())
        {
            mail_viewer_service_vmoptions = Path.of(install_dir, "ZenlatroMailviewerService.app/Contents/vmoptions.txt");
        }
        else if (Config.IsLinux())
        {
            mail_viewer_service_vmoptions = Path.of(install_dir, "ZenlatroMailviewerService.vmoptions");
        }

        try
        {
            if (mail_viewer_service_vmoptions != null && Files.exists(mail_viewer_service_vmoptions))
            {
                // The whole file is read as one string so that each flag can be found with a
                // substring search.
                String content = Files.readString(mail_viewer_service_vmoptions);
                StringBuilder modified_content = new StringBuilder(content);

                if (content == null)
                {
                    return;
                }

                // Each flag is appended on its own line only if it is missing, so running this
                // again adds no duplicates.
                if (!content.contains("--add-exports=javafx.web/com.sun.javafx.webkit=ALL-UNNAMED"))
                {
                    modified_content.append(System.lineSeparator());
                    modified_content.append("--add-exports=javafx.web/com.sun.javafx.webkit=ALL-UNNAMED");
                }

                if (!content.contains("--add-exports=javafx.web/com.sun.webkit=ALL-UNNAMED"))
                {
                    modified_content.append(System.lineSeparator());
                    modified_content.append("--add-exports=javafx.web/com.sun.webkit=ALL-UNNAMED");
                }

                // Writing and the backup happen only when something was appended. Files.copy
                // without options throws if the ".update5000.old" copy already exists, and that
                // error ends up as a RuntimeException.
                if (!content.equals(modified_content.toString()))
                {
                    // Backup erstellen
                    Files.copy(mail_viewer_service_vmoptions, Paths.get(mail_viewer_service_vmoptions + ".update5000.old"));

                    // VM-Options updaten
                    Files.writeString(mail_viewer_service_vmoptions, modified_content, StandardOpenOption.TRUNCATE_EXISTING);
                }
            }
        }
        catch (IOException ex)
        {
            // IO failures propagate unchecked, and Start does not catch them.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Korrigiert den java.library.path in den VM-Optionen der Kanzleisoftware
     */
    private static void FixLibraryPathForMoyosoftDll(String install_dir)
    {
        // The file name is fixed relative to the install directory; this routine does not check
        // that the file exists.
        Path kanzleisoftware_vmoptions = Path.of(install_dir, "Zenlatro Kanzleisoftware.vmoptions");
        try
        {
            // Backup erstellen
            FileHelper.copyFile(kanzleisoftware_vmoptions.toFile(), Path.of(install_dir, "Zenlatro Kanzleisoftware.vmoptions.update5000.old").toFile());
            // VM-Options updaten
            List<String> lines = Files.readAllLines(kanzleisoftware_vmoptions);
            // Only lines that match the old path exactly are replaced, so variants with extra
            // spaces or other paths stay as they are.
            lines.replaceAll(s -> "-Djava.library.path=./jarlib/osx/amd/".equals(s) ? "-Djava.library.path=./jarlib/" : s);
            // The file is deleted before the lines are saved. The copy made above is then the only
            // trace of the old content if saving fails.
            FileHelper.DeleteFile(kanzleisoftware_vmoptions.toFile());
            FileHelper.SaveLines(lines, kanzleisoftware_vmoptions.toString());
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
