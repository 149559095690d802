/*
 * Persists each app as a new QPtApp through the network persistence manager, inside a transaction
 * the caller must already have opened; nothing is committed here.
 */
package de.zenlatro.jpa.app;

import de.zenlatro.core.appengine.ZenlatroAppParam;
import de.zenlatro.jpa.network.Network;

import java.util.List;

import persistent.QPtApp;

public class AppTransferHelper
{
	/**
	 * Speichert die Apps in der offenen Transaktion.
	 */
	public static void UploadInstallAppListTA(List<ZenlatroAppParam> app_list) {
		for (ZenlatroAppParam app : app_list) {
			Network.GetPersistenceManager().GetManager().persist(new QPtApp(app));
		}
	}
}
