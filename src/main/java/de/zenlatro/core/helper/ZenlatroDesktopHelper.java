package de.zenlatro.core.helper;

import de.zenlatro.config.local.LogHelper;

import java.awt.Desktop;
import java.io.File;

public class ZenlatroDesktopHelper
{
	/**
	 * Öffnet das Verzeichnis im Dateimanager, wenn der Desktop es kann; sonst wird es geloggt.
	 */
	public static void OpenDateiExplorer(String dir) {
		try {
			// Falls back to logging when headless, when OPEN is unsupported, or when open throws,
			// for example on a missing directory.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(new File(dir));
				return;
			}
		} catch (Exception e) {
			// dann nur loggen
		}
		LogHelper.Log("Verzeichnis: " + dir);
	}
}
