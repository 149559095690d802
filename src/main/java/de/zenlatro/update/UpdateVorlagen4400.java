/*
 * At version 4400, scans every document template for code in any of three script fields and treats
 * the template named "Rechnung" apart from the rest. That template gets the signed script from the
 * classpath written into it, unless its stored code already names JavaScriptHelper. All other
 * templates with code are exported to the install directory's log folder, after which a hint
 * dialog is shown. The main method only initialises Swing, shows both hint dialogs with a sample
 * count of 2 and exits, without reading or changing any template.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.ZenlatroDesktopHelper;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.StringHelper;
import de.zenlatro.core.message.MessageInfo;
import de.zenlatro.core.message.Modus;
import de.zenlatro.jpa.network.Network;
import de.zenlatro.jpa.verwaltung.ImportExportVerwaltungCore;
import de.zenlatro.swing.helper.SwingBasic;
import de.zenlatro.swing.widget.SwingMessageDialog;

import java.util.LinkedList;
import java.util.List;

import persistent.IObjectInfo;

public class UpdateVorlagen4400 {


  public static void main(String[] args) {
    SwingBasic.Init();
    SwingBasic.SetZenlatroStyle();
    SwingMessageDialog.Do(UpdateVorlagen4400.me_hinweis_vorlagen_erweitert(2));
    SwingMessageDialog.Do( UpdateVorlagen4400.me_hinweis_vorlage_rechnung());
    SwingBasic.Exit();
  }


  /**
   * Text of the classpath resource script/wirtschaftsrechnung.java_signed; ChangeRechnungSource
   * writes it into the "Rechnung" template.
   */
  public static String ReadJavaWirtschaftsrechnung() {
    return FileHelper.ReadFileText("classpath:script/wirtschaftsrechnung.java_signed");
  }
  
  public static void Update() {
    int version = Config.GetVersion();
    
    if (version == 4400) {
      CheckVorlagenMitJava();
    }
  }
  
  /**
   * zahl fills the %s placeholder, so zahl 3 yields "Es wurden 3 Dokumentvorlagen erkannt ...";
   * both hint builders apply the same title, OK button, Hinweis mode and extra size 50.
   */
  protected static MessageInfo me_hinweis_vorlagen_erweitert(int zahl) {
    String hinweis = StringHelper.Format("<p style=\"margin-top:6px;font-size:1.1em;\">Es wurden %s Dokumentvorlagen erkannt und exportiert, die "
                                           + "eine Erweiterung enthalten. </p>"
                                           + "<p style=\"margin-top:6px;font-size:1.1em;\">Bitte übermitteln Sie uns diese"
                                           + " Vorlagen an 'service@support.example' damit wir die Erweiterung aktualisieren "
                                           + "können</p>", zahl);
  
    MessageInfo me = new MessageInfo("Erweiterte Vorlagen", hinweis, "OK", Modus.Hinweis);
    me.SetExtraSize(50);
    return me;
  }

  protected static MessageInfo me_hinweis_vorlage_rechnung() {
    String hinweis = StringHelper.Format("<p style=\"margin-top:6px;font-size:1.1em;\">Bitte aktualisieren Sie die Dokumentvorlage 'Rechnung' online über</p>"
                                           + "<p style=\"margin-top:6px;color:#666666;font-size:1.1em;\">System -> Update -> Vorlagen aktualisieren </p>"
                                           + "<p style=\"margin-top:6px;font-size:1.1em;\">Wenn Sie die Rechnungsvorlage individuell angepasst haben, übermitteln Sie sie bitte an 'service@support.example' damit wir die Erweiterung "
                                           + "aktualisieren können</p>");
  
    MessageInfo me = new MessageInfo("Erweiterte Vorlagen", hinweis, "OK", Modus.Hinweis);
    me.SetExtraSize(50);
    return me;
  }

  
  // Dokumentvorlagen mit Java-Erweiterungen exportieren, die Rechnungsvorlage
  // direkt aktualisieren
  private static void CheckVorlagenMitJava() {

    // Only re-evaluated while still false, so once a template with another name is seen it stays
    // true for the rest of the scan.
    boolean is_andere_als_rechnungvorlage = false;
    LogHelper.Log("Prüfe Dokumentvorlagen auf Java Erweiterungen");
    List<IObjectInfo> vorlagen_list = Network.GetClientManager().GetDocVorlagenList();

    List<IObjectInfo> java_vorlagen_list = new LinkedList<>();
    for (IObjectInfo vorlage : vorlagen_list) {
      // Templates whose three code fields are all empty are skipped and neither updated nor
      // exported.
      if (IsJavaSource(vorlage)) {

        // update wirtschaftsrechnung
        if (IsRechnung(vorlage)) {
          ChangeRechnungSource(vorlage);
        }
        else {
          java_vorlagen_list.add(vorlage);
  
          // The logged name joins item text 22700 and the suffix from field 902 with a dot, so
          // name "Brief" with suffix "mailzip" logs "Brief.mailzip".
          String name = vorlage.GetItemText(22700) + "." + vorlage.GetDatenText(902);
          LogHelper.Log("... " + name + ": exportiert");
  
          if (!is_andere_als_rechnungvorlage) {
            String vorlage_name = vorlage.GetDatenText(1912);
            is_andere_als_rechnungvorlage = !vorlage_name.equals("Rechnung");
          }
        }
      }
    }
    LogHelper.Log("Prüfung abgeschlossen");

    // exportieren
    if (!java_vorlagen_list.isEmpty()) {
      // Exports go to the install directory's log folder, the same folder opened in the file
      // explorer below; the result of each ExportVorlage call is not checked, so the count in the
      // dialog is the list size.
      String vorlagen_export_dir = Config.GetInstallDir() + "/log";

      for (IObjectInfo vorlage : java_vorlagen_list) {
        ImportExportVerwaltungCore.ExportVorlage(vorlagen_export_dir, vorlage);
      }
      LogHelper.Log("Erweiterte Vorlagen exportiert.");

      // Dialog anzeigen: Wenn nur Rechnung vorhanden, dann
      // wirtschaftsrechnung.java_signed verwenden + Dialog anzeigen
      if (!is_andere_als_rechnungvorlage) {
        SwingMessageDialog.Do(UpdateVorlagen4400.me_hinweis_vorlage_rechnung());
      }
      // sonst Hinweis auf die erweiterten Vorlagen anzeigen
      else {
        SwingMessageDialog.Do(UpdateVorlagen4400.me_hinweis_vorlagen_erweitert(java_vorlagen_list.size()));

        //Die Vorlagen werden nach /log exportiert
        ZenlatroDesktopHelper.OpenDateiExplorer(vorlagen_export_dir);
      }
    }
  }


  private static void ChangeRechnungSource(IObjectInfo vorlage) {
    String wirtschaftsrechnung_neu_java = UpdateVorlagen4400.ReadJavaWirtschaftsrechnung();
    String wirtschaftsrechnung_old_java = vorlage.GetDatenText(20313);

    // bereits geändert -----------------------------------------
    if (wirtschaftsrechnung_old_java.contains("de.zenlatro.jpa.helper.script.JavaScriptHelper")) {
      return;
    }
    String name = vorlage.GetItemText(22700) + "." + vorlage.GetDatenText(902);
    // The write runs in its own transaction; on failure it is rolled back and the error is shown
    // in a dialog, and the caller's scan of the remaining templates continues.
    try {
      Network.GetClientManager().StartTransaction();
      vorlage.SetDaten(18813, wirtschaftsrechnung_neu_java);
      Network.GetClientManager().EndTransaction();
      LogHelper.Log("... " + name + ": aktualisiert");
    } catch (Exception e) {
      Network.GetClientManager().RollbackTransaction();
      SwingMessageDialog.Error(e);
    }
  }



  /**
   * Exact, case-sensitive comparison, so "rechnung" is treated like any other template and
   * exported.
   */
  private static boolean IsRechnung(IObjectInfo vorlage) {
    String vorlage_name = vorlage.GetDatenText(1912);
    return vorlage_name.equals("Rechnung");
  }

  /**
   * True when at least one of fields 20312, 20313 and 20314 holds text; false only when all three
   * are empty strings.
   */
  private static boolean IsJavaSource(IObjectInfo vorlage) {
    String build_code = vorlage.GetDatenText(20313);
    String start_code = vorlage.GetDatenText(20312);
    String end_code = vorlage.GetDatenText(20314);
    return !(build_code.isEmpty() && start_code.isEmpty() && end_code.isEmpty());
  }

}
