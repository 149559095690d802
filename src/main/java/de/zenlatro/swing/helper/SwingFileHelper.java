/*
 * Shows a modal, directory-only file chooser with no parent window and returns the absolute path
 * of the chosen directory.
 */
package de.zenlatro.swing.helper;

import javax.swing.JFileChooser;

public class SwingFileHelper
{
	/**
	 * Das gewählte Verzeichnis, "" bei Abbruch.
	 */
	public static String GetExistingDirectory(String title, String start) {
		JFileChooser chooser = new JFileChooser(start);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancel, closing the dialog, an error result or no selection all give "".
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return "";
		}
		return chooser.getSelectedFile().getAbsolutePath();
	}
}
