/*
 * Looks up each UID and writes the object as Gson JSON into its own file named from its database
 * number and UID. Progress is reported once per UID. Objects that are not found are skipped
 * without a message, and a failed write sends a message but the loop goes on.
 */
package de.zenlatro.jpa.network.replicate;

import de.zenlatro.core.helper.FileHelper;
import de.zenlatro.core.helper.GsonHelper;
import de.zenlatro.core.helper.IProgressHandler;
import de.zenlatro.core.network.helper.ZenlatroUID;
import de.zenlatro.jpa.network.local.XToolClientManager;

import java.io.IOException;
import java.util.List;

import persistent.QPtObject;

/**
 * Schreibt Objekte in das Sync-Verzeichnis: je Objekt eine Datei "&lt;db&gt;_&lt;uid&gt;.json".
 */
public class ExtReplicationExportHelper
{
	public static void ExportAndWait(XToolClientManager persistence_manager, List<ZenlatroUID> uid_list, String dir, IProgressHandler progress) {
		int count = 0;
		for (ZenlatroUID uid : uid_list) {
			QPtObject objekt = persistence_manager.GetObjectFromZenlatroUID(uid);
			// Progress counts every UID, found or not, so the count ends at uid_list.size().
			progress.SendProgress("Export " + uid, uid_list.size(), ++count);
			if (objekt == null) continue;
			try {
				FileHelper.SaveFileText(GsonHelper.GetGsonString(objekt), dir + "/" + uid.GetDB() + "_" + uid.GetUID() + ".json", "UTF-8");
			} catch (IOException e) {
				progress.SendMessage("Export fehlgeschlagen: " + uid);
			}
		}
	}
}
