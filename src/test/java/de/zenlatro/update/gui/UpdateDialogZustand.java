package de.zenlatro.update.gui;

/**
 * Setzt den Dialogzustand zwischen den Tests zurück (ein Dialog je Prozess).
 */
public class UpdateDialogZustand
{
	/**
	 * Both fields are static and outlive a test in the same JVM.
	 */
	public static void Zuruecksetzen() {
		UpdateDialog.m_update_dialog = null;
		UpdateDialog.m_is_closed = false;
	}
}
