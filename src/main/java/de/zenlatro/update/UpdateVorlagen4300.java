/*
 * Adjusts the default HTML paragraph spacing in two stored e-mail templates when the database is
 * exactly at version 4300: the "Email Reply" document template and the layout file "mail_layout"
 * of type 131. Both checks follow the same path: download the stored file into a unique temporary
 * .eml file inside a transaction, let the Aspose mail helper rewrite the margins, upload the file
 * again only if that helper reports a change, then end the transaction. The e-mail library is
 * initialised once in Update before either check runs.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.Config;
import de.zenlatro.config.local.LogHelper;
import de.zenlatro.core.helper.AsposeHelper;
import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.jpa.mail.AsposeMailFunctions;
import de.zenlatro.jpa.network.Network;

import java.io.File;

import persistent.IObjectInfo;

public class UpdateVorlagen4300 {

	public static void Update() {
	  int version = Config.GetVersion();

	  if (version == 4300) {
      AsposeHelper.InitEmailLib();
      CheckReplyVorlage();
      CheckMailLayout();
	  }
	}
	
  
  private static void CheckMailLayout() {  
    // Standard-HTML-Abstände anpassen
    IObjectInfo mail_layout = Network.GetClientManager().GetLayoutFileInfo("mail_layout", 131);
    if (mail_layout != null) {
      
      try {
        File mail_layout_file = FileHelper.GetUniqueTempFile("mail_layout", "eml");
        
        Network.GetClientManager().StartTransaction();
  
        mail_layout.DownloadFile(700, mail_layout_file);
        // A false result means nothing was changed, so the stored file is not uploaded again and
        // the transaction simply ends.
        if (AsposeMailFunctions.ConvertDefaultHtmlMargin(mail_layout_file)) {
          mail_layout.UploadFile(700, mail_layout_file);
          LogHelper.Log("mail_layout: Abstand der Absätze anpassen");
        }
  
        Network.GetClientManager().EndTransaction();
  
      } catch (Exception e) {
        // A failure in download, conversion or upload rolls back only this template's transaction
        // and is logged, so the other check still runs.
        Network.GetClientManager().RollbackTransaction();
        LogHelper.Log("mail_layout failed: Abstand der Absätze anpassen");
      }
    }
  }

  
  private static void CheckReplyVorlage() {  
    // Standard-HTML-Abstände anpassen
    IObjectInfo email_reply = Network.GetClientManager().GetDocVorlage("Email Reply");
    if (email_reply != null) {
      
      try {
        File mail_reply_file = FileHelper.GetUniqueTempFile("mail_reply", "eml");
        
        Network.GetClientManager().StartTransaction();
  
        email_reply.DownloadFile(4300, mail_reply_file);
        if (AsposeMailFunctions.ConvertDefaultHtmlMargin(mail_reply_file)) {
          email_reply.UploadFile(4300, mail_reply_file);
          LogHelper.Log("email_reply: Abstand der Absätze anpassen");
        }
  
        Network.GetClientManager().EndTransaction();
  
      } catch (Exception e) {
        Network.GetClientManager().RollbackTransaction();
        LogHelper.Log("email_reply failed: Abstand der Absätze anpassen");
      }
    }
  }

}
